package VFD;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Character sets: the bundled lists, the display's own table, and Unicode on the TD620. */
public class CharacterSetTest {

	// 850 is only in the list for LD220 firmware from 150000 on; a set not listed sends ESC t 0
	@Test
	public void theBundledListFollowsTheFirmware() throws Exception {
		// Each case holds a firmware reply and the page 850 should select. On 149999, 850 is not
		// listed, so ESC t 0 is sent.
		String[][] cases = { { "149999", "code page 00" }, { "150000", "code page 02" } };
		for (String[] c : cases) {
			try (StandIn display = new StandIn("--pid", "PID:3524", "--firmware", c[0])) {
				DisplayService12 service = StandIn.claimed("HP_POLE_DISPLAY", display.serial(), null);
				// 1252 first moves the display to page 10, so a later page 00 proves the ESC t 0
				// was really sent.
				service.setCharacterSet(1252);
				display.await(d -> d.row(2).startsWith("code page 10"), 5000, "code page 10");
				service.setCharacterSet(850);
				display.await(d -> d.row(2).startsWith(c[1]), 5000, c[1] + " on firmware " + c[0]);
				service.close();
			}
		}
	}

	@Test
	public void anUnknownModelUsesTheTableTheDisplayAnswers() throws Exception {
		// The display's table holds 437 and 1252; the list comes back in table order, each set
		// followed by a comma.
		try (StandIn display = new StandIn("--codepages", "00=437,07=1252")) {
			DisplayService18 service = StandIn.claimed("DisplayService18", display.tcp(), null);
			assertEquals("437,1252,", service.getCharacterSetList());
			service.setCharacterSet(1252);
			service.displayText("Café", 0);
			display.shows(0, 0, "Café");
			display.await(d -> d.row(2).startsWith("code page 07"), 5000, "code page 07");
			service.close();
		}
		// a display that leaves the table unanswered gives an empty list
		try (StandIn display = new StandIn("--silent", "A8")) {
			// A port name with COM in it goes the serial way; "--silent A8" leaves the table query
			// unanswered.
			Process socat = StandIn.socat("/dev/ttyCOM91", display.port);
			try {
				DisplayService12 service = StandIn.claimed("DisplayService12", "/dev/ttyCOM91", null);
				assertEquals("", service.getCharacterSetList());
				service.close();
			} finally {
				socat.destroy();
				socat.waitFor();
			}
		}
	}

	@Test
	public void td620WritesUnicode() throws Exception {
		try (StandIn display = new StandIn("--pid", "PID:0956")) {
			DisplayService12 service = StandIn.claimed("HPTD620Display", display.serial(), null);
			service.setCharacterSet(1253);
			// The TD620's text travels as UTF-16, so the Greek needs no single-byte page to show.
			service.displayTextAt(1, 2, "Ωμέγα", 0);
			display.shows(1, 2, "Ωμέγα");
			service.close();
		}
	}
}
