/*
 * Claims a serial pole display and then uses a timer to watch for it being unplugged and plugged
 * back in. It opens the port configured in the JavaPOS entry at 8N1 and accepts the device only if
 * it answers the product-id query with "PID:0B39" or "PID:4439". It then reads the firmware
 * version and scales six-character replies by ten. It resets the display, sets vfdtype to LD960
 * and enables brightness capability. On the first claim with an unknown power state it registers
 * for DSR events and schedules detectTask on a java.util.Timer every second; release cancels that
 * timer. detectTask works on the service's fields from the timer thread, taking it offline when
 * the port vanishes and reopening it when the port returns.
 */
package VFD;

import java.util.Timer;
import java.util.TimerTask;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class HPPOSCCPoleDisplay extends DisplayService17 {

	/**
	 * Set when an offline event has been fired and read by detectTask to allow a reopen; it is
	 * cleared while a reopen is tried and set again if the reopen fails.
	 */
	private boolean firedeviceDetect = false;
	/**
	 * A fresh timer is created by each claim that enters the monitoring branch.
	 */
	private Timer detect;
	
	/**
	 * function claim
	 * 
	 * Claims exclusive-use of the DisplayF. Calling this method, you can get
	 * access the DisplayF.
	 * 
	 * @param timeout
	 *            Not used.
	 * @return none
	 * @exception jpos
	 *                .JposException.
	 * @see jpos.JposException, jpos.JposConst
	 * 
	 */
	public void claim(int timeout) throws JposException {
		// Only an unclaimed service opens and checks the port; a repeated claim only reapplies the
		// character set and cursor.
		if (!Claimed) {
			String XMLportName = "portName";
			String portName = (String) jposEntry.getPropertyValue(XMLportName);
			String XMLbaudRate = "baudRate";
			String baudRate = (String) jposEntry.getPropertyValue(XMLbaudRate);
			if (Debug)
				System.out.println("BaudRate:" + baudRate);
			vfddisplay = new LineDisplay(1, portName);
			try {
				vfddisplay.openPort();
				try {
					vfddisplay.setParams(Integer.valueOf(baudRate), SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
				} catch (NumberFormatException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							portName + " cannot be claimed for serialPort BaudRate error");
				}
				if (Debug)
					System.out.println("BaudRate SET");

				// GS I 2 requests the product id, GS I 4 the firmware version
				byte[] commandByte = new byte[3];
				byte[] commandByte2 = new byte[3];
				commandByte[0] = 0x1D;
				commandByte[1] = 'I';
				commandByte[2] = 0x02;
				commandByte2[0] = 0x1D;
				commandByte2[1] = 'I';
				commandByte2[2] = 0x04;
				vfddisplay.writeBytes(commandByte);
				byte[] returnByte = new byte[8];
				try {
					// Exactly 8 bytes must arrive within 3000 ms, otherwise the claim fails with
					// error code 101.
					returnByte = vfddisplay.readBytes(returnByte.length, 3000);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_TIMEOUT,
							portName
									+ " cannot be claimed for exclusive access timeout Error code 101");
				}
				if (Debug)
					System.out.println("return code :" + new String(returnByte));
				String PID = new String(returnByte);
				// Either product id is accepted, ignoring letter case; anything else closes the
				// port and fails the claim.
				if (!PID.equalsIgnoreCase("PID:0B39") && !PID.equalsIgnoreCase("PID:4439")) {
					if (Debug)
						System.out.println("PID check error :" + PID);
					vfddisplay.closePort();
					Claimed = false;
					DeviceEnabled = false;
					if (Debug)
						System.out.println("claim:" + Claimed);
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The device cannot exclusive access Error code 101");
				}
				try {
					vfddisplay.writeBytes(commandByte2);
					byte[] returnFirm = new byte[10];
					Thread.sleep(100);
					// Reads every byte already buffered after the 100 ms pause, waiting at most
					// 1000 ms.
					returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 1000);
					String Firm = new String(returnFirm);
					// A six-character reply is multiplied by ten, so "123456" becomes 1234560, the
					// same value a seven-character "1234560" gives. Non-digit text, or a number
					// too large for an int, throws NumberFormatException and fails with the
					// firmware version error.
					if (Firm.length() == 6) {
						deviceFirmversion = Integer.valueOf(Firm) * 10;
					} else {
						deviceFirmversion = Integer.valueOf(Firm);
					}

					// ESC @
					byte[] SuccessOpenMsg = new byte[2];
					SuccessOpenMsg[0] = 0x1b;
					SuccessOpenMsg[1] = '@';
					vfddisplay.writeBytes(SuccessOpenMsg);
					Claimed = true;
					DeviceEnabled = false;
					currentuseW.Setcommport(vfddisplay);
					currentuseW.clearText();
					// LD960 is the only type that enables the monitoring branch below.
					vfdtype = LD960;

					// Marks brightness control as available for this device.
					CapBrightness = true;

					State = JposConst.JPOS_S_IDLE;
					if (Debug)
						System.out.println("claim:" + Claimed);
				} catch (SerialPortTimeoutException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_TIMEOUT,
							portName
									+ " cannot be claimed for exclusive access timeout Error code 102");
				} catch (NumberFormatException e) {
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							portName + " cannot be claimed for firmware version error");
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					vfddisplay.closePort();
					throw new JposException(JposConst.JPOS_E_FAILURE,
							portName + " cannot be claimed, the claim was interrupted", e);
				}

			} catch (SerialPortException ex) {
				if (Debug)
					System.out.println(ex);
				Claimed = false;
				try {
					vfddisplay.closePort();
				} catch (SerialPortException e) {
				}
				vfddisplay = null;
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						portName
								+ " cannot be claimed for exclusive access Error code 103");
			}
		}
		if (Claimed) {
			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
			// A missing or empty entry defaults to 998; other non-numeric text throws
			// NumberFormatException out of claim.
			if (codepagenum == null || codepagenum.isEmpty()) {
				codepagenum = "998";
			}
			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:" + codepagenum);

			setCharacterSet(Integer.valueOf(codepagenum));
			currentuseW.CursorColumn = 0;
			currentuseW.CursorRow = 0;
			// Monitoring is set up only while the power state is unknown, and it is marked online
			// first, so a repeated claim schedules no second task.
			if (PowerState == JposConst.JPOS_PS_UNKNOWN) {
				PowerState = JposConst.JPOS_PS_ONLINE;
				if (vfdtype == LD960) {// power notify only for LD960
					try {
						if (Debug)
							System.out.println("serialPort mask:" + vfddisplay.getEventsMask());
						int mask = SerialPort.MASK_DSR;
						vfddisplay.setEventsMask(mask);
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					// The first check runs after 100 ms, then once every second, on a new timer
					// thread, since release cancels the timer of the claim before.
					detect = new Timer();
					// Timer.schedule runs with a fixed delay, so a long pass, such as a reopen
					// with its 300 ms sleep, pushes the following checks back.
					detect.schedule(new detectTask(this), 100, 1000);
				}
			}
		}
	}
	public void release() throws JposException{
		// The base release runs first, and the monitoring timer is cancelled afterwards.
		super.release();
		// A cancelled Timer cannot schedule tasks again; the next claim makes a new one.
		detect.cancel();
	}
	
	/**
	 * A static nested task that reaches the service only through poleDisplay, and each run makes
	 * one check pass on the timer thread.
	 */
	static class detectTask extends TimerTask {
		final HPPOSCCPoleDisplay poleDisplay;
		
		detectTask(HPPOSCCPoleDisplay display){	
			poleDisplay = display;
		}
		public void run() {
			if(Debug)System.out.println("detect Task start");
			String XMLportName = "portName";
			// The port name is read from the entry again on every tick.
			String portName = (String)poleDisplay.jposEntry.getPropertyValue(XMLportName);
			boolean chstate = true;
			String[] PortName =  SerialPortList.getPortNames();
			// chstate ends true only when no listed port name equals the configured one; a match
			// breaks out with chstate false.
			for(int i =0 ; i<PortName.length ;i++)
			{
				if(portName.equals(PortName[i]))
				{
					chstate = false;
					if(Debug)System.out.println(PortName[i]);
					break;
				}
				chstate = true;
			}
			// When the port disappears while claimed, the service goes to unknown and error state
			// and the port is closed and dropped. The offline event is sent only when PowerNotify
			// is enabled.
			if(chstate && poleDisplay.Claimed)
			{
				poleDisplay.PowerState=JposConst.JPOS_PS_UNKNOWN;				 
				poleDisplay.Claimed = false;
				poleDisplay.DeviceEnabled = false;
				poleDisplay.State=JposConst.JPOS_S_ERROR;
				try{
					poleDisplay.vfddisplay.removeEventListener();
					poleDisplay.vfddisplay.closePort();					
					poleDisplay.vfddisplay = null;
					// vfddisplay was just set to null, so the current window is left without a
					// port.
					poleDisplay.currentuseW.Setcommport(poleDisplay.vfddisplay);
				}catch(SerialPortException e ){							
				}
				if(Debug)System.out.println("LineDisplay device unplug");
				if(poleDisplay.PowerNotify==JposConst.JPOS_PN_ENABLED)
				{		    	
					StatusUpdateEvent event=new StatusUpdateEvent(poleDisplay,JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
					poleDisplay.fireEvent(event);
					poleDisplay.firedeviceDetect = true;
				}
			}
			// The port is listed again while the service is unclaimed and its power state is
			// unknown.
			if(!chstate && !poleDisplay.Claimed && poleDisplay.PowerState==JposConst.JPOS_PS_UNKNOWN)
			{
				if(poleDisplay.PowerNotify==JposConst.JPOS_PN_ENABLED && poleDisplay.firedeviceDetect)
				{
					if(Debug)System.out.println("LineDisplay device plug");
					String XMLbaudRate = "baudRate";
					String baudRate = (String)poleDisplay.jposEntry.getPropertyValue(XMLbaudRate);
					// Cleared before reopening, and set again when the reopen fails, so a later tick
					// retries it.
					poleDisplay.firedeviceDetect=false;
					boolean reopened = false;
					try {
						poleDisplay.vfddisplay = new LineDisplay(1,portName);
						// Waits 300 ms after the port reappears before opening it.
						Thread.sleep(300);
						poleDisplay.vfddisplay.openPort();
						poleDisplay.vfddisplay.setParams(Integer.valueOf(baudRate),SerialPort.DATABITS_8,
								SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
						int mask = SerialPort.MASK_DSR;
						poleDisplay.vfddisplay.setEventsMask(mask);
						poleDisplay.vfddisplay.addEventListener(poleDisplay.vfdlistener);
						poleDisplay.Claimed = true;	
						poleDisplay.State=JposConst.JPOS_S_IDLE;
						poleDisplay.PowerState=JposConst.JPOS_PS_ONLINE;
						String XMLCodepageNumber = "CharacterSetASCIIBehavior";
						String codepagenum = (String)poleDisplay.jposEntry.getPropertyValue(XMLCodepageNumber);
						if(codepagenum==null || codepagenum.isEmpty())
						{
							codepagenum="998";
						}
						if(Debug)System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
						poleDisplay.currentuseW.Setcommport(poleDisplay.vfddisplay);
						poleDisplay.setCharacterSet(Integer.valueOf(codepagenum));
						// The reopened device is enabled right away.
						poleDisplay.setDeviceEnabled(true);
						reopened = true;
						// the port is back even when a window running a marquee refuses the refresh
						poleDisplay.refreshWindow(poleDisplay.CurrentWindow);
					} catch (JposException e) {
						e.printStackTrace();
					} catch (SerialPortException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The online event fires only when the reopen succeeded; otherwise the port is
					// closed again.
					if (reopened) {
						StatusUpdateEvent event=new StatusUpdateEvent(poleDisplay,JposConst.JPOS_SUE_POWER_ONLINE);
						poleDisplay.fireEvent(event);
					} else {
						// The flag is set again so the next tick, one second later, repeats the
						// reopen.
						poleDisplay.reopenFailed();
						poleDisplay.firedeviceDetect = true;
					}
				}
			}
		}		
	}

}
