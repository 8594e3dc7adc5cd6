package VFD;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService15;

public class DisplayService15 extends DisplayService14 implements LineDisplayService15
{

    @Override
    public void open(String logicalName, EventCallbacks context)
            throws JposException {
        // Only the description changes here; the version matches the 1.4 service.
        super.open(logicalName,context);
        DeviceServiceDescription="JavaPOS LineDisplayService version 1.5";
        DeviceServiceVersion=1005000;
    }
	
}
