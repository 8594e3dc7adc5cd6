package VFD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposException;

/**
 * Text, windows, scrolling, marquee and blink on a display that names itself LD220, over TCP through
 * DisplayService18.
 */
public class TextTest {
	StandIn display;
	DisplayService18 service;

	@Before
	public void claim() throws Exception {
		// The display answers LD220 to the name query, so DisplayService18 treats it as that
		// model.
		display = new StandIn("--name", "LD220");
		service = StandIn.claimed("DisplayService18", display.tcp(), new StandIn.Events());
	}

	@After
	public void release() throws Exception {
		try {
			service.close();
		} finally {
			display.close();
		}
	}

	// on the LD220 the claim sets the character set, which must leave the cursor home
	@Test
	public void textGoesToItsRowAndColumn() throws Exception {
		service.displayText("Hello", 0);
		display.shows(0, 0, "Hello");
		service.displayTextAt(1, 7, "Total 12.50", 0);
		display.shows(1, 7, "Total 12.50");
		service.clearText();
		display.await(s -> s.row(0).isBlank() && s.row(1).isBlank(), 5000, "a blank screen");
	}

	@Test
	public void reverseTextTurnsReverseOn() throws Exception {
		service.displayTextAt(0, 0, "Plain", 0);
		// The status line ends with the reverse flag the display last received.
		display.await(s -> s.row(2).endsWith("reverse off"), 5000, "reverse off");
		// Attribute 2 is reverse video.
		service.displayTextAt(1, 0, "Reverse", 2);
		display.shows(1, 0, "Reverse");
		display.await(s -> s.row(2).endsWith("reverse on"), 5000, "reverse on");
	}

	@Test
	public void textNeedsAnEnabledDevice() throws Exception {
		service.setDeviceEnabled(false);
		expect(105, () -> service.displayText("x", 0));
		expect(105, () -> service.clearText());
	}

	// rows and columns count from 0, so the window's size is already out of range
	@Test
	public void rowOrColumnOutOfRangeGives106() throws Exception {
		// On a 2 × 20 display, the last row is 1 and the last column is 19.
		expect(106, () -> service.displayTextAt(2, 0, "Row2", 0));
		expect(106, () -> service.displayTextAt(0, 20, "C", 0));
	}

	@Test
	public void brightnessSendsTheLevelOfItsRange() throws Exception {
		// The percentage maps to one of the display's levels: 30 gives 2 and 100 gives 4.
		service.setDeviceBrightness(30);
		display.await(s -> s.row(2).contains("brightness 2"), 5000, "brightness 2");
		service.setDeviceBrightness(100);
		display.await(s -> s.row(2).contains("brightness 4"), 5000, "brightness 4");
	}

	@Test
	public void windowsDrawInTheirViewportAndRefresh() throws Exception {
		// Viewport at row 1, column 10, 1 × 10, with a 1 × 10 window. It becomes the current
		// window, so the next text lands there.
		service.createWindow(1, 10, 1, 10, 1, 10);
		service.displayText("Win", 0);
		display.shows(1, 10, "Win");
		service.setCurrentWindow(0);
		// Window 0 is the whole screen, so clearing it blanks window 1's text too, until
		// refreshWindow draws it again.
		service.clearText();
		display.await(s -> s.row(1).isBlank(), 5000, "a blank row 1");
		service.refreshWindow(1);
		display.shows(1, 10, "Win");
		// refreshWindow made window 1 current, so this destroys it; window 0 cannot be destroyed.
		service.destroyWindow();
		expect(106, () -> service.destroyWindow());
		// Windows 1 to 4 fit; a fifth is refused.
		for (int i = 0; i < 4; i++) {
			service.createWindow(0, i, 1, 1, 1, 1);
		}
		expect(106, () -> service.createWindow(0, 5, 1, 1, 1, 1));
	}

	@Test
	public void scrollTextMovesAWideWindow() throws Exception {
		// A 10-column viewport onto a 20-column window shows its first 10 characters. Scrolling
		// left by 5 (3 is left) shows columns 5 to 14.
		service.createWindow(0, 0, 1, 10, 1, 20);
		service.displayText("ABCDEFGHIJKLMNOPQRST", 0);
		display.shows(0, 0, "ABCDEFGHIJ");
		service.scrollText(3, 5);
		display.shows(0, 0, "FGHIJKLMNO");
		// a window below the top row is blanked before it is drawn again
		service.createWindow(1, 0, 1, 10, 1, 20);
		service.displayText("ABCDEFGHIJKLMNO", 0);
		display.shows(1, 0, "ABCDEFGHIJ");
		// 15 characters in a 20-column window: scrolling left by 10 shows columns 10 to 19,
		// "KLMNO" and five blanks.
		service.scrollText(3, 10);
		display.await(s -> s.row(1).startsWith("KLMNO     "), 5000, "KLMNO and blanks");
		// scrolling down at the top changes nothing, so one row up shows the second row
		service.createWindow(1, 10, 1, 10, 2, 10);
		service.displayText("Top\r\nBottom", 0);
		display.shows(1, 10, "Top");
		service.scrollText(2, 1);
		service.scrollText(1, 1);
		display.shows(1, 10, "Bottom");
	}

	// Hebrew on the LD220 runs right to left from the window's last column, and wraps to it
	@Test
	public void rightToLeftTextWrapsInsideItsWindow() throws Exception {
		// Viewport of 2 × 10 at column 10. With 1255, 12 letters fill row 0's 10 columns, and the
		// last two wrap to row 1, ending at the window's last column, 19.
		service.createWindow(0, 10, 2, 10, 2, 10);
		service.setCharacterSet(1255);
		service.clearText();
		service.displayText("ABCDEFGHIJKL", 0);
		display.shows(0, 10, "CDEFGHIJKL");
		display.shows(1, 18, "AB");
	}

	// a rewrite that draws the same group id as the text it changes (displayTextAt draws one of
	// 100) sends each changed character to its own column
	@Test
	public void rewrittenTextKeepsItsColumns() throws Exception {
		window w = service.currentuseW;
		w.setST("ABCDE", 5, false, false, 0, 0, 7);
		w.outputdata();
		w.setST("AXCYE", 5, false, false, 0, 0, 7);
		w.outputdata();
		// The trailing blank shows that nothing was written past the fifth column.
		display.shows(0, 0, "AXCYE ");
	}
	interface Call {
		void run() throws JposException;
	}

	/**
	 * fail throws an AssertionError, which the catch lets through; a different code fails with the
	 * exception's message.
	 */
	static void expect(int code, Call call) {
		try {
			call.run();
			fail("no JposException " + code);
		} catch (JposException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}
}
