/*
 * Claims a serial line display and then watches for it being unplugged and plugged back in. It
 * reads the port name and baud rate from the JavaPOS entry and opens the port at 8 data bits, 1
 * stop bit and no parity. It then checks that the device answers a product-id query with
 * "PID:5039" and reads a numeric firmware version. After that it resets the display and marks the
 * service claimed and idle; failures along the way close the port and throw a JposException. On
 * the first claim, while the power state is unknown, it listens for DSR changes and starts a
 * background thread. That thread polls the system port list every 500 ms and changes Claimed,
 * PowerState and vfddisplay, which other threads also use.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class HPLM940Display extends DisplayService17 {
	/**
	 * function     claim
	 *  
	 * Claims exclusive-use of the DisplayF. Calling this method, 
	 * you can get access the DisplayF.
	 * 
	 * @param  timeout   Not used.
	 * @return           none
	 * @exception        jpos.JposException.
	 * @see              jpos.JposException, jpos.JposConst 
	 * 
	 */
	public void claim(int timeout) throws JposException {
		// Only an unclaimed service opens the port; a repeated claim goes straight to the
		// character set and cursor reset below.
		if(!Claimed) {
			String XMLportName = "portName";
			String portName = (String)jposEntry.getPropertyValue(XMLportName);
			String XMLbaudRate = "baudRate";
			String baudRate = (String)jposEntry.getPropertyValue(XMLbaudRate);
			if(Debug)System.out.println("BaudRate:" + baudRate);
			vfddisplay = new LineDisplay(1,portName);
			try{
				vfddisplay.openPort();
				try{
					// A missing or non-numeric baudRate makes Integer.valueOf throw
					// NumberFormatException, which is reported as JPOS_E_ILLEGAL after the port is
					// closed.
					vfddisplay.setParams(Integer.valueOf(baudRate),SerialPort.DATABITS_8,
					        SerialPort.STOPBITS_1,
					        SerialPort.PARITY_NONE);
				}catch(NumberFormatException e){
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,portName+ " cannot be claimed for serialPort BaudRate error");
				}
				if(Debug)System.out.println("BaudRate SET");	
				
				// GS I 2 requests the product id, GS I 4 the firmware version
				byte[] commandByte=new byte[3];
				byte[] commandByte2=new byte[3];
				commandByte[0] = 0x1D;
				commandByte[1] = 'I';
				commandByte[2] = 0x02;
				commandByte2[0] = 0x1D;
				commandByte2[1] = 'I';
				commandByte2[2] = 0x04;							
				vfddisplay.writeBytes(commandByte);
				byte[] returnByte=new byte[8];
				try
				{
					// Exactly 8 bytes must arrive within 1000 ms; a shorter reply times out and
					// fails with error code 101.
					returnByte=vfddisplay.readBytes(returnByte.length,1000);
				}
				catch(SerialPortTimeoutException e)
				{
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_TIMEOUT,portName+ " cannot be claimed for exclusive access timeout Error code 101");
				}
				if(Debug)System.out.println("return code :"+new String(returnByte));
				String PID=new String(returnByte);
				// The comparison ignores letter case; any other reply closes the port, clears both
				// flags and fails the claim.
				if(!PID.equalsIgnoreCase("PID:5039"))
				{
					if(Debug)System.out.println("PID check error :"+PID);
					vfddisplay.closePort();				
					Claimed = false;
					DeviceEnabled = false;
					if(Debug)System.out.println("claim:"+Claimed);
					throw new JposException(JposConst.JPOS_E_ILLEGAL,"The device cannot exclusive access Error code 101");
				}
				try
				{
					vfddisplay.writeBytes(commandByte2);
					byte[] returnFirm=new byte[10];
					// The next read takes however many bytes are already buffered rather than a
					// fixed count, so this pause gives the firmware reply time to arrive.
					Thread.sleep(100);
					returnFirm=vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 3000);
					String Firm=new String(returnFirm);							
					// The reply must be all digits; other text closes the port and fails the claim.
					deviceFirmversion = Integer.valueOf(Firm);		
					
					// ESC @
					byte[] SuccessOpenMsg = new byte[2];
					SuccessOpenMsg[0] = 0x1b;
					SuccessOpenMsg[1] = '@';
					// The reset is sent only after both the product id and the firmware version
					// have passed.
					vfddisplay.writeBytes(SuccessOpenMsg);
					Claimed = true;	
					// A claim leaves the device disabled; enabling it is a separate step.
					DeviceEnabled = false;
					
					// The current window is given the open port and its text is cleared.
					currentuseW.Setcommport(vfddisplay);
					currentuseW.clearText();
					// Because vfdtype becomes LM940 here, the power-notify branch below is taken
					// after a fresh claim from this method.
					vfdtype=LM940;
					State = JposConst.JPOS_S_IDLE;
					if(Debug)System.out.println("claim:"+Claimed);
				}
				catch(SerialPortTimeoutException e)
				{
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_TIMEOUT,portName+ " cannot be claimed for exclusive access timeout Error code 102");
				}
				catch(NumberFormatException e)
				{
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,portName+ " cannot be claimed for firmware version error");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_FAILURE,portName+ " cannot be claimed, the claim was interrupted",e);
				}
			} 
			catch (SerialPortException ex) {
				if(Debug)System.out.println(ex);
				Claimed = false;
				try{
					vfddisplay.closePort();
				}catch(SerialPortException e){
				}
				vfddisplay = null;
				throw new JposException(JposConst.JPOS_E_ILLEGAL,portName+ " cannot be claimed for exclusive access Error code 103");
			}
		}
		// Runs both for a claim that just succeeded and for a repeated one.
		if(Claimed)
		{
			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			String codepagenum = (String)jposEntry.getPropertyValue(XMLCodepageNumber);
			// A missing or empty CharacterSetASCIIBehavior falls back to 998; other non-numeric
			// text makes Integer.valueOf throw NumberFormatException out of claim.
			if(codepagenum==null || codepagenum.isEmpty())
			{
				codepagenum="998";
			}
			if(Debug)System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
			
			setCharacterSet(Integer.valueOf(codepagenum));
			currentuseW.CursorColumn=0;
			currentuseW.CursorRow=0;
			// PowerState is set to online before monitoring starts, so a repeated claim with a
			// known power state starts no second thread.
			if(PowerState==JposConst.JPOS_PS_UNKNOWN)
			{
				PowerState=JposConst.JPOS_PS_ONLINE;
				if (vfdtype==LD960 || vfdtype==LM900 || vfdtype==LM940) {//power notify for LD960, LM900 and LM940
					try{
						if(Debug)System.out.println("serialPort mask:"+vfddisplay.getEventsMask());
						int mask = SerialPort.MASK_DSR;
						// Only DSR changes are reported to vfdlistener; if this setup fails, the
						// error is printed and the monitor thread still starts.
						vfddisplay.setEventsMask(mask);
						vfddisplay.addEventListener(vfdlistener);
						}
					catch (SerialPortException e) {
							e.printStackTrace();
						}
					// The loop below keeps running while deviceplugflag stays true.
					deviceplugflag = true;
					Thread detectthread = new Thread(new Runnable(){
						public void run() {
							String XMLportName = "portName";
							String portName = (String)jposEntry.getPropertyValue(XMLportName);
							boolean firedeviceDetect=false;
							boolean chstate = true;
								while(deviceplugflag){
									String[] PortName =  SerialPortList.getPortNames();
									chstate = true;
									// chstate ends true only when no listed name equals the
									// configured port. For example, with the list {"COM1","COM3"}
									// and portName "COM3", the break leaves chstate false.
									for(int i =0 ; i<PortName.length ;i++)
									{
										if(portName.equals(PortName[i]))
										{
											chstate = false;
											break;
										}
										chstate = true;
									}
									// If the port is gone while claimed, the service is marked
									// unknown and in error, and the port is dropped. The offline
									// event fires only when PowerNotify is enabled, and
									// firedeviceDetect records that it fired.
									if(chstate && Claimed)
									{
										PowerState=JposConst.JPOS_PS_UNKNOWN;				 
										Claimed = false;
										DeviceEnabled = false;
										State=JposConst.JPOS_S_ERROR;
										try{
											vfddisplay.removeEventListener();
											vfddisplay.closePort();
											vfddisplay = null;
										}catch(SerialPortException e ){							
										}
										if(Debug)System.out.println("LineDisplay device unplug");
										if(PowerNotify==JposConst.JPOS_PN_ENABLED)
										{		    	
											StatusUpdateEvent event=new StatusUpdateEvent(HPLM940Display.this,JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
											fireEvent(event);
											firedeviceDetect = true;
										}
									}
									// A returning port is reopened only when it is unclaimed, its
									// power state is unknown, and an offline event was sent
									// earlier.
									if(!chstate && !Claimed && PowerState==JposConst.JPOS_PS_UNKNOWN)
									{
										if(PowerNotify==JposConst.JPOS_PN_ENABLED && firedeviceDetect)
										{
											if(Debug)System.out.println("LineDisplay device plug");
											String XMLbaudRate = "baudRate";
											String baudRate = (String)jposEntry.getPropertyValue(XMLbaudRate);
											firedeviceDetect=false;
											boolean reopened = false;
											try {
												vfddisplay = new LineDisplay(1,portName);
												// Waits 300 ms after the port reappears before
												// opening it.
												Thread.sleep(300);
												vfddisplay.openPort();
												vfddisplay.setParams(Integer.valueOf(baudRate),SerialPort.DATABITS_8,
												        SerialPort.STOPBITS_1,
												        SerialPort.PARITY_NONE);
												int mask = SerialPort.MASK_DSR;
												vfddisplay.setEventsMask(mask);
												vfddisplay.addEventListener(vfdlistener);
												Claimed = true;	
												State=JposConst.JPOS_S_IDLE;
											PowerState=JposConst.JPOS_PS_ONLINE;
											String XMLCodepageNumber = "CharacterSetASCIIBehavior";
											String codepagenum = (String)jposEntry.getPropertyValue(XMLCodepageNumber);
											if(codepagenum==null || codepagenum.isEmpty())
											{
												codepagenum="998";
											}
											if(Debug)System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
											currentuseW.Setcommport(vfddisplay);
											setCharacterSet(Integer.valueOf(codepagenum));
											// The reopened device is enabled at once, unlike after
											// a normal claim.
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
											// The online event is sent only when the port reopened;
											// otherwise it is closed again and the next pass retries.
											if(reopened)
											{
												StatusUpdateEvent event=new StatusUpdateEvent(HPLM940Display.this,JposConst.JPOS_SUE_POWER_ONLINE);
												fireEvent(event);
											}
											else
											{
												// On failure the flag is set again, so the pass 500
												// ms later tries the reopen once more.
												reopenFailed();
												firedeviceDetect = true;
											}
										}
									}
									try {
										// This is the polling interval for both the unplug check
										// and the replug check.
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
						}						 
					});		
					detectthread .start();					
				}
			}
		}
	}
}
