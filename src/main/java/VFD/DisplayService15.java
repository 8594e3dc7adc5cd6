/*
 * Reports the service as JavaPOS 1.5, overwriting what the 1.4 open set.
 */
package VFD;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService15;

public class DisplayService15 extends DisplayService14 implements LineDisplayService15
{

    @Override
    public void open(String logicalName, EventCallbacks context)
            throws JposException {
        // The description and the version change to 1.5 here.
        super.open(logicalName,context);
        DeviceServiceDescription="JavaPOS LineDisplayService version 1.5";
        // The version encodes major*1000000 + minor*1000 + build, so 1005000 reads as 1.5.0.
        DeviceServiceVersion=1005000;
    }
	
}
