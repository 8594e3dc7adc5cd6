/*
 * Stand-in for the pole display (a VFD customer display), which is not attached to these machines.
 * It is not the device: it answers the identity and status queries the services send, keeps a
 * screen of rows x columns with a cursor, and prints that screen after each burst of input.
 *
 * Run: java stubs/VfdDevice.java [--port 9100] [--pid PID:2303] [--name LD220] [--firmware 150000]
 *        [--revision 1.00] [--serial SN0001] [--hours 0] [--codepages 00=437,10=1252,...]
 *        [--rows 2] [--columns 20] [--silent 04,A8,...]
 * --silent lists the GS I queries (by their hex byte) that it leaves unanswered, as a display
 * that is slow or does not know them.
 * It listens on 127.0.0.1:<port>. As a serial port (as root):
 *   socat pty,raw,echo=0,link=/dev/ttyUSB90 tcp:127.0.0.1:<port>
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class VfdDevice {
	int port = 9100;
	String pid = "PID:2303";
	String name = "VFD";
	String firmware = "150000";
	String revision = "1.00";
	String serial = "SN0001";
	long hours = 0;
	int rows = 2;
	int columns = 20;
	/** page number (ESC t n) -> character set name, as the display lists it */
	final Map<Integer, String> codepages = new LinkedHashMap<>();
	final Set<Integer> silent = new HashSet<>();

	char[][] screen;
	int row, column, page, brightness = 4;
	boolean reverse, dirty;

	public static void main(String[] args) throws IOException {
		VfdDevice device = new VfdDevice();
		String table = "00=437,01=Katakana,02=850,03=860,04=863,05=865,0B=851,0C=853,0D=857,0E=737,10=1252,"
				+ "11=866,12=852,13=858,15=874,20=720,21=775,22=855,23=861,24=862,25=864,26=869,2D=1250,"
				+ "2E=1251,2F=1253,30=1254,31=1255,32=1256,33=1257,34=1258,F1=950,F2=936,F3=949,F4=932";
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--port": device.port = Integer.parseInt(v); break;
			case "--pid": device.pid = v; break;
			case "--name": device.name = v; break;
			case "--firmware": device.firmware = v; break;
			case "--revision": device.revision = v; break;
			case "--serial": device.serial = v; break;
			case "--hours": device.hours = Long.parseLong(v); break;
			case "--codepages": table = v; break;
			case "--rows": device.rows = Integer.parseInt(v); break;
			case "--columns": device.columns = Integer.parseInt(v); break;
			case "--silent": for (String q : v.split(",")) device.silent.add(Integer.parseInt(q, 16)); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		for (String entry : table.split(",")) {
			String[] kv = entry.split("=");
			device.codepages.put(Integer.parseInt(kv[0], 16), kv[1]);
		}
		device.clear();
		try (ServerSocket server = new ServerSocket(device.port, 5, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("VfdDevice listening on 127.0.0.1:" + device.port + " as " + device.pid + " " + device.name);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> device.serve(socket)).start();
			}
		}
	}

	void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(50);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int b;
			while ((b = next(in, true)) >= 0) {
				synchronized (this) {
					command(b, in, out);
				}
			}
		} catch (IOException e) {
			// the other end went away: an unplugged cable
		}
		show();
	}

	/** Reads one byte; at a command boundary a pause in the input ends a burst and shows the screen. */
	int next(InputStream in, boolean boundary) throws IOException {
		while (true) {
			try {
				return in.read();
			} catch (SocketTimeoutException e) {
				if (boundary) {
					show();
				}
			}
		}
	}

	int arg(InputStream in) throws IOException {
		int b = next(in, false);
		if (b < 0) {
			throw new IOException("closed");
		}
		return b;
	}

	void command(int b, InputStream in, OutputStream out) throws IOException {
		dirty = true;
		if (b == 0x1B) {
			int c = arg(in);
			if (c == 0x40) {
				clear();
			} else if (c == 0x74) {
				int n = arg(in);
				if (n == 0xFF) {
					boolean rightToLeft = arg(in) == 0x0F;
					arg(in);
					String text = utf16(in);
					draw(rightToLeft ? new StringBuilder(text).reverse().toString() : text);
				} else {
					page = n;
				}
			} else if (c == 0x52) {
				arg(in);
			}
		} else if (b == 0x1F) {
			int c = arg(in);
			if (c == 0x24) {
				column = Math.min(Math.max(arg(in) - 1, 0), columns - 1);
				row = Math.min(Math.max(arg(in) - 1, 0), rows - 1);
			} else if (c == 0x72) {
				reverse = arg(in) != 0;
			} else if (c == 0x58) {
				brightness = arg(in);
			}
		} else if (b == 0x1D) {
			if (arg(in) == 0x49) {
				query(arg(in), in, out);
			}
		} else if (b == 0x0C) {
			clear();
		} else if (b == 0x0B) {
			row = 0;
			column = 0;
		} else {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			text.write(b);
			// the rest of the text that is already here is decoded together, for multi-byte pages
			int c = -1;
			while (in.available() > 0) {
				c = in.read();
				if (c == 0x1B || c == 0x1F || c == 0x1D || c == 0x0C || c == 0x0B) {
					break;
				}
				text.write(c);
				c = -1;
			}
			draw(new String(text.toByteArray(), charset()));
			if (c >= 0) {
				command(c, in, out);
			}
		}
	}

	void query(int n, InputStream in, OutputStream out) throws IOException {
		byte[] reply = null;
		if (n == 0x02) {
			reply = pid.getBytes(StandardCharsets.US_ASCII);
		} else if (n == 0x01) {
			reply = "VID:067B".getBytes(StandardCharsets.US_ASCII);
		} else if (n == 0x04) {
			reply = firmware.getBytes(StandardCharsets.US_ASCII);
		} else if (n == 0x41) {
			reply = ("\u0002" + revision + "\r\n").getBytes(StandardCharsets.US_ASCII);
		} else if (n == 0x12) {
			reply = name.getBytes(StandardCharsets.US_ASCII);
		} else if (n == 0xA8) {
			int what = arg(in);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(0x02);
			if (what == 0x04) {
				int count = 0;
				for (Map.Entry<Integer, String> e : codepages.entrySet()) {
					r.write(e.getKey());
					r.writeBytes(e.getValue().getBytes(StandardCharsets.US_ASCII));
					r.write(++count == codepages.size() ? 0x0B : 0x0A);
				}
			} else if (what == 0x0C) {
				r.writeBytes(serial.getBytes(StandardCharsets.US_ASCII));
				r.write(0x00);
			}
			reply = r.toByteArray();
		} else if (n == 0xA0) {
			for (int i = 0; i < 4; i++) {
				arg(in);
			}
			reply = new byte[] { 0x02, (byte) (hours >> 24), (byte) (hours >> 16), (byte) (hours >> 8), (byte) hours, 0x00 };
		} else if (n == 0xF0) {
			// the key exchange: this stand-in holds no key and makes none, so it answers nothing
			for (int i = 0; i < 16; i++) {
				arg(in);
			}
		} else if (n == 0xFF) {
			int r = arg(in);
			arg(in);
			String text = utf16(in);
			row = Math.min(Math.max(r - 1, 0), rows - 1);
			column = 0;
			draw(text);
		}
		if (reply != null && !silent.contains(n)) {
			out.write(reply);
			out.flush();
		}
	}

	/** UTF-16LE text up to a 00 00 unit */
	String utf16(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int lo = arg(in);
			int hi = arg(in);
			if (lo == 0 && hi == 0) {
				return text.toString();
			}
			text.append((char) (lo | (hi << 8)));
		}
	}

	Charset charset() {
		String set = codepages.getOrDefault(page, "437");
		String java = set.equals("Katakana") ? "JIS_X0201" : "Cp" + set;
		return Charset.isSupported(java) ? Charset.forName(java) : StandardCharsets.ISO_8859_1;
	}

	void draw(String text) {
		for (char c : text.toCharArray()) {
			screen[row][column] = c < 0x20 ? ' ' : c;
			if (++column == columns) {
				column = 0;
				row = (row + 1) % rows;
			}
		}
	}

	void clear() {
		screen = new char[rows][columns];
		for (char[] line : screen) {
			Arrays.fill(line, ' ');
		}
		row = 0;
		column = 0;
	}

	synchronized void show() {
		if (!dirty) {
			return;
		}
		dirty = false;
		StringBuilder s = new StringBuilder("+" + "-".repeat(columns) + "+\n");
		for (char[] line : screen) {
			s.append('|').append(line).append("|\n");
		}
		s.append("+" + "-".repeat(columns) + "+\n");
		s.append(String.format("code page %02X (%s), brightness %d, reverse %s%n", page,
				codepages.getOrDefault(page, "?"), brightness, reverse ? "on" : "off"));
		System.out.print(s);
		System.out.flush();
	}
}
