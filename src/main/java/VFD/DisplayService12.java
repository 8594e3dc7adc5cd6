/*
 * Implements a JavaPOS LineDisplay service for a display driven through a jssc serial port held in
 * vfddisplay. Most state lives in inherited fields and in a list of window objects. currentuseW is
 * the selected window, and setCurrentWindow must bind it before any text, cursor or marquee call
 * uses it. Text calls store the string in that window with setST, push it out with outputdata,
 * then start the window's blink if needed, while scroll, clear and marquee changes stop and
 * restart blink or marquee around their work. Character sets are resolved from a per-model list
 * resource or from the code page list the device reports, then sent as two escape commands.
 */
package VFD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService12;

import jssc.SerialPortException;

/**
 * Settings such as Columns, Rows and the marquee values are held twice: in service fields that the
 * getters return, and in the current window, with setCurrentWindow copying the window's values
 * into the service fields.
 */
public class DisplayService12 extends DeviceService implements
		LineDisplayService12 {
	int DataCount;
	boolean AutoDisable;

	/**
	 * Set to false by open and again after every displayText and displayTextAt call.
	 */
	boolean displaychrowflag;
	byte[] tempdata;

	@Override
	public void open(String logicalName, EventCallbacks eventCallbacks)
			throws JposException {
		// The base open runs first, so the values assigned below are set after it returns and
		// replace any it assigned.
		super.open(logicalName, eventCallbacks);
		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.2";
		// Follows the JavaPOS version encoding of major times 1000000 plus minor times 1000 plus
		// build, so 1002000 reads as 1.2.0.
		DeviceServiceVersion = 1002000;
		AutoDisable = false;
		displaychrowflag = false;
		DataCount = 0;
	}

	@Override
	public void clearDescriptors() throws JposException {

	}

	/**
	 * Returns the current window to its starting state. Blinking is stopped and not restarted,
	 * both scroll offsets go to 0, and the cursor goes to the window's first row. For an LD220
	 * using 1255 the cursor column is the window's last column, e.g. startColumn 20 and
	 * windowColumn 20 give 39; otherwise it is startColumn.
	 */
	@Override
	public void clearText() throws JposException {
		if (Debug) {
			System.out.println("Clear Text");
		}

		if (!DeviceEnabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Cannot perform this operation while the device is disabled.");
		if (currentuseW.marqueeflag) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window in Marquee on Mode");

		if (currentuseW.blinkflag) {
			currentuseW.blinkstop();
		}

		currentuseW.scrollcol = 0;
		currentuseW.scrollrow = 0;
		// Hebrew on the LD220 is written right to left, so the cursor starts at the last column
		if ((vfdtype == LD220) & (CharacterSet == 1255)) {
			currentuseW.CursorColumn = (currentuseW.startColumn + currentuseW.windowColumn - 1);
		} else {
			currentuseW.CursorColumn = (currentuseW.startColumn);
		}
		currentuseW.CursorRow = currentuseW.startRow;
		currentuseW.clearText();
	}

	/**
	 * Validates in three stages before creating anything. First the viewport origin must lie on
	 * the device. Next the viewport must be non-empty, fit on the device from that origin and not
	 * exceed the window. The window size is checked last. Example on a 2 by 20 device: a viewport
	 * at row 0, column 10 with height 1 and width 10 passes the second stage, since 10 is not more
	 * than 20 minus 10.
	 */
	@Override
	public void createWindow(int viewportRow, int viewportColumn,
			int viewportHeight, int viewportWidth, int windowHeight,
			int windowWidth) throws JposException {
		if (!DeviceEnabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Cannot perform this operation while the device is disabled.");
		if (windowslist.size() >= DeviceWindows)
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"The maximum window supported is 5 by this device , cannot create more than 5.");

		if ((viewportRow < 0)
				| (viewportColumn < 0)
				| (viewportRow > DeviceRows)
				| (viewportColumn > DeviceColumns))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The parameters are out of their valid ranges, viewportRow or viewportColumn");
		if ((viewportHeight <= 0)
				| (viewportWidth <= 0)
				| (viewportHeight > (DeviceRows - viewportRow))
				| (viewportWidth > (DeviceColumns - viewportColumn))
				| (viewportHeight > windowHeight)
				| (viewportWidth > windowWidth))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The parameters are out of their valid ranges, viewportHeight or viewportWidth");
		// Java's & binds tighter than |, so this rejects a window that overruns both the device
		// rows and columns, or one larger than its viewport in both height and width. A window
		// larger in one direction only passes: a 1 by 10 viewport with a 1 by 30 window is
		// accepted, but a 2 by 30 window is not.
		if (((windowHeight + viewportRow) > DeviceRows)
				& ((windowWidth + viewportColumn) > DeviceColumns)
				| ((windowHeight > viewportHeight) & (windowWidth > viewportWidth)))
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"The parameters are out of their valid ranges, windowHeight and windowWidth cannot creater than device row and column at the same time.");

		if (Debug) {
			System.out.println("CreateWindow");
		}
		// The new window goes to the end of the list and its index becomes the current window, so
		// each successful call changes CurrentWindow.
		window createW = new window(viewportRow, viewportColumn, viewportHeight,
				viewportWidth, windowHeight, windowWidth, DeviceRows,
				DeviceColumns);
		windowslist.add(createW);
		CurrentWindow = windowslist.size() - 1;
		if (Debug) {
			System.out.println("windowlist length:" + windowslist.size());

		}
		// setCurrentWindow hands the serial port to the new window, and setCharacterSet then
		// re-sends the active character set so the new window starts with it.
		setCurrentWindow(CurrentWindow);
		setCharacterSet(CharacterSet);
		if (Debug) {
			System.out.println("CreateWindow Success");
		}
	}

	/**
	 * Removes the current window and falls back to window 0, which can never be removed. The
	 * window's blink and marquee are stopped before it leaves the list. Window 0's settings are
	 * then copied back into the service fields.
	 */
	@Override
	public void destroyWindow() throws JposException {
		if (CurrentWindow == 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The current Window is 0,The window cannot be destroyed.");
		if (currentuseW.blinkflag) {
			currentuseW.blinkstop();
		}

		if (currentuseW.marqueeflag) {
			currentuseW.marqueestop();
		}
		windowslist.remove(CurrentWindow);
		CurrentWindow = 0;
		setCurrentWindow(CurrentWindow);
	}

	/**
	 * Writes at the current window's cursor. An attribute outside the four handled values matches
	 * no case, so nothing new is stored, but outputdata still runs. Blink is started only for the
	 * two blink attributes, and only when the window is not already blinking, so a second blinking
	 * call does not start it again.
	 */
	@Override
	public void displayText(String data, int attribute) throws JposException {
		if (!DeviceEnabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Cannot perform this operation while the device is disabled.");
		if (currentuseW.marqueeflag) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window in Marquee on Mode");

		if (Debug) {
			System.out.println("DisplayText start");
		}
		if (Debug) {
			System.out.println("set data success");
		}
		// Gives a value from 1 to 100, which setST receives along with the text.
		int groupid = (int) (Math.random() * 100) + 1;
		if (Debug) {
			System.out.println("group ID:" + groupid);
		}
		if (Debug) {
			System.out.println("Cursor Row:" + currentuseW.CursorRow);
		}
		if (Debug) {
			System.out.println("Cursor Column:" + currentuseW.CursorColumn);
		}

		if (Debug) {
			System.out.println("Text:" + data + " length:" + data.length());
		}
		switch (attribute) {
		case LineDisplayConst.DISP_DT_NORMAL:
			currentuseW.setST(data, data.length(), false, false,
					currentuseW.CursorRow, currentuseW.CursorColumn, groupid);
			break;
		case LineDisplayConst.DISP_DT_BLINK:
			currentuseW.setST(data, data.length(), true, false,
					currentuseW.CursorRow, currentuseW.CursorColumn, groupid);
			break;
		case LineDisplayConst.DISP_DT_REVERSE:
			currentuseW.setST(data, data.length(), false, true,
					currentuseW.CursorRow, currentuseW.CursorColumn, groupid);
			break;
		case LineDisplayConst.DISP_DT_BLINK_REVERSE:
			currentuseW.setST(data, data.length(), true, true,
					currentuseW.CursorRow, currentuseW.CursorColumn, groupid);
			break;
		}

		if (Debug) {
			System.out.println("prepare output data");
		}

		currentuseW.outputdata();

		if (((attribute == LineDisplayConst.DISP_DT_BLINK)
				| (attribute == LineDisplayConst.DISP_DT_BLINK_REVERSE))
				& !currentuseW.blinkflag) {
			currentuseW.blinkstart();
		}

		displaychrowflag = false;
		if (Debug) {
			System.out.println("Next CursorRow:" + currentuseW.CursorRow);
		}

		if (Debug) {
			System.out.println("Next CursorCol:" + currentuseW.CursorColumn);
		}

	}

	/**
	 * Row and column count from the window's origin and are turned into device positions before
	 * setST. Example: startRow 1, startColumn 5, windowColumn 10, row 0 and column 2 give device
	 * row 1 and column 7. For 1255 on the LD220 the column becomes 9 minus 2, plus 5, which is 12.
	 * The rest follows displayText, including the rule for starting blink.
	 */
	@Override
	public void displayTextAt(int row, int column, String data, int attribute)
			throws JposException {
		if (!DeviceEnabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Cannot perform this operation while the device is disabled.");
		if (currentuseW.marqueeflag) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window in Marquee on Mode");
		// The check is against the window size, not the viewport; rows and columns count from 0.
		if ((row >= currentuseW.windowRow) | (column >= currentuseW.windowColumn))
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid row or column");
		if (Debug) {
			System.out.println("DisplayText start");
		}
		if (Debug) {
			System.out.println("set data success");
		}
		// Gives a value from 0 to 99.
		int groupid = (int) (Math.random() * 100);
		if (Debug) {
			System.out.println("group ID:" + groupid);
		}
		if (Debug) {
			System.out.println("Cursor Row:" + currentuseW.CursorRow);
		}
		if (Debug) {
			System.out.println("Cursor Column:" + currentuseW.CursorColumn);
		}
		if (Debug) {
			System.out.println("Text:" + data + " length:" + data.length());
		}
		int displayTextAtcolumn = 0;
		// Hebrew on the LD220 is written right to left, so the column is mirrored
		if ((vfdtype == LD220) & (CharacterSet == 1255)) {
			displayTextAtcolumn = (((currentuseW.windowColumn - 1) - column) + currentuseW.startColumn);
		} else {
			displayTextAtcolumn = (column + currentuseW.startColumn);
		}
		switch (attribute) {
		case LineDisplayConst.DISP_DT_NORMAL:
			currentuseW.setST(data, data.length(), false, false,
					row + currentuseW.startRow, displayTextAtcolumn, groupid);

			break;
		case LineDisplayConst.DISP_DT_BLINK:
			currentuseW.setST(data, data.length(), true, false, row
					+ currentuseW.startRow, displayTextAtcolumn, groupid);
			break;
		case LineDisplayConst.DISP_DT_REVERSE:
			currentuseW.setST(data, data.length(), false, true, row
					+ currentuseW.startRow, displayTextAtcolumn, groupid);
			break;
		case LineDisplayConst.DISP_DT_BLINK_REVERSE:
			currentuseW.setST(data, data.length(), true, true, row
					+ currentuseW.startRow, displayTextAtcolumn, groupid);
			break;
		}

		if (Debug) {
			System.out.println("prepare output data");
		}
		currentuseW.outputdata();

		if (((attribute == LineDisplayConst.DISP_DT_BLINK)
				| (attribute == LineDisplayConst.DISP_DT_BLINK_REVERSE))
				& !currentuseW.blinkflag) {
			currentuseW.blinkstart();
		}

		displaychrowflag = false;
		if (Debug) {
			System.out.println("Next CursorRow:" + currentuseW.CursorRow);
		}

		if (Debug) {
			System.out.println("Next CursorCol:" + currentuseW.CursorColumn);
		}

	}

	@Override
	public int getCapBlink() throws JposException {
		return CapBlink;
	}

	@Override
	public boolean getCapBrightness() throws JposException {
		return CapBrightness;
	}

	@Override
	public int getCapCharacterSet() throws JposException {
		return CapCharacterSet;
	}

	@Override
	public boolean getCapDescriptors() throws JposException {
		return CapDescriptors;
	}

	@Override
	public boolean getCapHMarquee() throws JposException {
		return CapHMarquee;
	}

	@Override
	public boolean getCapICharWait() throws JposException {
		return CapICharWait;
	}

	@Override
	public boolean getCapVMarquee() throws JposException {
		return CapVMarquee;
	}

	@Override
	public int getCharacterSet() throws JposException {
		return CharacterSet;
	}

	/**
	 * Models with a fixed list get it here, chosen by comparing the numeric firmware version with
	 * a threshold. For example, an LD960 at 235999 gets the shorter list and at 236000 the longer
	 * one. Any other model asks the device through getcodepagedata, which also fills cpList, and
	 * setCharacterSet uses cpList whenever it is not empty. The result is stored in
	 * CharacterSetList before it is returned.
	 */
	@Override
	public String getCharacterSetList() throws JposException {

		if (Debug) {
			System.out.println("VFD Type: " + vfdtype + "Firmware version: "
					+ deviceFirmversion);
		}
		switch (vfdtype) {
		case LM200:
		case LD220:
			if (deviceFirmversion < 130000) {
				CharacterSetList = "437,1252,852,1257,863,1253,1255,Katakana,865,866,858";
			} else {
				CharacterSetList = "437,Katakana,850,860,863,865,1252,866,852,858,1253,1255,1257,1258";
			}
			break;

		case TD620:
			CharacterSetList = "437,Katakana,850,860,863,865,851,853,857,737,1252,866,852,858,874,720,775,855,861,862,864,869,1250,1251,1253,1254,1255,1256,1257,1258,950,936,949,932";
			break;
		case LM900:
			if (deviceFirmversion < 130000) {
				CharacterSetList = "437,1252,852,1251,1257,863,1253,1255,Katakana,1257,865,866,950,936,949,932";
			} else {
				CharacterSetList = "437,Katakana,850,860,863,865,857,737,1252,866,852,858,874,775,855,861,862,864,869,1250,1251,1253,1254,1255,1256,1257,1258,950,936,949,932";
			}
			break;
		case LM940:
			CharacterSetList = "437,Katakana,850,860,863,865,857,737,1252,866,852,858,874,775,855,861,862,864,869,1250,1251,1253,1254,1255,1256,1257,1258,950,936,949,932";
			break;
		case LD960:
			if (deviceFirmversion < 236000) {
				CharacterSetList = "437,Katakana,852,863,865,866,858,874,1252,1253,1255,1257,1258,950,936,949,932";
			} else {
				CharacterSetList = "437,Katakana,850,860,863,865,857,737,1252,866,852,858,874,775,855,861,862,864,869,1250,1251,1253,1254,1255,1256,1257,1258,950,936,949,932";
			}
			break;
		default:
			CharacterSetList = getcodepagedata();
			break;
		}

		return CharacterSetList;

	}

	// Asks the display for its code page table; each entry is stored in cpList
	// and its name is appended to the returned comma-separated list.
	private String getcodepagedata() {
		String codepagelist = "";
		try {
			cpList.clear();
			byte[] cmd = new byte[] { 0x1d, 0x49, (byte) 168, 0x04 };
			// The result of this first read is ignored, which takes away bytes already waiting on
			// the port so they are not parsed as part of the reply.
			vfddisplay.readBytes();
			vfddisplay.writeBytes(cmd);
			// The reply is read once after a fixed 200 ms pause, so only bytes that have arrived
			// by then are parsed.
			Thread.sleep(200);
			byte[] returndata = vfddisplay.readBytes();
			int startindex = 1;
			int endindex = 1;
			// Scanning starts at index 1, which skips the first reply byte. Fragments of 3 bytes
			// or fewer are skipped and do not become entries. No reply at all gives "".
			for (int i = 1; returndata != null && i < returndata.length; i++) {
				// An entry runs from startindex up to, but not including, the separator at
				// endindex. A separator seen while the fragment is too short does not move
				// startindex, so those bytes become the start of the next entry.
				endindex = i;

				// 0x0a separates entries, 0x0b ends the last entry
				if ((returndata[endindex] == 0x0a)
						& (endindex - startindex > 2)) {
					// Example reply: a leading byte, then 0x10 '4' '3' '7' 0x0a. With startindex 1
					// the separator is at index 5, and 5 minus 1 is 4, so temp holds the four
					// bytes from index 1 and the name is "437". All four bytes go to cpList,
					// keeping the leading byte that setCharacterSet later sends as the code page
					// number.
					byte[] temp = new byte[endindex - startindex];
					for (int t = startindex; t < endindex; t++) {
						temp[t - startindex] = returndata[t];
					}
					String tempST = new String(temp);
					// The first byte of each entry is its code page number rather than part of its
					// name, so it is dropped from the listed text only. The bytes are turned into
					// text with the platform default charset.
					tempST = tempST.substring(1, tempST.length());
					cpList.add(temp);
					// Every entry is followed by a comma, so a non-empty list ends with one.
					codepagelist += tempST + ",";
					startindex = i + 1;
				} else if ((returndata[endindex] == 0x0b)
						& (endindex - startindex > 2)) {
					byte[] temp = new byte[endindex - startindex];
					for (int t = startindex; t < endindex; t++) {
						temp[t - startindex] = returndata[t];
					}
					String tempST = new String(temp);
					tempST = tempST.substring(1, tempST.length());
					cpList.add(temp);
					codepagelist += tempST + ",";
					// The 0x0b entry ends parsing, and any bytes after it are ignored.
					break;
				}

			}

		} catch (SerialPortException e) {
			// Port errors and interrupts all happen before any entry is parsed. They are printed,
			// and the method returns "" with cpList left empty.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return codepagelist;
	}

	/**
	 * Columns and Rows hold the current window's size as copied by setCurrentWindow, not the
	 * device's size, which getDeviceColumns and getDeviceRows return.
	 */
	@Override
	public int getColumns() throws JposException {
		return Columns;
	}

	@Override
	public int getCurrentWindow() throws JposException {
		return CurrentWindow;
	}

	/**
	 * The cursor is read from the current window, so the value changes when another window becomes
	 * current.
	 */
	@Override
	public int getCursorColumn() throws JposException {
		return currentuseW.CursorColumn;
	}

	@Override
	public int getCursorRow() throws JposException {
		return currentuseW.CursorRow;
	}

	@Override
	public boolean getCursorUpdate() throws JposException {
		return CursorUpdate;
	}

	@Override
	public int getDeviceBrightness() throws JposException {
		return DeviceBrightness;
	}

	@Override
	public int getDeviceColumns() throws JposException {
		return DeviceColumns;
	}

	@Override
	public int getDeviceDescriptors() throws JposException {
		return DeviceDescriptors;
	}

	@Override
	public int getDeviceRows() throws JposException {
		return DeviceRows;
	}

	@Override
	public int getDeviceWindows() throws JposException {
		return DeviceWindows;
	}

	@Override
	public int getInterCharacterWait() throws JposException {
		return InterCharacterWait;
	}

	@Override
	public int getMarqueeFormat() throws JposException {
		return MarqueeFormat;
	}

	@Override
	public int getMarqueeRepeatWait() throws JposException {
		return MarqueeRepeatWait;
	}

	@Override
	public int getMarqueeType() throws JposException {
		return MarqueeType;
	}

	@Override
	public int getMarqueeUnitWait() throws JposException {
		return MarqueeUnitWait;
	}

	@Override
	public int getRows() throws JposException {
		return Rows;
	}

	/**
	 * Makes windowIndex the current window as a side effect, then asks that window to redraw its
	 * whole content. The marquee check reads the list directly, so it runs before the switch.
	 */
	@Override
	public void refreshWindow(int windowIndex) throws JposException {
		if (windowslist.get(windowIndex).marqueeflag) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window in Marquee on Mode");

		if (Debug) {
			System.out.println("refreshWindow");
		}
		setCurrentWindow(windowIndex);
		currentuseW.setRefreshWindow(true);
		currentuseW.outputdata();
	}

	/**
	 * Allowed only in immediate mode, meaning no marquee and no inter-character wait. A running
	 * blink is stopped around the scroll and output and then started again, while a window that
	 * was not blinking stays that way.
	 */
	@Override
	public void scrollText(int direction, int units) throws JposException {
		if (!DeviceEnabled) throw new JposException(JposConst.JPOS_E_DISABLED, "Cannot perform this operation while the device is disabled.");
		if (currentuseW.marqueeflag | (InterCharacterWait > 0)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The ScrollText method is only supported when the device is in immediate mode");
		}
		boolean blinkData = false;
		if (currentuseW.blinkflag) {
			currentuseW.blinkstop();
			blinkData = true;
		}
		currentuseW.scrollText(direction, units);
		currentuseW.outputdata();
		if (blinkData) {
			currentuseW.blinkstart();
		}
	}

	/**
	 * Finds the code page number for characterSet and stores the set in the service and the
	 * current window. It then adjusts right-to-left and full-width handling and writes the two
	 * commands. The number comes from a per-model list resource when cpList is empty, and from
	 * cpList otherwise. Both command arrays keep 0 in any byte not assigned below.
	 */
	@Override
	public void setCharacterSet(int characterSet) throws JposException {
		// ESC t n selects the code page, ESC R n the international character set
		byte[] commandByte = new byte[3];

		byte[] commandByte2 = new byte[3];
		commandByte[0] = 0x1B;
		commandByte[1] = 0x74;
		commandByte2[0] = 0x1B;
		commandByte2[1] = 0x52;
		// Each line of a list resource holds "<hex code page number> <character set>"
		String[] codepagelist = new String[128];

		// LD960 switches lists at firmware 236000, LM900 uses the old list only at exactly 127100,
		// LM940 and TD620 always use the new list, and LD220 and LM200 switch at 150000. Other
		// models read no resource, which leaves the array empty.
		if (vfdtype == LD960) {
			if (Debug) {
				System.out.println("LD960 version " + deviceFirmversion);
			}
			if (deviceFirmversion < 236000) {
				if (Debug) {
					System.out.println("set old version list");
				}
				InputStream in = getClass()
						.getResourceAsStream("/ld9oldverlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					// Lines are stored in order from index 0, and the first null slot after the
					// last line ends the lookup loop below.
					while ((cp = reader.readLine()) != null) {
						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (Debug) {
					System.out.println("set new version list");
				}
				InputStream in = getClass().getResourceAsStream("/newverlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					while ((cp = reader.readLine()) != null) {
						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (vfdtype == LM900) {
			if (deviceFirmversion == 127100) {
				InputStream in = getClass()
						.getResourceAsStream("/ld9oldverlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					while ((cp = reader.readLine()) != null) {
						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				InputStream in = getClass().getResourceAsStream("/newverlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					while ((cp = reader.readLine()) != null) {
						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if ((vfdtype == LM940) | (vfdtype == TD620)) {
			InputStream in = getClass().getResourceAsStream("/newverlist");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			String cp = null;
			try {
				int index = 0;
				while ((cp = reader.readLine()) != null) {

					codepagelist[index] = cp;
					index++;
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ((vfdtype == LD220) | (vfdtype == LM200)) {

			if (deviceFirmversion < 150000) {
				InputStream in = getClass()
						.getResourceAsStream("/ld2oldverlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					while ((cp = reader.readLine()) != null) {

						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				InputStream in = getClass()
						.getResourceAsStream("/newl2verlist");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String cp = null;
				try {
					int index = 0;
					while ((cp = reader.readLine()) != null) {

						codepagelist[index] = cp;
						index++;
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Both fields take the requested value before the lookup, whether or not a matching code
		// page is found.
		CharacterSet = characterSet;

		CapCharacterSet = characterSet;
		boolean righttoleft = false;
		int i = 0;
		if (cpList.isEmpty()) {
			// Each line splits at a space into a hex number and a set name, and the first line
			// whose name equals the requested number, ignoring case, wins. Example: "1A 866" asked
			// for 866 gives byte 26. The four sets 950, 936, 949 and 932 then replace that byte
			// with 0xF1 to 0xF4. If nothing matches, the byte stays 0.
			for (i = 0; codepagelist[i] != null; i++) {
				String[] cmp = codepagelist[i].split(" ");

				if (cmp[1].equalsIgnoreCase(Integer.toString(characterSet))) {
					commandByte[2] = new BigInteger(cmp[0], 16).toByteArray()[0];
					if (characterSet == 950) {
						commandByte[2] = (byte) 0xF1;
					} else if (characterSet == 936) {
						commandByte[2] = (byte) 0xF2;
					} else if (characterSet == 949) {
						commandByte[2] = (byte) 0xF3;
					} else if (characterSet == 932) {
						commandByte[2] = (byte) 0xF4;
					}
					break;
				}
			}
		} else {
			// i is still 0 here. An entry matches when its bytes, read as text, contain the
			// requested number anywhere, so the first such entry in the device's order wins,
			// including a name that merely contains the digits. The entry's leading code page byte
			// is used, except for the four sets handled separately.
			for (; i < cpList.size(); i++) {
				String cmp = new String(cpList.get(i));
				if (cmp.contains(Integer.toString(characterSet))) {
					byte[] data = cpList.get(i);
					if (Debug){System.out.println("index of cplist " + Arrays.toString(data));}
					if (characterSet == 950) {
						commandByte[2] = (byte) 0xF1;
						// On an LM300, finding 950 in cpList also switches the window to
						// full-width characters.
						if (vfdtype == LM300){
							currentuseW.setfullwidthchar(true);
						}
					} else if (characterSet == 936) {
						commandByte[2] = (byte) 0xF2;
					} else if (characterSet == 949) {
						commandByte[2] = (byte) 0xF3;
					} else if (characterSet == 932) {
						commandByte[2] = (byte) 0xF4;
					} else {
						commandByte[2] = data[0];
					}
					break;
				}
			}
		}

		// setRighttoleft is called on every LD220 change, so choosing any set other than 1255
		// switches right-to-left off again. For 1255 with startColumn 0 and windowColumn 20, the
		// cursor moves to 19.
		righttoleft = false;
		// On the LD220 Hebrew is written right to left, so the cursor moves to the last window column
		if (vfdtype == LD220) {
			if (CharacterSet == 1255) {
				righttoleft = true;
				currentuseW.CursorColumn = (currentuseW.startColumn + currentuseW.windowColumn - 1);
			}
			currentuseW.setRighttoleft(righttoleft);
		}

		// The window receives the new set before the commands are sent.
		currentuseW.setCharacterSet(characterSet);
		if (Debug){System.out.println("currentuseW set " + characterSet);}
		// For 932, 9320 and 10001, the ESC R byte becomes 0x16, and windows on LM300 and TD330
		// switch to full width. Every other set sends ESC R with 0. Full width is only switched on
		// in this method, never off.
		if ((characterSet == 932) | (characterSet == 9320)
				| (characterSet == 10001)) {
			commandByte2[2] = 0x16;
			if ((vfdtype == LM300)|(vfdtype == TD330))
				currentuseW.setfullwidthchar(true);

		}
		// Both writes happen while holding the port object's lock, so other code that locks
		// vfddisplay cannot write between them. A port error becomes JPOS_E_FAILURE, after the
		// fields and the window have already been updated.
		synchronized (vfddisplay) {
			try {
				if (Debug){System.out.println("Out data " + Arrays.toString(commandByte));}
				vfddisplay.writeBytes(commandByte);
				vfddisplay.writeBytes(commandByte2);
			} catch (SerialPortException e) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "The character set was not sent", e);
			}
		}
	}

	/**
	 * Makes windowIndex the current window and copies its cursor-update, marquee, inter-character
	 * wait and size settings into the service fields that the getters return. It also hands the
	 * window the serial port object.
	 */
	@Override
	public void setCurrentWindow(int windowIndex) throws JposException {

		currentuseW = windowslist.get(windowIndex);

		CursorUpdate = currentuseW.CursorUpdate;
		MarqueeFormat = currentuseW.MarqueeFormat;
		MarqueeRepeatWait = currentuseW.MarqueeRepeatWait;
		MarqueeType = currentuseW.MarqueeType;
		MarqueeUnitWait = currentuseW.MarqueeUnitWait;
		InterCharacterWait = currentuseW.InterCharacterWait;
		Columns = currentuseW.windowColumn;
		Rows = currentuseW.windowRow;
		CurrentWindow = windowIndex;
		currentuseW.Setcommport(vfddisplay);

	}

	/**
	 * Stored as given. clearText sets this value as startColumn plus an offset, so it is a device
	 * column rather than a column inside the window.
	 */
	@Override
	public void setCursorColumn(int column) throws JposException {
		currentuseW.CursorColumn = column;
	}

	@Override
	public void setCursorRow(int row) throws JposException {
		currentuseW.CursorRow = row;
	}

	/**
	 * Stored in both places so the service field still matches the window's value after a later
	 * setCurrentWindow copy.
	 */
	@Override
	public void setCursorUpdate(boolean update) throws JposException {
		CursorUpdate = update;
		currentuseW.CursorUpdate = update;
	}

	@Override
	public void setDescriptor(int descriptor, int attribute)
			throws JposException {

	}

	/**
	 * Maps 0 to 100 onto four levels: below 25 gives 1, below 50 gives 2, below 75 gives 3 and up
	 * to 100 gives 4, so 60 sends level 3. Negative values also send level 1. Values above 100 are
	 * stored in DeviceBrightness but send nothing.
	 */
	@Override
	public void setDeviceBrightness(int brightness) throws JposException {
		if (Debug){System.out.println("setDeviceBrightness:" + brightness);}
		DeviceBrightness = brightness;
		try {

			// US X n sets one of four brightness levels
			if (DeviceBrightness < 25) {
				byte[] commandByte = new byte[3];
				commandByte[0] = 0x1F;
				commandByte[1] = 0x58;
				commandByte[2] = 0x01;
				vfddisplay.writeBytes(commandByte);
			} else if (DeviceBrightness < 50) {
				byte[] commandByte = new byte[3];
				commandByte[0] = 0x1F;
				commandByte[1] = 0x58;
				commandByte[2] = 0x02;
				vfddisplay.writeBytes(commandByte);
			} else if (DeviceBrightness < 75) {
				byte[] commandByte = new byte[3];
				commandByte[0] = 0x1F;
				commandByte[1] = 0x58;
				commandByte[2] = 0x03;
				vfddisplay.writeBytes(commandByte);
			} else if (DeviceBrightness <= 100) {
				byte[] commandByte = new byte[3];
				commandByte[0] = 0x1F;
				commandByte[1] = 0x58;
				commandByte[2] = 0x04;
				vfddisplay.writeBytes(commandByte);
			}

		} catch (SerialPortException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "The brightness was not sent", e);
		}

	}

	@Override
	public void setInterCharacterWait(int wait) throws JposException {
		// When CapICharWait is false, the call returns without error and changes nothing.
		if (CapICharWait) {
			if (wait < 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "An illegal value was specified.");
			InterCharacterWait = wait;
			currentuseW.InterCharacterWait = InterCharacterWait;
		}
	}

	/**
	 * Window 0 may not use the place format. If a marquee is running, it is stopped, given the new
	 * format and started again, so the change applies at once.
	 */
	@Override
	public void setMarqueeFormat(int format) throws JposException {
		if ((CurrentWindow == 0) & (format == LineDisplayConst.DISP_MF_PLACE))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The Window 0 cannot chage the MarqueeFormat");
		MarqueeFormat = format;

		if (currentuseW.marqueeflag) {
			currentuseW.marqueestop();
			currentuseW.MarqueeFormat = MarqueeFormat;
			currentuseW.marqueestart();
		} else {
			currentuseW.MarqueeFormat = MarqueeFormat;
		}
	}

	/**
	 * Waits from 0 to 99 are raised to 100, so 40 becomes 100, and only negative values are
	 * rejected. A running marquee is not restarted.
	 */
	@Override
	public void setMarqueeRepeatWait(int wait) throws JposException {
		if (wait < 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "An illegal value was specified.");
		if (wait < 100)
			wait = 100;

		MarqueeRepeatWait = wait;
		currentuseW.MarqueeRepeatWait = MarqueeRepeatWait;

	}

	/**
	 * Only NONE is accepted on window 0. UP and DOWN need a window taller than its viewport, and
	 * LEFT and RIGHT need one wider than it. Choosing a scrolling type starts the marquee,
	 * restarting it if it was running, and while marqueeflag is set the text methods throw. INIT
	 * and NONE stop a running marquee without starting one. Other values change nothing.
	 */
	@Override
	public void setMarqueeType(int type) throws JposException {
		switch (type) {
		case LineDisplayConst.DISP_MT_NONE:
			MarqueeType = LineDisplayConst.DISP_MT_NONE;
			currentuseW.MarqueeType = MarqueeType;

			if (currentuseW.marqueeflag) {
				currentuseW.marqueestop();
			}
			break;
		case LineDisplayConst.DISP_MT_UP:
			if ((CurrentWindow == 0))
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The Window 0 cannot chage the MarqueeType");
			if (currentuseW.ViewRow < currentuseW.windowRow) {
				MarqueeType = LineDisplayConst.DISP_MT_UP;
				currentuseW.MarqueeType = MarqueeType;
				if (Debug){System.out.println("marquee up");}
				if (currentuseW.marqueeflag) {
					currentuseW.marqueestop();
					currentuseW.marqueestart();
				} else {
					currentuseW.marqueestart();
				}

			} else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Columns must be greater than the window width");
			break;
		case LineDisplayConst.DISP_MT_DOWN:
			if (CurrentWindow == 0)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The Window 0 cannot chage the MarqueeType");
			if (currentuseW.ViewRow < currentuseW.windowRow) {
				MarqueeType = LineDisplayConst.DISP_MT_DOWN;
				currentuseW.MarqueeType = MarqueeType;
				if (Debug){System.out.println("marquee down");}
				if (currentuseW.marqueeflag) {
					currentuseW.marqueestop();
					currentuseW.marqueestart();
				} else {
					currentuseW.marqueestart();
				}
			} else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Columns must be greater than the window width");
			break;
		case LineDisplayConst.DISP_MT_LEFT:
			if (CurrentWindow == 0)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The Window 0 cannot chage the MarqueeType");
			if (currentuseW.ViewColumn < currentuseW.windowColumn) {
				MarqueeType = LineDisplayConst.DISP_MT_LEFT;
				currentuseW.MarqueeType = MarqueeType;
				if (Debug){System.out.println("marquee left");}
				if (currentuseW.marqueeflag) {
					currentuseW.marqueestop();
					currentuseW.marqueestart();
				} else
					currentuseW.marqueestart();
			} else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Columns must be greater than the window width");
			break;
		case LineDisplayConst.DISP_MT_RIGHT:
			if (CurrentWindow == 0)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The Window 0 cannot chage the MarqueeType");
			if (currentuseW.ViewColumn < currentuseW.windowColumn) {
				MarqueeType = LineDisplayConst.DISP_MT_RIGHT;
				currentuseW.MarqueeType = MarqueeType;
				if (Debug){System.out.println("marquee right");}
				if (currentuseW.marqueeflag) {
					currentuseW.marqueestop();
					currentuseW.marqueestart();
				} else
					currentuseW.marqueestart();
			} else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Columns must be greater than the window width");
			break;
		case LineDisplayConst.DISP_MT_INIT:
			if (CurrentWindow == 0)
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The Window 0 cannot chage the MarqueeType");
			MarqueeType = LineDisplayConst.DISP_MT_INIT;
			currentuseW.MarqueeType = MarqueeType;
			if (currentuseW.marqueeflag) {
				currentuseW.marqueestop();
			}
			break;
		}
	}

	/**
	 * Same rule as setMarqueeRepeatWait: negative values are rejected, and 0 to 99 become 100.
	 */
	@Override
	public void setMarqueeUnitWait(int wait) throws JposException {
		if (wait < 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "An illegal value was specified.");
		if (wait < 100)
			wait = 100;
		MarqueeUnitWait = wait;
		currentuseW.MarqueeUnitWait = MarqueeUnitWait;
	}

}
