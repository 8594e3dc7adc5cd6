/*
 * Claims a serial pole display for the JavaPOS service. It reads the port name and baud rate from
 * the configuration entry and opens the port, then checks that an 8-byte identity reply equals
 * "PID:3139". It then reads a numeric firmware version, sends a two-byte initialise sequence and
 * hands the open port to the current window. Every claim, including a repeat one, then reapplies
 * the configured character set and homes the cursor. The first claim while power state is unknown
 * also starts a thread that polls the port list to report unplug and replug. That thread shares
 * Claimed, State, PowerState and the port field with the rest of the service.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class HPLCM200PoleDisplay extends DisplayService17 implements JposConst {

	/**
	 * The waits are fixed and do not depend on timeout: up to 3000 ms for the identity reply and
	 * 1000 ms for the firmware reply. Each failure before Claimed is set throws a JposException
	 * after closing the port.
	 */
	public void claim(int timeout) throws JposException {
		if (!Claimed) {
			String portName;
			String XMLportName = "portName";
			// Both values arrive as strings. The baud rate is parsed only at setParams, so a null
			// or non-numeric value closes the port and throws JPOS_E_ILLEGAL.
			portName = (String) jposEntry.getPropertyValue(XMLportName);
			String baudRate;
			String XMLbaudRate = "baudRate";
			baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);

			if (Debug)
				System.out.println("BaudRate:" + baudRate);

			// A new LineDisplay is made on each claim attempt. Every failure path below closes the
			// port.
			vfddisplay = new LineDisplay(1, portName);

			try {
				vfddisplay.openPort();
				try {
					vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8,
							SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				} catch (NumberFormatException nfe) {
					vfddisplay.closePort();
					throw new JposException(JPOS_E_ILLEGAL, portName
							+ " cannot be claimed for serialPort BaudRate error");
				}
				if (Debug) {
					System.out.println("BaudRate SET");
				}

				// Two fixed three-byte queries: the reply to the first is checked as the device
				// identity, and the reply to the second is parsed as the firmware version.
				byte[] commandByte = { 0x1d, 0x49, 0x02 };
				byte[] commandByte2 = { 0x1d, 0x49, 0x04 };

				// メカ情報の取得
				vfddisplay.writeBytes(commandByte);
				byte[] returnByte = new byte[8];
				try {
					// Blocks until exactly 8 bytes arrive, the length of "PID:3139". A shorter
					// reply within 3000 ms ends as a timeout reported as error code 101.
					returnByte = vfddisplay.readBytes(returnByte.length, 3000);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();
					throw new JposException(JPOS_E_TIMEOUT, portName
							+ " cannot be claimed for exclusive access timeout Error code 101");
				}
				if (Debug)
					System.out.println("return code :" + new String(returnByte));
				// The bytes are decoded with the platform default charset and compared ignoring
				// case, so "pid:3139" also passes. Any other reply leaves the device unclaimed
				// with the port closed.
				String PID = new String(returnByte);
				if (PID.equalsIgnoreCase("PID:3139") == false) {
					if (Debug)
						System.out.println("PID check error :" + PID);
					vfddisplay.closePort();
					Claimed = false;
					DeviceEnabled = false;
					if (Debug)
						System.out.println("claim:" + Claimed);
					throw new JposException(JPOS_E_ILLEGAL,
							"The device cannot exclusive access Error code 101");
				} else {
					try {
						vfddisplay.writeBytes(commandByte2);
						byte[] returnFirm = new byte[10];

						// The 100 ms pause lets the reply reach the input buffer, so the read asks
						// for exactly the bytes already counted there and then waits up to 1000
						// ms.
						Thread.sleep(100);

						returnFirm = vfddisplay.readBytes(
								vfddisplay.getInputBufferBytesCount(), 1000);
						String Firm = new String(returnFirm);
						// The whole reply must parse as a decimal integer. Any stray byte throws
						// NumberFormatException, which closes the port.
						deviceFirmversion = Integer.valueOf(Firm);
						byte[] SuccessOpenMsg = new byte[2];
						SuccessOpenMsg[0] = 0x1b;
						SuccessOpenMsg[1] = '@';
						// A SerialPortException from this write skips setting Claimed and is
						// reported by the outer handler as error code 103.
						vfddisplay.writeBytes(SuccessOpenMsg);

						Claimed = true;
						// Claiming leaves the device disabled. The window gets the port before
						// clearText, so the clear goes to this device.
						DeviceEnabled = false;
						currentuseW.Setcommport(vfddisplay);
						currentuseW.clearText();
						vfdtype = LM200;
						State = JPOS_S_IDLE;
						if (Debug) {
							System.out.println("claim:" + Claimed);
						}
					} catch (SerialPortTimeoutException e) {
						vfddisplay.closePort();
						throw new JposException(JPOS_E_TIMEOUT, portName
								+ " cannot be claimed for exclusive access timeout Error code 102");
					} catch (NumberFormatException e) {
						vfddisplay.closePort();
						throw new JposException(JPOS_E_ILLEGAL, portName
								+ " cannot be claimed for firmware version error");
					} catch (InterruptedException e) {
						// The interrupt flag is restored before closing so callers can still
						// observe the interruption.
						Thread.currentThread().interrupt();
						vfddisplay.closePort();
						throw new JposException(JPOS_E_FAILURE, portName
								+ " cannot be claimed, the claim was interrupted", e);
					}
				}
			} catch (SerialPortException ex) {
				if (Debug) {
					System.out.println(ex);
				}
				Claimed = false;
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e) {
				}
				vfddisplay = null;
				throw new JposException(JPOS_E_ILLEGAL, portName
						+ " cannot be claimed for exclusive access Error code 103");
			}
		}

		// Also runs when claim is called on a device that is already claimed. A missing or empty
		// CharacterSetASCIIBehavior falls back to 998.
		if (Claimed == true) {
			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			String codepagenum = (String) jposEntry
					.getPropertyValue(XMLCodepageNumber);
			if (codepagenum == null || codepagenum.isEmpty())
				codepagenum = "998";
			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:"
						+ codepagenum);
			setCharacterSet(Integer.valueOf(codepagenum));
			currentuseW.CursorColumn = 0;
			currentuseW.CursorRow = 0;

			// Power state goes ONLINE before the thread starts, so a repeat claim while online
			// does not start a second thread.
			if (this.PowerState == JPOS_PS_UNKNOWN) {
				this.PowerState = JPOS_PS_ONLINE;
				// 電源断観測の開始
				if (vfdtype == LD220 || vfdtype == LM200) {
					deviceplugflag = true;
					try {
						if (Debug) {
							System.out.println("serialPort mask:"
									+ vfddisplay.getEventsMask());
						}

						// DSR changes are routed to vfdlistener. A failure here is only printed,
						// and the claim still succeeds.
						vfddisplay.setEventsMask(SerialPort.MASK_DSR);
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					Thread detectthread = new Thread(new Runnable() {

						public void run() {
							String portName;
							String XMLportName = "portName";
							portName = (String) jposEntry
									.getPropertyValue(XMLportName);
							boolean firedeviceDetect = false;
							boolean chstate = true;

							// Each pass scans the current port list and then sleeps 500 ms. The
							// loop runs until deviceplugflag is cleared.
							while (deviceplugflag) {
								String[] PortName = SerialPortList.getPortNames();
								chstate = true;
								// chstate ends false only if the port name is found, so an empty
								// port list counts as unplugged.
								for (int i = 0; i < PortName.length; i++) {
									if (portName.equals(PortName[i])) {
										chstate = false;
										break;
									}
									chstate = true;

								}

								// Acts only while claimed, so it runs once per unplug.
								// firedeviceDetect is set only when power notification is enabled,
								// so with notification off the display is never reopened here.
								if (chstate == true && Claimed == true) {
									PowerState = JPOS_PS_UNKNOWN;
									Claimed = false;
									DeviceEnabled = false;
									State = JPOS_S_ERROR;
									try {
										vfddisplay.removeEventListener();
										vfddisplay.closePort();
										vfddisplay = null;
									} catch (SerialPortException e) {
									}
									if (Debug)
										System.out.println("LineDisplay device unplug");
									if (PowerNotify == JPOS_PN_ENABLED) {
										StatusUpdateEvent event = new StatusUpdateEvent(
												HPLCM200PoleDisplay.this, JPOS_SUE_POWER_OFF_OFFLINE);
										fireEvent(event);
										firedeviceDetect = true;
									}
								}
								// Example: an unplug with notification on fires OFF_OFFLINE and
								// sets firedeviceDetect. The first later pass that finds the port
								// listed again enters this branch.
								if (chstate == false
										&& Claimed == false
										&& PowerState == JPOS_PS_UNKNOWN
										&& PowerNotify == JPOS_PN_ENABLED
										&& firedeviceDetect == true) {

									if (Debug)
										System.out.println("LineDisplay device plug");

									String baudRate;
									String XMLbaudRate = "baudRate";
									baudRate = (String) jposEntry
											.getPropertyValue(XMLbaudRate);

									firedeviceDetect = false;
									boolean reopened = false;

									try {

										vfddisplay = new LineDisplay(1, portName);
										// Waits 1000 ms before opening the newly listed port.
										Thread.sleep(1000);
										vfddisplay.openPort();
										vfddisplay.setParams(Integer.valueOf(baudRate),
												SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
												SerialPort.PARITY_NONE);
										vfddisplay.setEventsMask(SerialPort.MASK_DSR);
										vfddisplay.addEventListener(vfdlistener);
										// Claimed, State and PowerState are restored before the
										// character set and enable calls run against the new port.
										Claimed = true;
										State = JPOS_S_IDLE;
										PowerState = JPOS_PS_ONLINE;
										String codepagenum;
										String XMLCodepageNumber = "CharacterSetASCIIBehavior";
										codepagenum = (String) jposEntry
												.getPropertyValue(XMLCodepageNumber);
										if (codepagenum == null || codepagenum.isEmpty())
											codepagenum = "998";
										if (Debug) {
											System.out
													.println("CharacterSetASCIIBehavior:"
															+ codepagenum);
										}
										currentuseW.Setcommport(vfddisplay);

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
									// The ONLINE event is fired only when the port reopened.
									// Otherwise the port is closed again and the next pass retries.
									if (reopened) {
										StatusUpdateEvent event = new StatusUpdateEvent(
												HPLCM200PoleDisplay.this, JPOS_SUE_POWER_ONLINE);
										fireEvent(event);
									} else {
										// firedeviceDetect is set back so a later pass retries
										// while the port stays listed.
										reopenFailed();
										firedeviceDetect = true;
									}
								}
								try {
									// An interrupted sleep is only printed and does not end the
									// loop.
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
}
