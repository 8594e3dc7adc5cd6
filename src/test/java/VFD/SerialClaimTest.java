package VFD;

import static VFD.TextTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jssc.SerialPort;

/** Claims of the HP services over the serial port, each with its own product reply. */
public class SerialClaimTest {

	// each model picks its bundled code page list, in which 1252 is page 10
	@Test
	public void eachHpServiceClaimsItsModelAgainAfterRelease() throws Exception {
		String[][] services = { { "HP_POLE_DISPLAY", "PID:3524" }, { "HPLCM200PoleDisplay", "PID:3139" },
				{ "HPLCM960PoleDisplay", "PID:3239" }, { "HPLM940Display", "PID:5039" },
				{ "HPPOSCCPoleDisplay", "PID:0B39" }, { "HPTD620Display", "PID:0956" } };
		for (String[] s : services) {
			try (StandIn display = new StandIn("--pid", s[1])) {
				DisplayService12 service = StandIn.claimed(s[0], display.serial(), null);
				service.setCharacterSet(1252);
				// The TD620 writes text as Unicode, so its code page is not checked.
				if (!s[0].equals("HPTD620Display")) {
					display.await(d -> d.row(2).startsWith("code page 10"), 5000, s[0] + " on code page 10");
				}
				// Releasing and claiming again must find the model again.
				service.release();
				service.claim(1000);
				service.close();
			}
		}
	}

	@Test
	public void anotherModelIsRefused() throws Exception {
		// The HPLCM200's product id is offered to HPLM940Display.
		try (StandIn display = new StandIn("--pid", "PID:3139")) {
			DisplayService12 service = StandIn.service("HPLM940Display", display.serial());
			service.open("HPLM940Display", null);
			expect(106, () -> service.claim(1000));
		}
	}

	// a firmware query left unanswered refuses the claim and leaves the port free
	@Test
	public void noFirmwareReplyIsRefusedAndFreesThePort() throws Exception {
		String[][] services = { { "HP_POLE_DISPLAY", "PID:3524", "04" }, { "HPPOSCCPoleDisplay", "PID:0B39", "04" },
				{ "HPTD620Display", "PID:0956", "41" } };
		for (String[] s : services) {
			try (StandIn display = new StandIn("--pid", s[1], "--silent", s[2])) {
				DisplayService12 service = StandIn.service(s[0], display.serial());
				service.open(s[0], null);
				expect(106, () -> service.claim(1000));
				// Opening the tty from the test shows whether the refused claim let go of it.
				SerialPort port = new SerialPort(display.tty);
				assertTrue(s[0], port.openPort());
				port.closePort();
			}
		}
	}

	// the generic service learns the model from the device name, and picks its bundled list
	@Test
	public void displayService18TakesTheModelFromTheDeviceName() throws Exception {
		String[] names = { "LD220", "LM200", "LM900", "LD960" };
		int[] models = { DeviceService.LD220, DeviceService.LM200, DeviceService.LM900, DeviceService.LD960 };
		for (int i = 0; i < names.length; i++) {
			try (StandIn display = new StandIn("--name", names[i])) {
				DisplayService18 service = StandIn.claimed("DisplayService18", display.tcp(), null);
				assertEquals(names[i], models[i], service.vfdtype);
				service.setCharacterSet(1252);
				display.await(d -> d.row(2).startsWith("code page 10"), 5000, names[i] + " on code page 10");
				service.close();
			}
		}
	}
}
