/*
 * Adds JavaPOS 1.3 power reporting by turning DSR changes on the serial port into PowerState
 * values and power StatusUpdateEvents. The listener here is only an object: DisplayService17.claim
 * registers it for models other than LD220 and LM200. open starts with PowerState unknown and
 * notification off, and release drops PowerState back to unknown. PowerState is volatile because
 * the serial callback writes it while getPowerState reads it from the caller's thread.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService13;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

public class DisplayService13 extends DisplayService12 implements LineDisplayService13 {

	int CapPowerReporting;
	int PowerNotify;
	volatile int PowerState;
	
	/**
	 * vfd listener
	 */
	public SerialPortEventListener vfdlistener = new SerialPortEventListener() {

		@Override
		public void serialEvent(SerialPortEvent event) {
			// Events that arrive while the device is disabled change nothing; only the debug trace
			// at the end still runs.
			if (DeviceEnabled) {
				boolean chstate = false;

				// With notification disabled PowerState is not tracked at all, so it keeps
				// whatever value it had.
				if (PowerNotify == JposConst.JPOS_PN_ENABLED) {
					if (event.isDSR()) {
						// A DSR value of 1 means the line went high and maps to online; any other
						// value maps to off.
						if (event.getEventValue() == 1) {
							if (PowerState != JposConst.JPOS_PS_ONLINE) {
								chstate = true;
								PowerState = JposConst.JPOS_PS_ONLINE;
							}
						} else {
							if (PowerState != JposConst.JPOS_PS_OFF) {
								chstate = true;
								PowerState = JposConst.JPOS_PS_OFF;
							}
						}
					}
				}
				// chstate is set only on a real transition, so a second DSR-high event while
				// already online fires nothing.
				if (chstate && PowerState == JposConst.JPOS_PS_ONLINE) {
					StatusUpdateEvent se = new StatusUpdateEvent(DisplayService13.this, JposConst.JPOS_SUE_POWER_ONLINE);
					fireEvent(se);
					if (Debug)
						System.out.println("LineDisplay device power on");

					/*
					 * set default CharacterSetASCIIBehavior
					 */
					String XMLCodepageNumber = "CharacterSetASCIIBehavior";
					// After power returns, the configured character set is sent again and the
					// current window is redrawn; a missing or empty CharacterSetASCIIBehavior
					// property falls back to 998.
					String codepagenum = (String) jposEntry.getPropertyValue(XMLCodepageNumber);
					if (codepagenum == null || codepagenum.isEmpty())
						codepagenum="998";
					if (Debug)
						System.out.println("CharacterSetASCIIBehavior:" + codepagenum);
					try {
						// A non-numeric property value throws NumberFormatException here; it is
						// only printed, and by then the POWER_ONLINE event has already gone out.
						setCharacterSet(Integer.valueOf(codepagenum));
						refreshWindow(CurrentWindow);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JposException e) {
						e.printStackTrace();
					}

				} 
				else if(chstate && PowerState == JposConst.JPOS_PS_OFF) {
					StatusUpdateEvent se=new StatusUpdateEvent(DisplayService13.this, JposConst.JPOS_SUE_POWER_OFF);
					fireEvent(se);
					if(Debug)System.out.println("LineDisplay device power off");
				}
			}
			if (Debug)
				System.out
						.println("serialEvent Type:" + event.getEventType() + " value:" + event.getEventValue());
		}

	};
	
	public void open(String logicalname, EventCallbacks context)
			throws JposException {
		super.open(logicalname, context);
		
		PowerNotify = JposConst.JPOS_PN_DISABLED;
		PowerState = JposConst.JPOS_PS_UNKNOWN;
		// Advanced power reporting: off and online are both reported.
		CapPowerReporting = JposConst.JPOS_PR_ADVANCED;
	}
	
	@Override
	public void claim(int timeout) throws JposException {
		super.claim(timeout);
	}


	@Override
	public void release() throws JposException {
		super.release();
		// Resetting to unknown lets the next DisplayService17.claim set up its power listener
		// again.
		PowerState=JposConst.JPOS_PS_UNKNOWN;

	}

	@Override
	public int getCapPowerReporting() throws JposException {

		return CapPowerReporting;
	}

	@Override
	public int getPowerNotify() throws JposException {
		return PowerNotify;
	}

	@Override
	public int getPowerState() throws JposException {
		return PowerState;
	}

	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		// The new value is not range-checked, so any int is stored.
		if (DeviceEnabled) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Cannot perform this operation while the device is enabled.");
		}
		PowerNotify=powerNotify;
		if(Debug)System.out.println("PowerNotify = "+ PowerNotify);
	}

}
