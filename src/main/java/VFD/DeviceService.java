package VFD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class DeviceService implements BaseService,
		JposServiceInstance {
	/* ////////////////////////////////////////////////////////////////////////// */
	/* ///////////////////////////////// API ///////////////////////////////// */
	/* ////////////////////////////////////////////////////////////////////////// */

	/**
	 * state of the device
	 */
	int State;
	String CheckHealthText;

	/**
	 * specifies whether or not the Control is claimed
	 */
	boolean Claimed;

	/**
	 * specifies whether Data events are enabled for this Control
	 */
	boolean DataEventEnabled;

	/**
	 * specifies whether the device is enabled
	 */
	boolean DeviceEnabled;
	boolean FreezeEvents;
	int OutputID;
	int CharacterSet;
	String DeviceControlDescription;
	int DeviceControlVersion;
	String DeviceServiceDescription;
	int DeviceServiceVersion;
	String PhysicalDeviceDescription;
	String PhysicalDeviceName;

	// VFD Display Service Constants

	/**
	 * type:unsigned byte
	 * <p>
	 * blink attribute mask
	 * 
	 */
	int CapBlink;

	/**
	 * type:boolean
	 * <p>
	 * indicates whether character brightness can be set
	 * 
	 */
	boolean CapBrightness;

	/**
	 * type:int
	 * <p>
	 * indicates which standard character sets are supported
	 * 
	 */
	int CapCharacterSet;

	/**
	 * type:boolean
	 * <p>
	 * indicates whether device has indicators that the application can use to
	 * display information
	 * 
	 */
	boolean CapDescriptors;

	/**
	 * type:boolean
	 * <p>
	 * indicates whether horizontal marquee scrolls text is supported
	 * 
	 */
	boolean CapHMarquee;

	/**
	 * type:boolean
	 * <p>
	 * indicates whether pauses between printing each character in DataToWrite
	 * can be specified
	 * 
	 */
	boolean CapICharWait;

	/**
	 * type:boolean
	 * <p>
	 * indicates whether vertical marquee scrolling text is supported
	 * 
	 */
	boolean CapVMarquee;

	/**
	 * type:String
	 * <p>
	 * list of supported standard character sets
	 * 
	 */
	String CharacterSetList;

	/**
	 * type:int
	 * <p>
	 * logical number of columns in text window
	 * 
	 */
	int Columns;

	/**
	 * type:int
	 * <p>
	 * text window currently selected by application
	 * 
	 */
	int CurrentWindow;

	/**
	 * type:boolean
	 * <p>
	 * determines whether cursor is moved after data is written
	 * 
	 */
	boolean CursorUpdate;

	/**
	 * type:int
	 * <p>
	 * percentage of default brightness to be used
	 * 
	 */
	int DeviceBrightness;

	/**
	 * type:int
	 * <p>
	 * number of real columns in default text window as implemented by device
	 * 
	 */
	int DeviceColumns;

	/**
	 * type:int
	 * <p>
	 * number of indicators or descriptors device has (information devices only)
	 * 
	 */
	int DeviceDescriptors;

	/**
	 * type:int
	 * <p>
	 * number of real rows in default text window as implemented by device
	 * 
	 */
	int DeviceRows;

	/**
	 * type:int
	 * <p>
	 * total number of text windows
	 * 
	 */
	int DeviceWindows;

	/**
	 * type:int
	 * <p>
	 * pause between printing each character, in milliseconds
	 * 
	 */
	int InterCharacterWait;

	/**
	 * type:int
	 * <p>
	 * type of marquee animation currently in use
	 * 
	 */
	int MarqueeFormat;

	/**
	 * type:int
	 * <p>
	 * number of animation cycles (i.e., pauses at each marquee text) after
	 * marquee text has reached its final destination and before it is again
	 * restarted from its original location by type of marquee animation
	 * currently in use
	 * 
	 */
	int MarqueeRepeatWait;

	/**
	 * type:int
	 * <p>
	 * size of marquee
	 * 
	 */
	int MarqueeType;

	/**
	 * type:int
	 * <p>
	 * pause between each marquee update
	 * 
	 */
	int MarqueeUnitWait;

	/**
	 * type:int
	 * <p>
	 * logical number of rows in text window
	 * 
	 */
	int Rows;

	protected JposEntry jposEntry;

	LineDisplay vfddisplay;
	
	int vfdtype;

	static final int LD220 = 0x0DC;
	static final int LD960 = 0x3C0;

	static final int LM200 = 0x0C8;
	static final int LM900 = 0x384;
	static final int LM940 = 0x3AC;

	static final int TD620 = 0x26C;
	static final int TD330 = 0x14A;
	static final int LM300 = 0x12C;
	static final int TD650 = 0x28A;

	static int deviceFirmversion = 0;

	// class implementation variable

	private EventCallbacks ecb = null;
	ArrayList<byte[]> cpList;
	ArrayList<window> windowslist;

	window currentuseW;
	window releasethreadW;
	static boolean Debug = false;
	static boolean deviceplugflag = true;

	public DeviceService() {

	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Health checking is not supported; this method does nothing.
	 * 
	 * @param level
	 *            type:int <br>
	 *            defines the level of checking.
	 *            <p>
	 *            <ul>
	 *            <li>jpos.JposConst.JPOS_CH_INTERNAL
	 *            <li>jpos.JposConst.JPOS_CH_EXTERNAL
	 *            <li>jpos.JposConst.JPOS_CH_INTERACTIVE
	 *            </ul>
	 *            <p>
	 * 
	 */

	public void checkHealth(int level) throws JposException {
	}

	/**
	 * Returns the given byte as an unsigned value (0..255).
	 */

	public int toUnsignedInt(byte x) {
		
		// Masking with 0xff undoes sign extension, so a byte of -1 becomes 255 rather than -1.
		return ((int) x) & 0xff;
	}

	/**
	 * Claiming opens the serial port, checks the device's product and vendor replies and, on
	 * Windows, a 16-byte key exchange; any mismatch closes the port and throws. Calling it while
	 * already claimed does nothing.
	 */
	public void claim(int timeout) throws JposException {
		if (!Claimed) {

			String XMLportName = "portName";
			String portName = (String) jposEntry.getPropertyValue(XMLportName);

			String XMLbaudRate = "baudRate";
			String baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);

			if (Debug)
				System.out.println("BaudRate:" + baudRate);
			// A port name containing "COM" selects LineDisplay mode 1 and any other name mode 2. A
			// missing portName property makes this throw a NullPointerException.
			if (portName.contains("COM")) {
				vfddisplay = new LineDisplay(1, portName);
			} else {
				vfddisplay = new LineDisplay(2, portName);
			}

			try {
				vfddisplay.openPort();
				try {
					// A baudRate property that is not an integer closes the port before throwing
					// 106, so a failed claim never leaves it open.
					vfddisplay.setParams(Integer.valueOf(baudRate),
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
				} catch (NumberFormatException e2) {
					vfddisplay.closePort();

					throw new JposException(
							JposConst.JPOS_E_ILLEGAL,
							portName
									+ " cannot be claimed for serialPort BaudRate error");
				}
				if (Debug)
					System.out.println("BaudRate SET");
				
				byte[] commandByte = new byte[3];
				byte[] commandByte2 = new byte[3];
				// request product id 1D49 02

				commandByte[0] = 0x1D;
				commandByte[1] = 0x49;
				commandByte[2] = 0x02;

				commandByte2[0] = 0x1D;
				commandByte2[1] = 0x49;
				commandByte2[2] = 0x04;
								

				vfddisplay.writeBytes(commandByte);
				byte[] returnByte = new byte[8];
				try {
					if (Debug)
						System.out.println("read data");
					// Exactly 8 bytes are read within 1000 ms; fewer bytes in that time end the
					// claim with error 112.
					returnByte = vfddisplay.readBytes(returnByte.length, 1000);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();

					throw new JposException(
							JposConst.JPOS_E_TIMEOUT,
							portName
									+ " cannot be claimed for exclusive access timeout Error code 101");
				}

				if (Debug)
					System.out.println("return code :" + new String(returnByte));

				// The 8 reply bytes must spell exactly the expected product string, ignoring case;
				// any other reply closes the port and throws 106.
				String PID = new String(returnByte);
				if (!PID.equalsIgnoreCase("PID:2303")) {
					if (Debug)
						System.out.println("PID check error :" + PID);
					vfddisplay.closePort();
					Claimed = false;
					DeviceEnabled = false;

					if (Debug)
						System.out.println("claim:" + Claimed);

					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The device cannot exclusive access Error code 101");

				} else {
					// The vendor check reuses the 3-byte command buffer and the 8-byte reply
					// length of the product check.
					try {

						// request vendor id 1D49 01
						commandByte[0] = 0x1D;
						commandByte[1] = 0x49;
						commandByte[2] = 0x01;
						vfddisplay.writeBytes(commandByte);
						returnByte = vfddisplay.readBytes(returnByte.length,
								1000);
						String VID = new String(returnByte);
						Random randGen = new Random();
						if (!VID.equalsIgnoreCase("VID:067B")) {
							if (Debug)
								System.out.println("VID check error");
							vfddisplay.closePort();
							Claimed = false;
							DeviceEnabled = false;
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"The device cannot exclusive access");

						}

						
						// The key exchange runs only when os.name contains "windows", so on other
						// systems a claim succeeds after the vendor check alone.
						if (System.getProperty("os.name").toLowerCase()
								.indexOf("windows") != -1) {

							// Fresh random bytes on each claim give the library and the device the
							// same 16-byte input; both results must then agree byte for byte.
							byte[] randB = new byte[16];
							randGen.nextBytes(randB);

							// call serial key function to calculate encrypt
							// serial key
							encryptKey libload = new encryptKey();
							libload.dl.Labau_Set_EncryptParament(randB);

							// The command is the 3-byte prefix followed by the 16 random bytes, 19
							// bytes in all.
							byte[] de_command = new byte[randB.length + 3];
							byte[] displayack = new byte[16];

							de_command[0] = (byte) 0x1D;
							de_command[1] = (byte) 0x49;
							de_command[2] = (byte) 0xF0;
							System.arraycopy(randB, 0, de_command, 3,
									randB.length);

							vfddisplay.writeBytes(de_command);

							displayack = vfddisplay.readBytes(
									displayack.length, 2000);

							for (int index = 0; index < 16; index++) {
								if (Debug)
									System.out
											.println("check set serialKey:"
													+ toUnsignedInt(libload.dl
															.Labau_Get_SerialKey(index)));
								if (Debug)
									System.out
											.println("Labau get serialKey:"
													+ toUnsignedInt(displayack[index]));

								// Bytes are compared as unsigned values; the first of the 16 that
								// differs closes the port and throws 106.
								if (toUnsignedInt(displayack[index]) != toUnsignedInt(libload.dl
										.Labau_Get_SerialKey(index))) {
									vfddisplay.closePort();
									Claimed = false;
									DeviceEnabled = false;
									throw new JposException(106,
											"The device cannot exclusive access Error code 104");
								}

							}

						}

						byte[] SuccessOpenMsg = new byte[2];
						// initialize display (ESC @)
						SuccessOpenMsg[0] = 0x1B;
						SuccessOpenMsg[1] = 0x40;
						vfddisplay.writeBytes(SuccessOpenMsg);

						// Claimed is set only after every check has passed. The device stays
						// disabled until setDeviceEnabled(true).
						Claimed = true;
						DeviceEnabled = false;

						// The default window made in open receives the port here, so claim must
						// follow a successful open or currentuseW is null.
						currentuseW.Setcommport(vfddisplay);

						currentuseW.clearText();

						CapBrightness = true;
						State = JposConst.JPOS_S_IDLE;

					} catch (SerialPortTimeoutException e) {
						vfddisplay.closePort();
						throw new JposException(
								JposConst.JPOS_E_TIMEOUT,
								portName
										+ " cannot be claimed for exclusive access timeout Error code 102");
					}

				}

			} catch (SerialPortException ex) {
				// Any port failure in the steps above ends here; the port is closed, if it opened,
				// before the reference is dropped.
				if (Debug)
					System.out.println(ex);

				Claimed = false;
				try {
					vfddisplay.closePort();
				} catch (Exception e) {
					// a port or connection that never opened has nothing to close
				}
				vfddisplay = null;

				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						portName
								+ " cannot be claimed for exclusive access Error code 103");

			}

		}

	}

	/**
	 * Closing releases the claim first so window threads stop before the window list is emptied;
	 * windowslist must exist, so close needs an earlier open.
	 */
	public void close() throws JposException {
		if (Claimed) {
			release();
		}
		State = JposConst.JPOS_S_CLOSED;
		deviceplugflag = false;
		windowslist.clear();
	}

	public void directIO(int command, int[] data, Object object)
			throws JposException {
	}

	public String getCheckHealthText() throws JposException {
		if (Debug)
			System.out.println("getCheckHealthText call");

		return CheckHealthText;
	}

	public boolean getClaimed() throws JposException {

		return Claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		if (Debug)
			System.out.println("getDeviceEnabled call");

		return DeviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {

		return DeviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {

		return DeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {

		return FreezeEvents;
	}

	public String getPhysicalDeviceDescription() throws JposException {

		return PhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {

		return PhysicalDeviceName;
	}

	public int getState() throws JposException {

		return State;
	}

	/**
	 * open prepares the native library path, checks the JposEntry, reads the display size and
	 * builds the default window. Any exception is rethrown as 104.
	 */
	public void open(String logicalname, EventCallbacks eventcallbacks)
			throws JposException {
		try {

			// Add Private path

			if (Debug)
				System.out.println("open");

			if (Debug)
				System.out
						.println("System:" + System.getProperty("os.name"));
			if (Debug)
				System.out.println("JVM:"
						+ System.getProperty("sun.arch.data.model"));

			// The library path and property checks run only on Windows, Linux outside Dalvik, and
			// systems whose name contains "mac"; elsewhere both are skipped.
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {

				try {

					// add windows path
					final String libpath = System
							.getProperty("java.library.path");
					if (Debug)
						System.out
								.println("os arch:" + System.getProperty("os.arch"));

					if (System.getProperty("os.arch").equals("amd64")) {
						// The support folder is chosen by os.arch: "amd64" or "x86" here. Any
						// other value leaves java.library.path unchanged.
						System.setProperty("java.library.path", libpath
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ "\\jpos\\SupportJars\\AMD64");
					} else if (System.getProperty("os.arch").equals("x86")) {

						System.setProperty("java.library.path", libpath
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ "\\jpos\\SupportJars\\x86");

					}

					// reset the cached library paths so the new path is used
					final Field fieldPath = ClassLoader.class
							.getDeclaredField("sys_paths");

					fieldPath.setAccessible(true);
					// Clearing the cached sys_paths makes the class loader reread
					// java.library.path, so the path set above takes effect for later native
					// loads. If the field is missing, the error is ignored and the old cache
					// stays.
					fieldPath.set(null, null);

					if (Debug)
						System.out.println("path:"
								+ System.getProperty("java.library.path"));
				}

				catch (NoSuchFieldException | SecurityException e) {

				}

				if (Debug)
					System.out.println("serviceClass");

				if (!jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The JposEntry does not contain the 'serviceClass' property");
				}

				if (Debug)
					System.out.println("LogicalName");
				if (!jposEntry.hasPropertyWithName(JposEntry.LOGICAL_NAME_PROP_NAME)) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							"The JposEntry does not contain the 'logicalName' property");
				}
			}

			else if (System.getProperty("os.name").equals("Linux")) {
				// check java vm
				if (!System.getProperty("java.vm.name").equalsIgnoreCase(
						"Dalvik")) {

					try {

						// add linux path
						final String libpath = System
								.getProperty("java.library.path");
						if (Debug)
							System.out.println("os arch:"
									+ System.getProperty("os.arch"));

						// On Linux and mac the 32-bit value tested is "i386" rather than "x86".
						if (System.getProperty("os.arch").equals("amd64")) {
							System.setProperty(
									"java.library.path",
									libpath
											+ File.pathSeparator
											+ System.getProperty("user.dir")
											+ File.pathSeparator
											+ System.getProperty("user.dir")
											+ "//jpos//SupportJars//AMD64");
						} else if (System.getProperty("os.arch").equals("i386")) {
							System.setProperty(
									"java.library.path",
									libpath
											+ File.pathSeparator
											+ System.getProperty("user.dir")
											+ File.pathSeparator
											+ System.getProperty("user.dir")
											+ "//jpos//SupportJars//x86");
						}

						final Field fieldPath = ClassLoader.class
								.getDeclaredField("sys_paths");

						fieldPath.setAccessible(true);
						fieldPath.set(null, null);

						if (Debug)
							System.out.println("path:"
									+ System.getProperty("java.library.path"));
					}

					catch (NoSuchFieldException | SecurityException e) {

					}

					if (Debug)
						System.out.println("serviceClass");

					if (!jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"The JposEntry does not contain the 'serviceClass' property");
					}

					if (Debug)
						System.out.println("LogicalName");
					if (!jposEntry.hasPropertyWithName(JposEntry.LOGICAL_NAME_PROP_NAME)) {
						throw new JposException(JposConst.JPOS_E_NOEXIST,
								"The JposEntry does not contain the 'logicalName' property");
					}
				}
			}

			else if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {

				try {

					// add mac path
					final String libpath = System
							.getProperty("java.library.path");
					if (Debug)
						System.out
								.println("os arch:" + System.getProperty("os.arch"));

					if (System.getProperty("os.arch").equals("amd64")) {
						System.setProperty("java.library.path", libpath
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ "//jpos//SupportJars//AMD64");
					} else if (System.getProperty("os.arch").equals("i386")) {
						System.setProperty("java.library.path", libpath
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ File.pathSeparator
								+ System.getProperty("user.dir")
								+ "//jpos//SupportJars//x86");
					}

					final Field fieldPath = ClassLoader.class
							.getDeclaredField("sys_paths");

					fieldPath.setAccessible(true);
					fieldPath.set(null, null);

					if (Debug)
						System.out.println("path:"
								+ System.getProperty("java.library.path"));
				}

				catch (NoSuchFieldException | SecurityException e) {

				}

				if (Debug)
					System.out.println("serviceClass");

				if (!jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The JposEntry does not contain the 'serviceClass' property");
				}

				if (Debug)
					System.out.println("LogicalName");
				if (!jposEntry.hasPropertyWithName(JposEntry.LOGICAL_NAME_PROP_NAME)) {
					throw new JposException(JposConst.JPOS_E_NOEXIST,
							"The JposEntry does not contain the 'logicalName' property");
				}
			}

			// Version.txt must be on the classpath; a missing resource makes the reader fail and
			// open throws 104.
			InputStream in = getClass().getResourceAsStream("/Version.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String Jposv = null;
			try {
				while ((Jposv = reader.readLine()) != null) {
					System.out.println(Jposv);
				}
				reader.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			String XMLcommNumberOfColumns = "commNumberOfColumns";

			String XMLcommNumberOfRows = "commNumberOfRows";

			if (Debug)
				System.out.println("Device columns and rows check");

			// Both size properties must hold integer strings; a missing or non-numeric value makes
			// open fail with 104.
			DeviceColumns = Integer.valueOf((String) jposEntry
					.getPropertyValue(XMLcommNumberOfColumns));
			DeviceRows = Integer.valueOf((String) jposEntry
					.getPropertyValue(XMLcommNumberOfRows));

			if (Debug)
				System.out.println("Columns" + DeviceColumns);
			if (Debug)
				System.out.println("Row" + DeviceRows);
			ecb = eventcallbacks;

			State = JposConst.JPOS_S_IDLE;
			CheckHealthText = "All is well and dandy!";

			Claimed = false;
			DeviceEnabled = false;
			FreezeEvents = false;

			PhysicalDeviceDescription = "LineDisplay Service";
			PhysicalDeviceName = "LineDisplay";
			// default windowslist

			windowslist = new ArrayList<>();
			cpList = new ArrayList<>();

			// The default window spans the whole device, DeviceRows by DeviceColumns. For example,
			// 2 rows and 20 columns pass 2 and 20 in each pair.
			window defaultwindow = new window(0, 0, DeviceRows, DeviceColumns,
					DeviceRows, DeviceColumns, DeviceRows, DeviceColumns);
			windowslist.add(defaultwindow);

			// select default window
			currentuseW = windowslist.get(0);

			// windows set

			CursorUpdate = currentuseW.CursorUpdate;
			MarqueeFormat = currentuseW.MarqueeFormat;
			MarqueeRepeatWait = currentuseW.MarqueeRepeatWait;
			MarqueeType = currentuseW.MarqueeType;
			MarqueeUnitWait = currentuseW.MarqueeUnitWait;
			InterCharacterWait = currentuseW.InterCharacterWait;
			Columns = currentuseW.windowColumn;
			Rows = currentuseW.windowRow;
			CurrentWindow = 0; // index number =0
			CharacterSet = 437;

			// VFD Display Service Constants

			CapBlink = 1; // blinking supported for all characters
			CapCharacterSet = LineDisplayConst.DISP_CCS_ASCII;
			CapDescriptors = false;
			CapHMarquee = true;
			CapICharWait = false;
			CapVMarquee = true;
			CharacterSetList = "437";
			DeviceBrightness = 100;
			DeviceWindows = 5;
			DeviceDescriptors = 1;
			CapBrightness = false;

	
		} catch (Exception e) {
			if (Debug)
				System.out.println("Error" + e.getMessage());
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"Could no establish a connection to the Service");
		}

	}

	/**
	 * release stops every window's blink and marquee threads before closing the port, so no thread
	 * writes to a closed port. Releasing when not claimed throws 106.
	 */
	public void release() throws JposException {
		// The static plug flag is cleared even when the call then fails for lack of a claim.
		deviceplugflag = false;

		if (Claimed) {

			// stop blink and marquee threads of every window
			for (int count = 0; count < windowslist.size(); count++) {
				releasethreadW = windowslist.get(count);
				if (releasethreadW.blinkflag) {
					releasethreadW.blinkstop();
				}

				if (releasethreadW.marqueeflag) {
					releasethreadW.marqueestop();
				}

			}

			DeviceEnabled = false;

			try {

				vfddisplay.closePort();
				vfddisplay = null;
			} catch (SerialPortException e) {
				e.printStackTrace();
			}

			Claimed = false;

		} else {

			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The application does not have exclusive access to the device");
		}

	}

	/**
	 * Enabling or disabling requires a claim; otherwise 103 is thrown and the flag is unchanged.
	 */
	public void setDeviceEnabled(boolean flag) throws JposException {
		if (Claimed) {
			DeviceEnabled = flag;
			if (Debug)
				System.out.println("DeviceEnable:" + DeviceEnabled);
		} else {

			throw new JposException(
					JposConst.JPOS_E_NOTCLAIMED,

					"An attempt was made to access an exclusive-use device that must be claimed before the method or property set action can be used.");
		}

	}

	public void setFreezeEvents(boolean flag) throws JposException {

		FreezeEvents = flag;

	}

	/** Sets the JposEntry for this Service instance. */
	public void setJposEntry(JposEntry jposEntry) {
		this.jposEntry = jposEntry;
	}

	/** Returns the JposEntry for this Service instance. */
	JposEntry getJposEntry() {
		return this.jposEntry;
	}

	/* ////////////////////////////////////////////////////////////////////////// */
	/* ///////////////////////// CLASS IMPLEMENTATION ////////////////////////// */
	/* ////////////////////////////////////////////////////////////////////////// */

	protected void fireEvent(Object eventid) {
		if (!FreezeEvents) {
			if (ecb != null) {
				if (Debug)
					System.out.println("fireEvent" + eventid.toString());
				if (eventid instanceof DataEvent) {
					ecb.fireDataEvent(((DataEvent) eventid));
				} else if (eventid instanceof DirectIOEvent) {
					ecb.fireDirectIOEvent(((DirectIOEvent) eventid));
				} else if (eventid instanceof ErrorEvent) {
					ecb.fireErrorEvent(((ErrorEvent) eventid));
				} else if (eventid instanceof OutputCompleteEvent) {
					ecb.fireOutputCompleteEvent(((OutputCompleteEvent) eventid));
				} else if (eventid instanceof StatusUpdateEvent) {
					ecb.fireStatusUpdateEvent(((StatusUpdateEvent) eventid));
				}
			}

		}

	}
}
