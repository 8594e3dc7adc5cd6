/*
 * Claims a JavaPOS line display on a serial port. claim opens the port through LineDisplay, sets
 * the baud rate from the jpos entry, checks the PID reply against two accepted strings, parses a
 * decimal firmware version, resets the display and binds the current window to the port. On the
 * first claim, while PowerState is unknown, it installs a serial event listener that turns RXFLAG
 * and DSR events into power states and status events, and it starts a timer task that polls the
 * system port list. That task takes the service offline and closes the port when the port
 * disappears, then reopens, enables and redraws it when the port returns. claim, the listener
 * thread and the timer thread all read and write the Claimed, DeviceEnabled, PowerState and
 * vfddisplay fields.
 */
package VFD;

import java.util.Timer;
import java.util.TimerTask;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/**
 * Line display service for the pole display on a serial port.
 */
public class HP_POLE_DISPLAY extends DisplayService17{
	
	/**
	 * Only the detect task sets this, when it fires the offline event, and the reconnect branch
	 * requires it. So a reconnect happens only after an unplug that this class itself reported
	 * while power notification was on.
	 */
	private boolean firedeviceDetect = false;
	
	/**
	 * Opens the serial port, checks the device PID and reads the firmware version.
	 */
	public void claim( int timeout ) throws JposException
	{
		// A claim on a service that is already claimed skips opening the port and goes straight to
		// the character set and power setup below.
		if (!this.Claimed) {
			String XMLportName = "portName";
			String portName = (String) jposEntry.getPropertyValue(XMLportName);
		    String XMLbaudRate = "baudRate";
		    String baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);
			if (Debug)
	     		System.out.println("BaudRate:" + baudRate);
			// Device type 1 makes LineDisplay wrap a jssc SerialPort named portName. Each claim of
			// an unclaimed service builds a new wrapper.
			vfddisplay= new LineDisplay(1,portName) ;
		    try {
		    	
		        vfddisplay.openPort();
		        try {
		        	// Integer.valueOf throws NumberFormatException when baudRate is null or not
		        	// decimal, which closes the port and fails with JPOS_E_ILLEGAL. Through
		        	// LineDisplay, setParams also raises RTS and DTR.
		        	vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8,
		        				SerialPort.STOPBITS_1,
		        				SerialPort.PARITY_NONE);
		        } catch (NumberFormatException e2) {
		        	vfddisplay.closePort();
	        		throw new JposException(JposConst.JPOS_E_ILLEGAL,
				                                    portName + " cannot be claimed for serialPort BaudRate error");
		        	
		        }
		        if (Debug)
		     		System.out.println("BaudRate SET");		        
		        // query the device PID
		        byte[] commandByte = new byte[3];
		        commandByte[0] = 0x1D;
		        commandByte[1] = 0x49;
		        commandByte[2] = 0x02;
		        // query the firmware version
		        byte[] commandByte2 = new byte[3];
		        commandByte2[0] = 0x1D;
		        commandByte2[1] = 0x49;
		        commandByte2[2] = 0x04;
		        // Only the PID query goes out here. The firmware query is sent later, and only if
		        // the PID passes.
		        vfddisplay.writeBytes(commandByte);
		        
		        byte[] returnByte =new byte[8] ;
		        
		        try {
		        	// Blocks until eight bytes arrive or three seconds pass. On a timeout the port
		        	// is closed and the claim fails with JPOS_E_TIMEOUT.
		        	returnByte =vfddisplay.readBytes(returnByte.length,3000);
		        
		        }catch (SerialPortTimeoutException e) {
		        	vfddisplay.closePort();
		        	throw new JposException(JposConst.JPOS_E_TIMEOUT,
		                    portName + " cannot be claimed for exclusive access timeout Error code 101");
		        }
		        
		        if (Debug)
		     		System.out.println("return code :"+ new String(returnByte) );
		        // The eight bytes are decoded with the platform default charset and compared
		        // case-insensitively with the two accepted replies. Any extra, missing or
		        // different byte fails the check.
		        String PID = new String(returnByte);
		        if ((!PID.equalsIgnoreCase("PID:3524")) && (!PID.equalsIgnoreCase("PID:4349"))) {
		        	if (Debug)
		     			System.out.println("PID check error :"+ PID );
		        	vfddisplay.closePort();
		        	// The flags are cleared before throwing, so the service stays unclaimed and
		        	// disabled.
		        	Claimed=false;
					DeviceEnabled=false;
					if (Debug){
			        	System.out.println("claim:"+this.Claimed);
			        }
		        	throw new JposException(JposConst.JPOS_E_ILLEGAL,
	        				"The device cannot exclusive access Error code 101");
		        	
		        } else {//success open
		        	try {
		        		vfddisplay.writeBytes(commandByte2);
		        		byte[] returnFirm =new byte[10] ;
		        		// The pause gives the firmware reply time to arrive. The read then takes
		        		// whatever count is buffered at that moment, not a fixed length.
		        		Thread.sleep(100);
		        		returnFirm=vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount() ,1000);
		        		String Firm = new String(returnFirm);
		        		
		        		// A reply that is not a plain decimal number closes the port and fails the
		        		// claim below.
		        		deviceFirmversion =Integer.valueOf(Firm);
		        		
		        		// initialize the display
		                byte[] SuccessOpenMsg = new byte[2];
		                SuccessOpenMsg[0] = 0x1b;
		                SuccessOpenMsg[1] = 0x40;
		                // The reset is sent only after both replies pass. The service is then
		                // claimed but left disabled, so the caller must still enable it.
		                vfddisplay.writeBytes(SuccessOpenMsg);
		        		Claimed=true;
						DeviceEnabled=false;
	                	// The current window is bound to the new port before its text is cleared.
	                	currentuseW.Setcommport(this.vfddisplay);
						currentuseW.clearText();
				        // Setting vfdtype to LD220 is what makes the claimed branch below install
				        // the power listener and the detect timer.
				        vfdtype = LD220;
						CapBrightness = true;
						State = JposConst.JPOS_S_IDLE;
						if (Debug)
				        	System.out.println("claim:"+this.Claimed);
			        	} catch (SerialPortTimeoutException e) {
			        		vfddisplay.closePort();
			        		throw new JposException(JposConst.JPOS_E_TIMEOUT,
					                    portName + " cannot be claimed for exclusive access timeout Error code 102");
						} catch (NumberFormatException e) {
							vfddisplay.closePort();
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									portName + " cannot be claimed for firmware version error");
						} catch (InterruptedException e) {
							// An interrupt during the pause closes the port and fails the claim.
							Thread.currentThread().interrupt();
							vfddisplay.closePort();
							throw new JposException(JposConst.JPOS_E_FAILURE,
									portName + " cannot be claimed, the claim was interrupted", e);
						}
		        	
		        }
				            
		    } catch (SerialPortException ex) {
		    	if (Debug)
					System.out.println(ex);
				Claimed=false;
				// The port is closed and dropped on any serial error so later calls cannot use a
				// half-opened port.
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e) {
				}
				vfddisplay= null;
		        throw new JposException(JposConst.JPOS_E_ILLEGAL,
	                    portName + " cannot be claimed for exclusive access Error code 103");
		    }
		}
		// This runs after a fresh claim and also on a repeat claim, so the character set and the
		// cursor position are reapplied on every claim.
		if (Claimed) {
			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
			// A missing or empty CharacterSetASCIIBehavior property falls back to "998". A
			// non-numeric value makes Integer.valueOf throw NumberFormatException out of claim.
			if ((codepagenum == null) || codepagenum.isEmpty()){
				codepagenum = "998";
			}
			if (Debug)
	     		System.out.println("CharacterSetASCIIBehavior:"+codepagenum);
			this.setCharacterSet(Integer.valueOf(codepagenum));
			currentuseW.CursorColumn = 0;  //可以改最初的位置
			currentuseW.CursorRow = 0;
			// The power state is set up and the listener and detect timer are installed only while
			// PowerState is still unknown, so a repeated claim does not add them again.
			if (PowerState == JposConst.JPOS_PS_UNKNOWN){
				PowerState= JposConst.JPOS_PS_ONLINE;
				if (vfdtype == LD220) {
					// tracks power state changes reported over the serial line
					vfdlistener= new SerialPortEventListener() {
						
						// Runs on the jssc event thread. Events count only while the device is
						// enabled and power notification is on. chstate records whether this event
						// actually changed PowerState, so a repeated event of the same kind fires
						// nothing.
						public void serialEvent(SerialPortEvent serialPortEvent) {
							boolean chstate =false;
							if (DeviceEnabled && PowerNotify == JposConst.JPOS_PN_ENABLED){
								// An RXFLAG event is taken as power off. A DSR event with value 1
								// is taken as power online.
								if (serialPortEvent.isRXFLAG()&& (PowerState != JposConst.JPOS_PS_OFF)){
									chstate =true;
									PowerState = JposConst.JPOS_PS_OFF;
								}
								if ((serialPortEvent.isDSR())&&(serialPortEvent.getEventValue() == 1)&&(PowerState != JposConst.JPOS_PS_ONLINE)){
									chstate =true;
									PowerState = JposConst.JPOS_PS_ONLINE;
								}
								
								if ((chstate) && (PowerState == JposConst.JPOS_PS_ONLINE)) {
						        	StatusUpdateEvent event = new StatusUpdateEvent(HP_POLE_DISPLAY.this,JposConst.JPOS_SUE_POWER_ONLINE);
						        	fireEvent(event);
						        	if (Debug)
			        		     		System.out.println("LineDisplay device power on");
						        	try {
										// After the online event the thread waits half a second,
										// then reapplies the configured character set and redraws
										// the current window. Failures here are only printed, so
										// the listener keeps receiving events.
										Thread.sleep(500);
										
										String XMLCodepageNumber = "CharacterSetASCIIBehavior";
										String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
										if ((codepagenum == null) || codepagenum.isEmpty()){
											codepagenum = "998";
										}
										if (Debug)
								     		System.out.println("CharacterSetASCIIBehavior:"+codepagenum);
										HP_POLE_DISPLAY.this.setCharacterSet(Integer.valueOf(codepagenum));
										
										refreshWindow(CurrentWindow);
									} catch (JposException e) {
										e.printStackTrace();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
						        } else if ((chstate) && (PowerState == JposConst.JPOS_PS_OFF)) {
						        	StatusUpdateEvent event = new StatusUpdateEvent(HP_POLE_DISPLAY.this,JposConst.JPOS_SUE_POWER_OFF);
						        	fireEvent(event);
						        	if (Debug)
			        		     		System.out.println("LineDisplay device power off");
						        }
							}
							if (Debug)
								System.out.println("serialEvent Type:"+serialPortEvent.getEventType()+" value:"+serialPortEvent.getEventValue());
							
							
							
						}
					};
					try {
						if (Debug)
							System.out.println("serialPort mask:"+vfddisplay.getEventsMask());
						// The mask limits jssc to the two event kinds the listener acts on. If it
						// cannot be set, the exception is printed and the claim still succeeds,
						// but without power tracking.
						int mask = SerialPort.MASK_RXFLAG | SerialPort.MASK_DSR;
						vfddisplay.setEventsMask(mask);
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					
					// checks whether the port is still present, first 500 ms after the claim, then
					// 500 ms after each check ends, on a daemon thread that does not keep the
					// program alive
					Timer detect = new Timer(true);
					detect.schedule(new detectTask(this), 500, 500);
				}
			}
			
		}
		

	}
	/**
	 * Polls the system serial port list on the timer thread. Because it is a static nested class,
	 * it reaches the service through outer.
	 */
	static class detectTask extends TimerTask
	{
		final HP_POLE_DISPLAY outer;

		detectTask(HP_POLE_DISPLAY t)
		{
			outer = t;
		}
		public void run() {		
			String XMLportName = "portName";
			String portName = (String) outer.jposEntry.getPropertyValue(XMLportName);
			boolean chstate = true;
			// chstate ends true when portName is not in the list, which includes an empty list
			// where the loop never runs. It ends false when the name is found.
			String[] PortName = SerialPortList.getPortNames();
			for (int i = 0; i < PortName.length; i++) {
				if (portName.equals(PortName[i])) {
					chstate = false;
					break;
				}
				chstate = true;
			}
			// When a claimed port is gone, the service becomes unclaimed, disabled and in error,
			// with PowerState UNKNOWN. That is exactly the state the reconnect branch below waits
			// for.
			if (chstate && outer.Claimed) {// port disconnect
				outer.PowerState = JposConst.JPOS_PS_UNKNOWN;
				outer.Claimed=false;
				outer.DeviceEnabled=false;
				outer.State = JposConst.JPOS_S_ERROR;
				try {
					
					// If removing the listener or closing the port throws, the exception is
					// printed and vfddisplay keeps its old reference.
					outer.vfddisplay.removeEventListener();
					outer.vfddisplay.closePort();
					outer.vfddisplay= null;
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
				if (Debug)
					System.out.println("LineDisplay device unplug");
				// The offline event fires and firedeviceDetect is set only when power notification
				// is on. With it off, no reconnect is ever tried for this unplug.
				if (outer.PowerNotify == JposConst.JPOS_PN_ENABLED) {
						StatusUpdateEvent event = new StatusUpdateEvent(outer,JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
						outer.fireEvent(event);
						outer.firedeviceDetect = true;
						
				}
						
			}
			// Reconnects only when the port is present again after this task itself reported an
			// unplug; the flag is cleared first and set again only when the reopen fails.
			if (!chstate && !outer.Claimed && (outer.PowerState == JposConst.JPOS_PS_UNKNOWN) &&
					outer.PowerNotify == JposConst.JPOS_PN_ENABLED && outer.firedeviceDetect) {
				if (Debug)
					System.out.println("LineDisplay device plug");
				
				String XMLbaudRate = "baudRate";
				String baudRate = (String) outer.jposEntry.getPropertyValue(XMLbaudRate);
				outer.firedeviceDetect = false;
				int mask;
				boolean reopened = false;
				try{
					// A fresh wrapper replaces the closed one, and the listener object created at
					// claim is attached again. The 300 ms pause comes before the port is opened.
					outer.vfddisplay= new LineDisplay(1,portName);
					Thread.sleep(300);	
					outer.vfddisplay.openPort();
					outer.vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8,
								SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
					mask = SerialPort.MASK_RXFLAG | SerialPort.MASK_DSR;
					outer.vfddisplay.setEventsMask(mask);
					outer.vfddisplay.addEventListener(outer.vfdlistener);
					outer.Claimed=true;
					outer.State = JposConst.JPOS_S_IDLE;
					outer.PowerState = JposConst.JPOS_PS_ONLINE;
					
					String XMLCodepageNumber = "CharacterSetASCIIBehavior";
					String codepagenum = (String) outer.jposEntry.getPropertyValue(XMLCodepageNumber);
					if ((codepagenum == null) || codepagenum.isEmpty()){
						codepagenum = "998";
					}
					if (Debug)
			     		System.out.println("CharacterSetASCIIBehavior:"+codepagenum);
					outer.currentuseW.Setcommport(outer.vfddisplay);
					outer.setCharacterSet(Integer.valueOf(codepagenum));
					// The unplug branch cleared DeviceEnabled and this call sets it, so the
					// service comes back enabled whether or not it was enabled before the unplug.
					outer.setDeviceEnabled(true);
					
					reopened = true;
					// the port is back even when a window running a marquee refuses the refresh
					outer.refreshWindow(outer.CurrentWindow);
				} catch (JposException e) {
					e.printStackTrace();
				} catch (SerialPortException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	// The online event is fired only when the port reopened; otherwise it is closed
		    	// again and a later check retries.
		    	if (reopened) {
		    		StatusUpdateEvent event = new StatusUpdateEvent(outer,JposConst.JPOS_SUE_POWER_ONLINE);
		    		outer.fireEvent(event);
		    	} else {
		    		outer.reopenFailed();
		    		outer.firedeviceDetect = true;
		    	}
			}
			// This half-second sleep holds the single timer thread, so no other check can start
			// while it runs.
			try{Thread.sleep(500);} catch(InterruptedException e){e.printStackTrace();}
		}
	}
}
