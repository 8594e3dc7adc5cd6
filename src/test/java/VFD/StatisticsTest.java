/*
 * Claims HPTD620Display on a VfdDevice given fixed power hours, serial number and revision, and
 * reads them back through retrieveStatistics. The filter string picks which statistics come back,
 * and an unknown filter, reset and update are all refused with 106.
 */
package VFD;

import static VFD.TextTest.expect;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HPTD620Display's statistics, as the display answers them. */
public class StatisticsTest {

	@Test
	public void statisticsReportWhatTheDisplayAnswers() throws Exception {
		// VfdDevice answers the hours to GS I A0, the serial to GS I A8 0C and the revision to GS
		// I 41.
		try (StandIn display = new StandIn("--pid", "PID:0956", "--hours", "300", "--serial", "SN12345", "--revision", "2.01")) {
			HPTD620Display service = StandIn.claimed("HPTD620Display", display.serial(), null);
			// The one-element array carries the filter in and the XML report out; an empty filter
			// asks for every statistic.
			String[] report = { "" };
			service.retrieveStatistics(report);
			assertTrue(report[0], report[0].contains("<Name>HoursPoweredCount</Name><Value>300</Value>"));
			assertTrue(report[0], report[0].contains("<SerialNumber>SN12345</SerialNumber>"));
			assertTrue(report[0], report[0].contains("<FirmwareRevision>2.01</FirmwareRevision>"));
			// The M_ filter returns the firmware revision but leaves out the hours counter.
			String[] manufacturer = { "M_" };
			service.retrieveStatistics(manufacturer);
			assertFalse(manufacturer[0], manufacturer[0].contains("HoursPoweredCount"));
			assertTrue(manufacturer[0], manufacturer[0].contains("<FirmwareRevision>2.01</FirmwareRevision>"));
			// The X_ filter, and resetting or updating statistics, all fail with 106.
			expect(106, () -> service.retrieveStatistics(new String[] { "X_" }));
			expect(106, () -> service.resetStatistics(""));
			expect(106, () -> service.updateStatistics(""));
			service.close();
		}
	}
}
