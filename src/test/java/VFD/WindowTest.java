package VFD;

import static VFD.TextTest.expect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Windows, scrolling, marquee and blink, over TCP through DisplayService18. */
public class WindowTest {
	StandIn display;
	DisplayService18 service;

	@Before
	public void claim() throws Exception {
		display = new StandIn();
		service = StandIn.claimed("DisplayService18", display.tcp(), new StandIn.Events());
	}

	@After
	public void release() throws Exception {
		service.close();
		display.close();
	}

	@Test
	public void windowsDrawInTheirViewportAndRefresh() throws Exception {
		service.createWindow(1, 10, 1, 10, 1, 10);
		service.displayText("Win", 0);
		display.shows(1, 10, "Win");
		service.setCurrentWindow(0);
		service.clearText();
		display.await(s -> s.row(1).isBlank(), 5000, "a blank row 1");
		service.refreshWindow(1);
		display.shows(1, 10, "Win");
		service.destroyWindow();
		expect(106, () -> service.destroyWindow());
		for (int i = 0; i < 4; i++) {
			service.createWindow(0, i, 1, 1, 1, 1);
		}
		expect(106, () -> service.createWindow(0, 5, 1, 1, 1, 1));
	}

	@Test
	public void scrollTextMovesAWideWindow() throws Exception {
		service.createWindow(0, 0, 1, 10, 1, 20);
		service.displayText("ABCDEFGHIJKLMNOPQRST", 0);
		display.shows(0, 0, "ABCDEFGHIJ");
		service.scrollText(3, 5);
		display.shows(0, 0, "FGHIJKLMNO");
	}

	@Test
	public void marqueeMovesAWideWindow() throws Exception {
		expect(106, () -> service.setMarqueeType(3));
		service.createWindow(0, 0, 1, 10, 1, 20);
		service.displayText("ABCDEFGHIJKLMNOPQRST", 0);
		display.shows(0, 0, "ABCDEFGHIJ");
		service.setMarqueeUnitWait(100);
		service.setMarqueeType(3);
		display.shows(0, 0, "KLMNOPQRST");
		service.setMarqueeType(0);
	}

	@Test
	public void blinkingTextLeavesAndComesBack() throws Exception {
		service.displayText("Blink", 1);
		display.shows(0, 0, "Blink");
		display.await(s -> s.row(0).isBlank(), 5000, "the text to blink off");
		display.shows(0, 0, "Blink");
	}
}
