/*
 * Starts VfdDevice as a child Java process on a free TCP port and collects everything it prints on
 * a daemon thread. It rebuilds the last screen it drew from those lines for assertions. serial()
 * can make the device reachable under a /dev name through socat. close() stops socat before the
 * process, and service and claimed build services through DeviceServiceInstanceFactory with a
 * SimpleEntry, as the loader does.
 */
package VFD;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.tools.ToolProvider;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Test helper: runs the display stand-in stubs/VfdDevice.java as a process, reads the screens it
 * prints, attaches it as a serial port with socat, and builds services as the JavaPOS loader does.
 */
class StandIn implements AutoCloseable {
	/**
	 * The device is compiled into target/stub-classes once per JVM, by the first constructor that
	 * finds this null.
	 */
	private static File classes;
	/**
	 * Static, so each serial() call in one run gets a new name: /dev/ttyUSB90, then /dev/ttyUSB91,
	 * and so on.
	 */
	private static int ttys = 90;

	final int port;
	private final Process process;
	/**
	 * Guarded by synchronizing on the list itself: the reader thread appends while screen() reads.
	 */
	private final List<String> lines = new ArrayList<>();
	/**
	 * Set by the latest serial() call; null while the device is reached only over TCP.
	 */
	private Process socat;
	String tty;

	StandIn(String... options) throws IOException, InterruptedException {
		if (classes == null) {
			classes = new File("target/stub-classes");
			ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/VfdDevice.java");
		}
		port = freePort();
		List<String> command = new ArrayList<>(List.of("java", "-cp", classes.getPath(), "VfdDevice", "--port", "" + port));
		command.addAll(List.of(options));
		// Standard error is merged in, so exceptions printed by VfdDevice also end up in lines.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// The thread ends at end of stream when the process exits; an IOException ends it
		// silently.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (IOException e) {
			}
		});
		// Daemon, so a reader left running does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The first line is VfdDevice's listening message, so waiting for any line waits until it
		// is started.
		await(s -> !s.lines.isEmpty(), 20000, "the stand-in to start");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	String tcp() {
		return "TCP:127.0.0.1:" + port;
	}

	/** The last screen the stand-in printed: its rows, then the status line. */
	List<String> screen() {
		synchronized (lines) {
			// show() prints a border, one |row| line per row, a border, then the status line. With
			// 2 rows and the status line at i, rows sit at i-3 and i-2 and the top border at i-4,
			// so r runs from top+1 while below i-1. Stopping at i > 0 skips the listening line.
			for (int i = lines.size() - 1; i > 0; i--) {
				if (lines.get(i).startsWith("code page")) {
					List<String> screen = new ArrayList<>();
					int top = i - 2;
					while (top > 0 && !lines.get(top).startsWith("+")) {
						top--;
					}
					for (int r = top + 1; r < i - 1; r++) {
						screen.add(lines.get(r).substring(1, lines.get(r).length() - 1));
					}
					screen.add(lines.get(i));
					return screen;
				}
			}
			// With no screen yet, row(0) is "" and any higher row throws
			// IndexOutOfBoundsException.
			return List.of("");
		}
	}

	String row(int row) {
		return screen().get(row);
	}

	/** Waits until a screen shows text at the given row and column. */
	void shows(int row, int column, String text) throws InterruptedException {
		// Asking for more than row+1 entries ensures both the row and the status line after it
		// exist before startsWith checks the text at the column offset.
		await(s -> s.screen().size() > row + 1 && s.row(row).startsWith(text, column), 5000,
				"\"" + text + "\" at row " + row + " column " + column);
	}

	/**
	 * Polls every 20 ms; on timeout, fail throws an AssertionError that carries the last screen.
	 */
	void await(Predicate<StandIn> condition, long millis, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.test(this)) {
			if (System.currentTimeMillis() > end) {
				fail("waited for " + what + "; the stand-in's screen: " + screen());
			}
			Thread.sleep(20);
		}
	}

	/** Attaches the stand-in as a serial port under /dev and returns its name. */
	String serial() throws IOException, InterruptedException {
		if (tty == null) {
			tty = "/dev/ttyUSB" + ttys++;
		}
		socat = socat(tty, port);
		return tty;
	}

	static Process socat(String tty, int tcpPort) throws IOException, InterruptedException {
		// inheritIO sends socat's own output to the test console, not into lines.
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + tcpPort).inheritIO().start();
		// Waits up to 250 × 20 ms = 5 s for the link to appear, but returns the process even if it
		// never does.
		for (int i = 0; i < 250 && !new File(tty).exists(); i++) {
			Thread.sleep(20);
		}
		return p;
	}

	/** Stops socat: the serial port goes away. */
	void unplug() throws InterruptedException {
		socat.destroy();
		socat.waitFor();
	}

	@Override
	public void close() throws InterruptedException {
		// Without a serial attachment there is no socat to stop.
		if (socat != null) {
			unplug();
		}
		process.destroy();
		process.waitFor();
	}

	/** Builds a service the way the JavaPOS loader does: the factory with a JposEntry. */
	@SuppressWarnings("unchecked")
	static <T> T service(String serviceClass, String portName) throws JposException {
		SimpleEntry entry = new SimpleEntry();
		// The class is looked up in package VFD, and the simple class name doubles as logicalName;
		// the cast is unchecked, so a wrong T fails where the result is used.
		entry.addProperty("serviceClass", "VFD." + serviceClass);
		entry.addProperty("logicalName", serviceClass);
		entry.addProperty("portName", portName);
		entry.addProperty("baudRate", "9600");
		entry.addProperty("commNumberOfColumns", "20");
		entry.addProperty("commNumberOfRows", "2");
		return (T) new DeviceServiceInstanceFactory().createInstance(serviceClass, entry);
	}

	/** Opens, claims and enables a service. */
	static <T extends DisplayService12> T claimed(String serviceClass, String portName, Events events) throws JposException {
		// open, a claim of up to 1000 ms and enable, in the order a service requires; events may
		// be null.
		T service = service(serviceClass, portName);
		service.open(serviceClass, events);
		service.claim(1000);
		service.setDeviceEnabled(true);
		return service;
	}

	/** Keeps the status the service fires. */
	static class Events implements EventCallbacks {
		/**
		 * Written under the instance lock in fireStatusUpdateEvent, and read under it in has.
		 */
		final List<Integer> status = new ArrayList<>();

		public synchronized void fireStatusUpdateEvent(StatusUpdateEvent e) {
			status.add(e.getStatus());
		}

		synchronized boolean has(int s) {
			return status.contains(s);
		}

		public void fireDataEvent(DataEvent e) {
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
		}

		public void fireErrorEvent(ErrorEvent e) {
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		}

		public BaseControl getEventSource() {
			return null;
		}
	}
}
