/*
 * Reports the service as JavaPOS 1.4 by overwriting the description and version that the 1.3 open
 * set.
 */
package VFD;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService14;

public class DisplayService14 extends DisplayService13 implements LineDisplayService14
{
        
    public void open(String logicalName, EventCallbacks context) throws JposException 
    {
            super.open(logicalName,context);
            DeviceServiceDescription="JavaPOS LineDisplayService version 1.4";
            DeviceServiceVersion=1004000; //1.4.0
    }

}
