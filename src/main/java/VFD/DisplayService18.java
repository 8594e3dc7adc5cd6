/*
 * Reports the service as JavaPOS 1.8 and declares no statistics support: after the 1.7 open, both
 * statistics capabilities are set to false, and the two capability getters return those flags.
 */
package VFD;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService18;

public class DisplayService18 extends DisplayService17 implements LineDisplayService18
{
	boolean CapStatisticsReporting;
	boolean CapUpdateStatistics;

	public void open(String logicalName, EventCallbacks context) throws JposException
	{
		super.open(logicalName, context);
		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.8";
		DeviceServiceVersion = 1008000;    // 1.8.0

		// Nothing in this class sets either flag to true, so after open both getters return false.
		CapStatisticsReporting = false;
		CapUpdateStatistics = false;

	}

	public boolean getCapStatisticsReporting() throws JposException
	{
		return this.CapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException
	{

		return this.CapUpdateStatistics;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException
	{

	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException
	{

	}

	public void updateStatistics(String statisticsBuffer) throws JposException
	{
	}

}
