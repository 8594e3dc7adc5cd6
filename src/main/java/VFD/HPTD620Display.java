/*
 * A JavaPOS LineDisplay service for a display on a serial port. open sets fixed capabilities.
 * claim opens the port from the jposEntry portName and baudRate, accepts the device only if it
 * answers the identity query with the expected text, reads the firmware text, and clears the
 * screen. It then applies the configured character set and, on the first claim, starts a thread
 * that watches the port list to handle unplug and replug. The statistics methods check Claimed,
 * DeviceEnabled and the capability flags in turn. retrieveStatistics also queries the device and
 * writes a UPOSStat XML document back into the caller's array.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class HPTD620Display extends DisplayService18 {

	/**
	 * Holds the firmware text parsed during claim. open resets it to "Unknown", so
	 * retrieveStatistics reports that value until a claim succeeds.
	 */
	String FirmwareRevision;

	@Override
	public void open(String logicalname, EventCallbacks eventCallbacks) throws JposException {
		// super.open runs first, so every value assigned below overrides whatever the base class
		// set.
		super.open(logicalname, eventCallbacks);

		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.8";
		DeviceServiceVersion = 1008000;

		/* Line display capabilities */
		this.CapMapCharacterSet = false;
		this.CapScreenMode = false;
		this.CapBitmap = false;
		this.MapCharacterSet = false;

		/* Statistics capbilities */
		super.CapStatisticsReporting = true;
		super.CapUpdateStatistics = false;

		// Zero sizes go with CapBitmap and CapScreenMode being false.
		this.MaximumX = 0;
		this.MaximumY = 0;
		this.ScreenMode = 0;

		FirmwareRevision = "Unknown";
	}

	/**
	 * Both CharacterSet and CapCharacterSet receive the caller's value. The window itself is
	 * always switched to 997, and only flag0f depends on the argument. Five values set it to true
	 * (720, 862, 1256, 1255, 864) and every other value clears it.
	 */
	@Override
	public void setCharacterSet(int characterSet) throws JposException {
		if (Debug)
			System.out.println("unicode set");
		CharacterSet = characterSet;
		CapCharacterSet = characterSet;
		this.currentuseW.setCharacterSet(997);
		// The non-short-circuit | operator evaluates all five comparisons, which gives the same
		// result as || here because none of them has side effects.
		boolean isLeft = (characterSet == 720) | (characterSet == 862) | (characterSet == 1256) | (characterSet == 1255) | (characterSet == 864);
		if (isLeft) {
			this.currentuseW.setflag0f(true);
			if (Debug)
				System.out.println("0f set true");
		} else {
			this.currentuseW.setflag0f(false);
		}
	}

	/**
	 * claim must doing.
	 * <p>
	 * <ol>
	 * <li>open serial port
	 * <li>check PID
	 * <li>set codepage
	 * <li>set default text
	 * </ol>
	 */
	public void claim(int time) throws JposException {

		// An already claimed service skips the port setup entirely but still reapplies the
		// character set and cursor reset below.
		if (Claimed == false) {
			/* Get the VFD portname */
			final String XMLportName = "portName";
			String portName = (String) jposEntry.getPropertyValue(XMLportName);
			final String XMLbaudRate = "baudRate";
			String baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);
			if (Debug)
				System.out.println("BaudRate:" + baudRate);
			// The new LineDisplay is assigned to the field before opening. This lets the catch
			// blocks and the detect thread reach the same port object.
			vfddisplay = new LineDisplay(1, portName);
			try {
				vfddisplay.openPort();
				try {
					// Only the baud rate comes from configuration; 8 data bits, 1 stop bit and no
					// parity are fixed. A missing or non-numeric baudRate closes the port and
					// fails the claim with JPOS_E_ILLEGAL.
					vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
				} catch (NumberFormatException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							portName + " cannot be claimed for serialPort BaudRate error");
				}
				if (Debug) {
					System.out.println("BaudRate SET");
				}
				/*
				 * send some command to verify communication
				 */
				byte[] commandByte = { 29, 'I', 2 };
				byte[] commandByte2 = { 29, 'I', 65 };

				vfddisplay.writeBytes(commandByte);
				/*
				 * read data & compare data
				 */
				byte[] returnByte = new byte[8];
				try {
					// Exactly 8 bytes are awaited for up to 3000 ms. A shorter reply times out
					// here with code 101, which is distinct from the 102 code in the outer timeout
					// handler.
					returnByte = vfddisplay.readBytes(returnByte.length, 3000);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_TIMEOUT, portName
							+ " cannot be claimed for exclusive access timeout Error code 101");
				}

				if (Debug)
					System.out.println("return code :" + new String(returnByte));

				String PID = new String(returnByte);
				// The 8 bytes, read as text, must equal the expected identity ignoring case. Any
				// other device closes the port and leaves Claimed and DeviceEnabled false.
				if (!PID.equalsIgnoreCase("PID:0956")) {
					if (Debug)
						System.out.println("PID check error :" + PID);
					vfddisplay.closePort();
					Claimed = false;
					DeviceEnabled = false;
					if (Debug)
						System.out.println("claim:" + Claimed);
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device cannot exclusive access Error code 101");
				}
				// read version of firmware
				vfddisplay.writeBytes(commandByte2);
				byte[] returnFirm = new byte[11];
				// The 100 ms pause lets the reply arrive. The read then takes whatever count is
				// buffered at that moment rather than a fixed length, so the 11-byte array
				// allocated above is replaced.
				Thread.sleep(100);
				returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 700);
				String Firm = new String(returnFirm);
				// The first character and the last two characters of the firmware reply are
				// dropped. A reply shorter than 3 bytes closes the port and refuses the claim.
				if (Firm.length() < 3) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							portName + " cannot be claimed for firmware version error");
				}
				// For example, a 6-character reply "ABCDEF" gives the revision "BCD".
				FirmwareRevision = Firm.substring(1, Firm.length() - 2);
				if (Debug)
					System.out.println("Firmware version :" + FirmwareRevision);
				/*
				 * clear the display once the device is opened
				 */
				byte[] SuccessOpenMsg = { 0xc };
				vfddisplay.writeBytes(SuccessOpenMsg);
				// The device ends up claimed but disabled and idle. currentuseW is bound to the
				// port before clearText, so that text operation goes to the newly opened display.
				Claimed = true;
				DeviceEnabled = false;
				currentuseW.Setcommport(vfddisplay);
				currentuseW.clearText();
				vfdtype = TD620;
				this.State = JposConst.JPOS_S_IDLE;
				if (Debug)
					System.out.println("claim:" + Claimed);
			} catch (SerialPortException ex) {
				if (Debug)
					System.out.println(ex);
				Claimed = false;
				// Closing and dropping vfddisplay here means a failed claim leaves no open port
				// behind.
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e) {
				}
				vfddisplay = null;
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						portName + " cannot be claimed for exclusive access Error code 103");
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the port is closed, so callers can still
				// see the interruption.
				Thread.currentThread().interrupt();
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e1) {
				}
				throw new JposException(JposConst.JPOS_E_FAILURE,
						portName + " cannot be claimed, the claim was interrupted", e);
			} catch (SerialPortTimeoutException e) {
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e1) {
				}
				throw new JposException(JposConst.JPOS_E_TIMEOUT,
						portName + " cannot be claimed for exclusive access timeout Error code 102");
			}

		}

		// An empty or missing CharacterSetASCIIBehavior falls back to 998. A non-numeric value
		// makes Integer.valueOf throw NumberFormatException out of claim after the port is already
		// open.
		if (Claimed) {
			/* Character Set */
			final String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
			boolean isNull = (codepagenum == null) || codepagenum.isEmpty();
			if (isNull) {
				codepagenum = "998";
			}
			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
			this.setCharacterSet(Integer.valueOf(codepagenum));

			currentuseW.CursorColumn = 0;
			currentuseW.CursorRow = 0;
			// The PowerState check means the DSR listener and the detect thread start only when
			// PowerState is UNKNOWN. Once set to ONLINE, later claims on this instance skip this
			// block.
			if (PowerState == JposConst.JPOS_PS_UNKNOWN) {
				PowerState = JposConst.JPOS_PS_ONLINE;
				if (vfdtype == TD620) {
					try {
						if (Debug)
							System.out.println("serialPort mask:" + vfddisplay.getEventsMask());
						int mask = SerialPort.MASK_DSR;
						vfddisplay.setEventsMask(mask);
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}

					// The detect thread loops for as long as deviceplugflag stays true, so this
					// flag must be set before the thread starts.
					deviceplugflag = true;
					// polls the port list to detect unplugging and re-plugging of the display
					Thread detectthread = new Thread(new Runnable() {

						// Each pass, about every 500 ms, checks whether portName is in
						// SerialPortList. chstate true means the port is absent. firedeviceDetect
						// remembers that an offline event was sent, and only then is a return of
						// the port treated as a replug.
						public void run() {
							final String XMLportName = "portName";
							String portName = (String) jposEntry.getPropertyValue(XMLportName);
							boolean chstate;
							boolean firedeviceDetect = false;
							chstate = true;
							while (deviceplugflag) {

								String[] PortName = SerialPortList.getPortNames();
								chstate = true;
								for (int i = 0; i < PortName.length; i++) {
									if (portName.equals(PortName[i])) {
										chstate = false;
										break;
									}
									chstate = true;
								}

								// On unplug the service becomes unclaimed, disabled, in the error
								// state, and PowerState UNKNOWN. The port is released and
								// vfddisplay set to null, and errors while closing are ignored.
								if (chstate && Claimed) {

									PowerState = JposConst.JPOS_PS_UNKNOWN;
									Claimed = false;
									DeviceEnabled = false;
									State = JposConst.JPOS_S_ERROR;
									try {
										vfddisplay.removeEventListener();
										vfddisplay.closePort();
										vfddisplay = null;
									} catch (SerialPortException e) {
									}
									if (Debug)
										System.out.println("LineDisplay device unplug");
									// If PowerNotify is not enabled, no event fires and
									// firedeviceDetect stays false, so the replug branch below
									// never runs for this unplug.
									if (PowerNotify == JposConst.JPOS_PN_ENABLED) {
										StatusUpdateEvent event = new StatusUpdateEvent(HPTD620Display.this, JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
										fireEvent(event);
										firedeviceDetect = true;
									}
								}
								// A replug needs four things: the port present again, the service
								// unclaimed, PowerState UNKNOWN, and a previous offline event.
								// This avoids reopening a port the application released itself.
								if (!chstate && !Claimed && PowerState == JposConst.JPOS_PS_UNKNOWN
										&& PowerNotify == JposConst.JPOS_PN_ENABLED && firedeviceDetect) {

									if (Debug)
										System.out.println("LineDisplay device plug");
									final String XMLbaudRate = "baudRate";
									String baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);
									firedeviceDetect = false;
									boolean reopened = false;
									try {
										vfddisplay = new LineDisplay(1, portName);
										// The 300 ms wait before opening gives the re-enumerated
										// port time to become usable. The reopen applies the same
										// serial parameters and DSR mask as the first claim.
										Thread.sleep(300);
										vfddisplay.openPort();
										vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8,
												SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
										int mask = SerialPort.MASK_DSR;
										vfddisplay.setEventsMask(mask);
										vfddisplay.addEventListener(vfdlistener);
										Claimed = true;
										State = JposConst.JPOS_S_IDLE;
										PowerState = JposConst.JPOS_PS_ONLINE;

										/* Character Set */
										final String XMLCodepageNumber = "CharacterSetASCIIBehavior";
										String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
										boolean isNull = (codepagenum == null) || codepagenum.isEmpty();
										if (isNull) {
											codepagenum = "998";
										}
										if (Debug)
											System.out.println("CharacterSetASCIIBehavior:" + codepagenum);

										currentuseW.Setcommport(vfddisplay);
										// Setcommport comes before setCharacterSet and
										// setDeviceEnabled so that those calls operate on the new
										// port.
										setCharacterSet(Integer.valueOf(codepagenum));
										setDeviceEnabled(true);
										reopened = true;
										// the port is back even when a window running a marquee refuses the refresh
										refreshWindow(CurrentWindow);
									} catch (JposException e) {
										e.printStackTrace();
									} catch (SerialPortException e) {
										e.printStackTrace();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									// POWER_ONLINE is sent only when the port reopened. Otherwise
									// the port is closed again and the next pass retries.
									if (reopened) {
										StatusUpdateEvent event = new StatusUpdateEvent(HPTD620Display.this, JposConst.JPOS_SUE_POWER_ONLINE);
										fireEvent(event);
									} else {
										reopenFailed();
										firedeviceDetect = true;
									}
								}
								try {
									// An interrupt here is only printed, so the loop keeps
									// polling; it ends only when deviceplugflag becomes false.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					});
					detectthread.start();
				}
			}
		}
	}

	/**
	 * 
	 * @param statisticName
	 *            The named statistic to reset, or <code>null</code> or empty string for all statistics.
	 * @throws JposException
	 *             while error occurs .
	 */
	@Override
	public void resetStatistics(String statisticName) throws JposException {
		// The checks run in a fixed order: claimed, enabled, CapUpdateStatistics, then
		// CapStatisticsReporting. With CapUpdateStatistics false, as open sets it, a claimed and
		// enabled device still gets an exception, and the method has no other effect.
		if (!this.Claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"An attempt was made to access an exclusive-use device"
							+ " that must be claimed before the method or property set action can be used.");
		} else if (!this.DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot perform this operation while the device is disabled.");
		} else if (!this.CapUpdateStatistics) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics is false.");
		} else if (!this.CapStatisticsReporting) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false.");
		}

	}

	/**
	 * 
	 * @param statisticName
	 *            The named statistic to update, or <code>null</code> or empty string for all statistics.
	 * @throws JposException
	 *             while error occurs .
	 */
	@Override
	public void updateStatistics(String statisticName) throws JposException {
		// updateStatistics performs the same guard checks as resetStatistics, except the
		// CapStatisticsReporting check, and does nothing after them.
		if (!this.Claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"An attempt was made to access an exclusive-use device"
							+ " that must be claimed before the method or property set action can be used.");
		} else if (!this.DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot perform this operation while the device is disabled.");
		} else if (!this.CapUpdateStatistics) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics is false.");
		}
	}

	/**
	 * 
	 * @param statistics
	 *            The array of statistics to be retrieved.
	 * @throws JposException
	 *             while error occurs .
	 */
	@Override
	public void retrieveStatistics(String[] statistics) throws JposException {
		// Serial errors while querying the device are printed and not thrown. The XML is still
		// built, with HoursPoweredCount left at 0 and the serial number at whatever was read.
		if (Debug) {
			System.out.println("retrieveStatistics call");
		}

		if (!this.Claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"An attempt was made to access an exclusive-use device"
							+ " that must be claimed before the method or property set action can be used.");
		} else if (!this.DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Cannot perform this operation while the device is disabled.");
		} else if (!this.CapStatisticsReporting) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false.");
		}

		byte[] commandByte = new byte[] { 29, 'I', (byte) 0xa0, (byte) 0x80, 0, 0, 0 };
		byte[] serialCommandByte = new byte[] { 29, 'I', (byte) 0xa8, (byte) 0x0c };
		long HoursPoweredCount = 0;
		String serial_Num = "";
		try {
			vfddisplay.writeBytes(commandByte);
			byte[] returnByte = new byte[6];
			returnByte = vfddisplay.readBytes(returnByte.length, 1000);

			// Reply bytes 1 to 4 form a big-endian unsigned count. For example, the bytes 0, 0, 1,
			// 2 give 1*256 + 2 = 258. The long multiplier on the top byte keeps values above
			// 0x7FFFFFFF from turning negative.
			HoursPoweredCount = (returnByte[1] & 0xFF) * 0x1000000L + (returnByte[2] & 0xFF) * 0x010000
					+ (returnByte[3] & 0xFF) * 0x0100 + (returnByte[4] & 0xFF);
		} catch (SerialPortException e) {
			e.printStackTrace();
		} catch (SerialPortTimeoutException e) {
			e.printStackTrace();
		}

		try {
			vfddisplay.writeBytes(serialCommandByte);
			byte[] returnByte = new byte[18];
			Thread.sleep(50);
			int startindex = 0;
			if (Debug)
				System.out.println("first count" + vfddisplay.getInputBufferBytesCount());
			// Buffered bytes are drained in chunks into returnByte until the input buffer reports
			// zero. The 50 ms sleep above gives the first bytes time to arrive.
			while (vfddisplay.getInputBufferBytesCount() > 0) {
				byte[] temp = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 100);
				System.arraycopy(temp, 0, returnByte, startindex, temp.length);
				startindex += temp.length;
				if (Debug)
					System.out.println("read count" + vfddisplay.getInputBufferBytesCount());
			}
			// Index 0 is skipped, and the text stops at the first zero byte. The unread tail of
			// the zero-filled buffer therefore also ends the serial number, and an empty result
			// becomes "Unknown".
			for (int i = 1; i < returnByte.length; i++) {
				if (returnByte[i] == 0) {
					break;
				}
				serial_Num += new String(new byte[] { returnByte[i] });
			}
			if (serial_Num.isEmpty()) {
				serial_Num = "Unknown";
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		} catch (SerialPortTimeoutException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only statistics[0] is examined, and it is replaced with the XML result. An empty string
		// requests all statistics, and a null element would throw NullPointerException.
		if (statistics[0].isEmpty()) {
			statistics[0] = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><UPOSStat version=\"1.8\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/UPOSStat.xsd\"><Event><Parameter><Name>HoursPoweredCount</Name><Value>")
					.append(String.valueOf(HoursPoweredCount)).append("</Value>")
					.append("</Parameter>")
					.append("</Event>")
					.append("<Equipment>")
					.append("<UnifiedPOSVersion>1.8</UnifiedPOSVersion>")
					.append("<DeviceCategory UPOS=\"LineDisplay\"/>")
					.append("<ManufacturerName>HP Inc.</ManufacturerName>")
					.append("<ModelName>HPTD620Display</ModelName>")
					.append("<SerialNumber>").append(serial_Num).append("</SerialNumber>")
					.append("<FirmwareRevision>").append(FirmwareRevision).append("</FirmwareRevision>")
					.append("</Equipment>")
					.append("</UPOSStat>").toString();
		} else if (statistics[0].equalsIgnoreCase("U_")) {
			// "U_" matches case-insensitively and yields the same document as the empty request.
			statistics[0] = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><UPOSStat version=\"1.8\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/UPOSStat.xsd\"><Event><Parameter><Name>HoursPoweredCount</Name><Value>")
					.append(String.valueOf(HoursPoweredCount)).append("</Value>")
					.append("</Parameter>")
					.append("</Event>")
					.append("<Equipment>")
					.append("<UnifiedPOSVersion>1.8</UnifiedPOSVersion>")
					.append("<DeviceCategory UPOS=\"LineDisplay\"/>")
					.append("<ManufacturerName>HP Inc.</ManufacturerName>")
					.append("<ModelName>HPTD620Display</ModelName>")
					.append("<SerialNumber>").append(serial_Num).append("</SerialNumber>")
					.append("<FirmwareRevision>").append(FirmwareRevision).append("</FirmwareRevision>")
					.append("</Equipment>")
					.append("</UPOSStat>").toString();
		} else if (statistics[0].equalsIgnoreCase("M_")) {
			// "M_" keeps only the Equipment section and leaves Event empty, so HoursPoweredCount
			// is not reported.
			statistics[0] = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><UPOSStat version=\"1.8\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/UPOSStat.xsd\"><Event></Event>")
					.append("<Equipment>")
					.append("<UnifiedPOSVersion>1.8</UnifiedPOSVersion>")
					.append("<DeviceCategory UPOS=\"LineDisplay\"/>")
					.append("<ManufacturerName>HP Inc.</ManufacturerName>")
					.append("<ModelName>HPTD620Display</ModelName>")
					.append("<SerialNumber>").append(serial_Num).append("</SerialNumber>")
					.append("<FirmwareRevision>").append(FirmwareRevision).append("</FirmwareRevision>")
					.append("</Equipment>")
					.append("</UPOSStat>").toString();
		} else {
			// Any other name, including a specific statistic name, is rejected with JPOS_E_ILLEGAL
			// after the device has already been queried.
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The statistic '" + statistics[0] + "' does not exist.");
		}

	}

}
