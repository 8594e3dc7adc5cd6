/*
 * Moves the service to JavaPOS 1.7, and at claim time identifies the device and sets up power
 * listening. After the parent claim succeeds, claim sends two query commands over the serial port,
 * reads each reply from whatever is buffered and maps the returned name to vfdtype. A timeout
 * closes the port, while an interrupt or a port error calls release, and all three make claim fail
 * with a JposException. It then applies the configured character set, whose handling depends on
 * vfdtype, and when PowerState is unknown it assumes the device is online and registers a power
 * listener. reopenFailed puts the service back into an unclaimed error state.
 */
package VFD;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class DisplayService17 extends DisplayService16 implements LineDisplayService17 {

	boolean CapBitmap;
	boolean CapMapCharacterSet;
	boolean CapScreenMode;
	boolean MapCharacterSet;
	int MaximumX;
	int MaximumY;
	int ScreenMode;
	String ScreenModeList;

	public void open(String logicalName, EventCallbacks context) throws JposException {
		super.open(logicalName, context);
		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.7";
		DeviceServiceVersion = 1007000; // 1.7.0

		// The 1.7 bitmap, screen-mode and character-set-mapping capabilities are all reported off,
		// and the maximum coordinates and the screen mode are set to zero.
		CapMapCharacterSet = false;
		CapScreenMode = false;
		CapBitmap = false;
		MapCharacterSet = false;

		MaximumX = 0;
		MaximumY = 0;

		ScreenMode = 0;

	}

	public void claim(int timeout) throws JposException {
		super.claim(timeout);

		// Identification runs only if the parent claim left the service claimed.
		if (Claimed) {
			byte[] commandByte2 = { 0x1d, 0x49, 0x04 };
			byte[] commandByte2_2 = { 0x1d, 0x49, 0x41 };
			try {
				if (Debug)
					System.out.println("get device Firmware.");
				vfddisplay.writeBytes(commandByte2_2);
				// The 200 ms pause lets the reply arrive before the read, which asks for exactly
				// the byte count already buffered and waits up to 2000 ms.
				Thread.sleep(200);
				byte[] returnFirm;
				returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 2000);
				if (Debug)
					System.out.println("Firmbyte:" + Arrays.toString(returnFirm));
				String returnString = new String(returnFirm);

				byte[] SuccessOpen = { 0x1b, 0x40 };

				/*
				 * get device name
				 */
				byte[] commandByte3 = { 0x1d, 0x49, 0x12 };
				vfddisplay.writeBytes(commandByte3);

				// Obtain device name data to be responded

				if (Debug)
					System.out.println("get deviceName");
				Thread.sleep(100);
				// The 30-byte array is replaced by the result of readBytes, whose length is the
				// byte count buffered after the 100 ms pause.
				byte[] returnDeviceName = new byte[30];
				returnDeviceName = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 1000);
				String deviceName = new String(returnDeviceName);
				
				// vfdtype is cleared first, so a name that matches none of the models below leaves
				// it at 0.
				vfdtype = 0;

				if (Debug)
					System.out.println("deviceName:" + deviceName);
				// The tests run in this order and the first substring match wins; a reply
				// containing LD220 is classed as LD220 even if another model name also appears.
				if (deviceName.contains("LD220")) {
					vfdtype = LD220;
				} else if (deviceName.contains("LM200")) {
					vfdtype = LM200;
				} else if (deviceName.contains("LD960")) {
					vfdtype = LD960;
				} else if (deviceName.contains("LM900")) {
					vfdtype = LM900;
				} else if (deviceName.contains("TD330")) {
					vfdtype = TD330;
				} else if (deviceName.contains("LM300")) {
					vfdtype = LM300;
				} else if (deviceName.contains("TD650")) {
					vfdtype = TD650;
				}

				// The state becomes idle only after both queries have completed without error.
				State = JposConst.JPOS_S_IDLE;
				if (Debug)
					System.out.println("claim:" + Claimed);
			} catch (SerialPortTimeoutException e) {
				// Some timeout
				try {
					// On timeout, as on an interrupt or another port error below, the port is
					// closed and claim fails.
					vfddisplay.closePort();
				} catch (SerialPortException e1) {
					e1.printStackTrace();
				}
				Claimed = false;

				throw new JposException(JposConst.JPOS_E_TIMEOUT,
						vfddisplay.getPortName() + " cannot be claimed for exclusive access" + " timeout"
								+ " Error code 102");

			} catch (InterruptedException e) {
				// Thread sleep interruption error
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before release undoes the claim and the failure
				// is reported.
				release();
				throw new JposException(JposConst.JPOS_E_FAILURE, "The claim was interrupted", e);
			} catch (SerialPortException e) {
				// Communication error
				String portName = vfddisplay.getPortName();
				release();
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						portName + " cannot be claimed for exclusive access Error code 103", e);
			}

			String XMLCodepageNumber = "CharacterSetASCIIBehavior";
			// The character set is applied after vfdtype is known, so setCharacterSet can take its
			// TD330 branch; a non-numeric value throws NumberFormatException out of claim.
			String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
			if (codepagenum == null || codepagenum.isEmpty())
				codepagenum = "998";
			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
			setCharacterSet(Integer.valueOf(codepagenum));
			// PowerState is unknown after open, release or reopenFailed, so the listener is set up
			// only on those claims; a claim with a known state skips this block.
			if(PowerState==JposConst.JPOS_PS_UNKNOWN)
			{
			// Power starts as online without any check of the DSR line.
			PowerState=JposConst.JPOS_PS_ONLINE;
			// LD220 and LM200 get a replacement assigned to vfdlistener before registration, so
			// the DSR-only listener from DisplayService13 is not registered for them.
			if(vfdtype==LD220 |vfdtype==LM200 ){
			// These models report power off through the RX flag character
			vfdlistener = new SerialPortEventListener() {

				@Override
				public void serialEvent(SerialPortEvent event) {
					// Unlike the DSR-only listener, this one evaluates nothing unless notification
					// is enabled, and it ignores a low DSR value: only the RX flag can mark the
					// device off.
					if (DeviceEnabled && PowerNotify == JposConst.JPOS_PN_ENABLED) {
						boolean chstate = false;
						
						if (event.isRXFLAG()){
							if(PowerState!=JposConst.JPOS_PS_OFF){
							chstate = true;
                            PowerState=JposConst.JPOS_PS_OFF;}
                            }
                       if (event.isDSR()){
						if (event.getEventValue() == 1){
							if(PowerState!=JposConst.JPOS_PS_ONLINE){
								chstate = true;
								PowerState=JposConst.JPOS_PS_ONLINE;}
                            }
                        }
					

						// As in the DSR-only listener, an event fires only when the state actually
						// changed.
						if (chstate && PowerState == JposConst.JPOS_PS_ONLINE) {
							StatusUpdateEvent se = new StatusUpdateEvent(DisplayService17.this, JposConst.JPOS_SUE_POWER_ONLINE);
							fireEvent(se);
							if (Debug)
								System.out.println("LineDisplay device power on");

						} 
						else if(chstate && PowerState == JposConst.JPOS_PS_OFF) {
							StatusUpdateEvent se=new StatusUpdateEvent(DisplayService17.this, JposConst.JPOS_SUE_POWER_OFF);
							fireEvent(se);
							if(Debug)System.out.println("LineDisplay device power off");
						}
					
					}
					if (Debug)
						System.out
								.println("serialEvent Type:" + event.getEventType() + " value:" + event.getEventValue());
				}

			};
			try {
				if (Debug)
					System.out.println("serialPort mask:" + vfddisplay.getEventsMask());
				// MASK_RXFLAG is needed so that the port delivers the RX flag events this listener
				// depends on; without it, power off would never be seen.
				int mask = SerialPort.MASK_RXFLAG | SerialPort.MASK_DSR;
				vfddisplay.setEventsMask(mask);
				vfddisplay.addEventListener(vfdlistener);

			} catch (SerialPortException e) {
				// A failed registration is only printed, and claim still succeeds with PowerState
				// online.
				e.printStackTrace();
			}
			}
			else
			{	
				try {
					if (Debug)
						System.out.println("serialPort mask:" + vfddisplay.getEventsMask());
					// Other models get only DSR events, which the listener inherited from
					// DisplayService13 handles.
					int mask = SerialPort.MASK_DSR;
						vfddisplay.setEventsMask(mask);
						vfddisplay.addEventListener(vfdlistener);
	
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
			}

			 }
		}
	}

	/**
	 * For the TD330 the display is always driven in Unicode mode (997), and the requested code
	 * page is kept in CapCharacterSet.
	 */
	public void setCharacterSet(int characterSet) throws JposException {

		if(this.vfdtype==TD330)		
		{
			if(Debug)System.out.println("unicode set");
			// CharacterSet becomes 997 whatever was requested, and currentuseW is set to 997 as
			// well.
			CharacterSet=997;//unicode
			CapCharacterSet=characterSet;
			currentuseW.setCharacterSet(CharacterSet);
			// Code pages 720, 862, 1256, 1255 and 864 call setflag0f(true); any other page, for
			// example 437, calls setflag0f(false).
			if((characterSet==720|characterSet==862|characterSet==1256|characterSet==1255|characterSet==864))
			{				
				currentuseW.setflag0f(true);
			}
			else
			{				
				currentuseW.setflag0f(false);
			}
		}
		else
		{
		// Every other model, including vfdtype 0, uses the inherited handling.
		super.setCharacterSet(characterSet);
		}

	}

	/**
	 * A reopen after replug failed: the service stays unclaimed and offline, and the port is closed
	 * again so that the watcher's next pass can retry.
	 */
	void reopenFailed() {
		Claimed = false;
		State = JposConst.JPOS_S_ERROR;
		PowerState = JposConst.JPOS_PS_UNKNOWN;
		try {
			// A failure to close is ignored, because the fields above are already reset either
			// way.
			vfddisplay.closePort();
		} catch (SerialPortException e) {
		}
	}

	public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY) throws JposException {

	}

	public boolean getCapBitmap() throws JposException {
		return CapBitmap;
	}

	public boolean getCapMapCharacterSet() throws JposException {
		return CapMapCharacterSet;
	}

	public boolean getCapScreenMode() throws JposException {
		return CapScreenMode;
	}

	public boolean getMapCharacterSet() throws JposException {
		return MapCharacterSet;
	}

	public int getMaximumX() throws JposException {
		return MaximumX;
	}

	public int getMaximumY() throws JposException {
		return MaximumY;
	}

	public int getScreenMode() throws JposException {
		return ScreenMode;
	}

	public String getScreenModeList() throws JposException {

		return null;
	}

	public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentX, int alignmentY) throws JposException {

	}

	public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {

	}

	public void setScreenMode(int screenMode) throws JposException {

	}

}
