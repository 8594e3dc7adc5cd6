/*
 * Provides the open and claim steps of a JavaPOS line display service for a serial pole display.
 * open fixes the service version and turns off character set mapping, screen mode and bitmap
 * support. claim opens the configured port and requires an 8-byte identity reply equal to
 * "PID:3239". It then parses a firmware version, scaling six-character replies by ten, initialises
 * the display and binds the port to the current window. The first claim while power state is
 * unknown also starts a thread that polls the port list. That thread marks the device offline on
 * unplug and reopens and re-enables it on replug, firing status events when power notification is
 * enabled.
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

public class HPLCM960PoleDisplay extends DisplayService17 implements JposConst {

	/**
	 * Reports version 1007000 with its description and sets zero maximum X and Y with screen mode
	 * 0.
	 */
	public void open(String logicalname,EventCallbacks ec) throws JposException {
		// The base open runs first, so the assignments below replace any values it set.
		super.open(logicalname, ec);
		 DeviceServiceDescription="JavaPOS LineDisplayService version 1.7";
		 DeviceServiceVersion =1007000;
		super.CapMapCharacterSet=false;
		super.CapScreenMode=false;
		super.CapBitmap =false;
		super.MapCharacterSet=false;
		super.MaximumX =0;
		super.MaximumY =0;
		super.ScreenMode =0;
	}


	/**
	 * The waits are fixed and do not depend on timeout: up to 3000 ms for the identity reply and
	 * 2000 ms for the firmware reply. Each failure before Claimed is set throws a JposException
	 * after closing the port.
	 */
	public void claim(int timeout) throws JposException {
		if (!Claimed) {
			String portName;
			String XMLportName = "portName";
			portName = (String) jposEntry.getPropertyValue(XMLportName);
			String baudRate;
			String XMLbaudRate = "baudRate";
			// A null or non-numeric baud rate surfaces at setParams and ends the claim with
			// JPOS_E_ILLEGAL after closing the port.
			baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);

			if (Debug)
				System.out.println("BaudRate:" + baudRate);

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

				// Two fixed three-byte queries: the reply to the first is checked as the identity,
				// and the reply to the second is parsed as the firmware version.
				byte[] commandByte = new byte[3];
				byte[] commandByte2 = new byte[3];
				commandByte[0] = 0x1d;
				commandByte[1] = 0x49;
				commandByte[2] = 0x02;

				commandByte2[0] = 0x1d;
				commandByte2[1] = 0x49;
				commandByte2[2] = 0x04;

				// メカ情報の取得
				vfddisplay.writeBytes(commandByte);
				byte[] returnByte = new byte[8];
				try {
					// Requires exactly 8 bytes within 3000 ms, matching the length of "PID:3239".
					// Otherwise the claim fails with a timeout, error code 101.
					returnByte = vfddisplay.readBytes(returnByte.length, 3000);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();
					throw new JposException(JPOS_E_TIMEOUT, portName
							+ " cannot be claimed for exclusive access timeout Error code 101");
				}
				if (Debug)
					System.out.println("return code :" + new String(returnByte));
				// The reply is decoded with the platform default charset and compared ignoring
				// case. A different device closes the port and keeps Claimed false.
				String PID = new String(returnByte);
				if (PID.equalsIgnoreCase("PID:3239") == false) {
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

						// The 100 ms pause lets the reply land in the input buffer, because the
						// read below requests only the byte count present at that moment.
						Thread.sleep(100);

						returnFirm = vfddisplay.readBytes(
								vfddisplay.getInputBufferBytesCount(), 2000);
						String Firm = new String(returnFirm);
						// A reply that is not purely decimal digits throws NumberFormatException
						// and fails the claim with the port closed.
						deviceFirmversion = Integer.valueOf(Firm);
						// Six-character replies are scaled by ten, so "123456" becomes 1234560.
						// Replies of any other length keep the parsed value.
						if (Firm.length() == 6) {
							deviceFirmversion = deviceFirmversion * 10;
						}

						byte[] SuccessOpenMsg = new byte[2];
						SuccessOpenMsg[0] = 0x1b;
						SuccessOpenMsg[1] = '@';
						// A SerialPortException from this write leaves Claimed false and is
						// reported by the outer handler as error code 103.
						vfddisplay.writeBytes(SuccessOpenMsg);

						Claimed = true;
						DeviceEnabled = false;
						// The port is handed to the window before clearText so the clear reaches
						// this display. The device stays disabled after claiming.
						currentuseW.Setcommport(vfddisplay);
						currentuseW.clearText();
						vfdtype = LM900;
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
						// The interrupt flag is restored so code above this call still sees the
						// interruption.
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

		// Also runs on a repeat claim of an already claimed device. A missing or empty
		// CharacterSetASCIIBehavior falls back to 998.
		if (Claimed == true) {
			String codepagenum;
			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			codepagenum = (String) jposEntry
					.getPropertyValue(XMLCodepageNumber);
			if (codepagenum == null || codepagenum.isEmpty())
				codepagenum = "998";
			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:"
						+ codepagenum);
			setCharacterSet(Integer.valueOf(codepagenum));
			currentuseW.CursorColumn = 0;
			currentuseW.CursorRow = 0;
			
			// Setting ONLINE before starting the thread keeps a repeat claim while online from
			// starting another one.
			if (this.PowerState == JPOS_PS_UNKNOWN) {
				this.PowerState = JPOS_PS_ONLINE;
				// 電源断観測の開始
				if (vfdtype == LD960 || vfdtype == LM900 || vfdtype == LM940) {
					try {
						if (Debug) {
							System.out.println("serialPort mask:"
									+ vfddisplay.getEventsMask());
						}

						// DSR changes are routed to vfdlistener. A failure is only printed and
						// does not stop the claim.
						vfddisplay.setEventsMask(SerialPort.MASK_DSR);
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					// The loop below runs only while this flag stays true.
					deviceplugflag = true;

					Thread detectthread = new Thread(new Runnable() {

						public void run() {
							String portName;
							String XMLportName = "portName";
							portName = (String) jposEntry
									.getPropertyValue(XMLportName);
							boolean firedeviceDetect = false;
							boolean chstate = true;
							// Each pass checks whether the configured name appears in the current
							// port list and then sleeps 500 ms. An empty list counts as unplugged.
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

								// Runs once per unplug because it clears Claimed. firedeviceDetect
								// is set only when power notification is enabled, which is the
								// only way the replug branch can run later.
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
										System.out
												.println("LineDisplay device unplug");
									if (PowerNotify == JPOS_PN_ENABLED) {
										StatusUpdateEvent event = new StatusUpdateEvent(
												HPLCM960PoleDisplay.this, JPOS_SUE_POWER_OFF_OFFLINE);
										fireEvent(event);
										firedeviceDetect = true;
									}
								}
								// Example: after an OFF_OFFLINE event, the first pass that sees
								// the port listed again, with Claimed false and power unknown,
								// reopens it.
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
										// Waits 300 ms before opening the newly listed port.
										Thread.sleep(300);
										vfddisplay.openPort();

										vfddisplay.setParams(Integer.valueOf(baudRate),
												SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
												SerialPort.PARITY_NONE);
										vfddisplay.setEventsMask(SerialPort.MASK_DSR);
										vfddisplay.addEventListener(vfdlistener);
										// Claimed, State and PowerState are restored before
										// setCharacterSet and setDeviceEnabled run on the new
										// port.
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
												HPLCM960PoleDisplay.this, JPOS_SUE_POWER_ONLINE);
										fireEvent(event);
									} else {
										// Restoring firedeviceDetect makes the next pass retry
										// while the port remains listed.
										reopenFailed();
										firedeviceDetect = true;
									}
								}
								try {
									// An interrupted sleep is only printed, so the polling goes
									// on.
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
