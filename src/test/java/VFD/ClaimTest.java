/*
 * Drives the claim lifecycle of the generic service against a VfdDevice process reached over TCP,
 * or over a pseudo-terminal made by socat. Each test opens a service built by StandIn.service and
 * checks the JavaPOS error codes through TextTest.expect. A further test opens raw LineDisplay
 * connections to check that replies are read as they arrive.
 */
package VFD;

import static VFD.TextTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Claim, release and close of the generic service over TCP. */
public class ClaimTest {

	@Test
	public void claimClearsTheScreenAndReleaseFreesIt() throws Exception {
		// The second socket writes straight to the same VfdDevice, which serves each connection on
		// its own thread over one shared screen, so the text is on the screen before any claim.
		try (StandIn display = new StandIn(); Socket other = new Socket("127.0.0.1", display.port)) {
			OutputStream out = other.getOutputStream();
			out.write("Left over".getBytes());
			display.shows(0, 0, "Left over");
			DisplayService12 service = StandIn.service("DisplayService12", display.tcp());
			service.open("DisplayService12", null);
			// Before a claim, enabling gives 103 (JPOS_E_NOTCLAIMED) and releasing gives 106
			// (JPOS_E_ILLEGAL).
			expect(103, () -> service.setDeviceEnabled(true));
			expect(106, () -> service.release());
			service.claim(1000);
			assertTrue(service.getClaimed());
			// The claim itself clears what the other socket wrote.
			display.await(s -> s.row(0).isBlank(), 5000, "a cleared screen");
			service.release();
			assertFalse(service.getClaimed());
			service.close();
		}
	}

	@Test
	public void anotherProductBaudRateOrNoConnectionIsRefusedWith106() throws Exception {
		// The service refuses a display that answers the product query with PID:9999.
		try (StandIn display = new StandIn("--pid", "PID:9999")) {
			DisplayService12 service = StandIn.service("DisplayService12", display.tcp());
			service.open("DisplayService12", null);
			expect(106, () -> service.claim(1000));
			// The entry is changed after open, so the claim reads the non-numeric baud rate and
			// refuses it.
			service.jposEntry.modifyPropertyValue("baudRate", "fast");
			expect(106, () -> service.claim(1000));
			assertFalse(service.getClaimed());
		}
		// freePort closes its socket at once, so nothing listens on that port and the connection
		// fails.
		DisplayService12 service = StandIn.service("DisplayService12", "TCP:127.0.0.1:" + StandIn.freePort());
		service.open("DisplayService12", null);
		expect(106, () -> service.claim(1000));
	}

	// a portName with COM in it is a serial port
	@Test
	public void noAnswerGives112() throws Exception {
		// The server socket accepts but never writes, so the claim's queries over /dev/ttyCOM90 go
		// unanswered and it fails with 112 (JPOS_E_TIMEOUT).
		try (ServerSocket silent = new ServerSocket(0)) {
			Process socat = StandIn.socat("/dev/ttyCOM90", silent.getLocalPort());
			try {
				DisplayService12 service = StandIn.service("DisplayService12", "/dev/ttyCOM90");
				service.open("DisplayService12", null);
				expect(112, () -> service.claim(1000));
			} finally {
				socat.destroy();
				socat.waitFor();
			}
		}
	}

	// the reader thread takes in what the display sends at once; one that ended leaves it waiting
	@Test
	public void everyTcpConnectionReadsWhatTheDisplaySends() throws Exception {
		try (StandIn display = new StandIn()) {
			for (int i = 0; i < 200; i++) {
				LineDisplay line = new LineDisplay(2, display.tcp());
				line.openPort();
				// Sends GS I 02, the product-id query, which VfdDevice answers with its PID
				// string.
				line.writeBytes(new byte[] { 0x1D, 0x49, 0x02 });
				Thread.sleep(5);
				int waiting = line.getInputBufferBytesCount();
				// Waits up to 20 more rounds of 5 ms, about 105 ms in all; bytes still counted
				// after that were never taken in by that connection's reader.
				for (int t = 0; t < 20 && waiting > 0; t++) {
					Thread.sleep(5);
					waiting = line.getInputBufferBytesCount();
				}
				assertEquals("unread bytes on connection " + i, 0, waiting);
				line.closePort();
			}
		}
	}
}
