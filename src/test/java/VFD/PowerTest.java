/*
 * Checks power reporting in two ways. The first test feeds DSR changes into the service's
 * vfdlistener, checking that PowerNotify controls whether status events are fired and in what
 * order. The second makes the port vanish by stopping socat, then brings it back, and waits for
 * the matching status events and a renewed claim.
 */
package VFD;

import static VFD.TextTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import jpos.JposConst;
import jssc.SerialPortEvent;

/** Power reporting, and the HP services noticing an unplugged and replugged port. */
public class PowerTest {

	// a pseudo-terminal has no modem lines, so the DSR events are handed in
	@Test
	public void dsrChangesFireStatusEventsWhenNotifyIsOn() throws Exception {
		try (StandIn display = new StandIn()) {
			StandIn.Events events = new StandIn.Events();
			DisplayService18 service = StandIn.service("DisplayService18", display.tcp());
			service.open("DisplayService18", events);
			service.claim(1000);
			service.setDeviceEnabled(true);
			// A DSR value of 0 while PowerNotify is off must fire nothing.
			service.vfdlistener.serialEvent(new SerialPortEvent("tty", SerialPortEvent.DSR, 0));
			assertEquals("no events with PowerNotify off", 0, events.status.size());
			// PowerNotify can only be changed while the device is disabled, so it is disabled, set
			// and enabled again.
			expect(106, () -> service.setPowerNotify(JposConst.JPOS_PN_ENABLED));
			service.setDeviceEnabled(false);
			service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			service.setDeviceEnabled(true);
			service.vfdlistener.serialEvent(new SerialPortEvent("tty", SerialPortEvent.DSR, 0));
			// DSR at 0 then 1 must give POWER_OFF and then POWER_ONLINE, in that order.
			service.vfdlistener.serialEvent(new SerialPortEvent("tty", SerialPortEvent.DSR, 1));
			assertEquals(java.util.List.of(JposConst.JPOS_SUE_POWER_OFF, JposConst.JPOS_SUE_POWER_ONLINE), events.status);
			service.close();
		}
	}

	// the port goes away well after the claim, and comes back
	@Test
	public void unplugAndPlugBack() throws Exception {
		// PID:3524 is the product reply HP_POLE_DISPLAY accepts at claim.
		try (StandIn display = new StandIn("--pid", "PID:3524")) {
			StandIn.Events events = new StandIn.Events();
			HP_POLE_DISPLAY service = StandIn.service("HP_POLE_DISPLAY", display.serial());
			service.open("HP_POLE_DISPLAY", events);
			service.claim(1000);
			service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			service.setDeviceEnabled(true);
			Thread.sleep(2000);
			display.unplug();
			// Losing the port must fire POWER_OFF_OFFLINE, drop the claim and leave the service in
			// JPOS_S_ERROR.
			display.await(d -> events.has(JposConst.JPOS_SUE_POWER_OFF_OFFLINE), 5000, "POWER_OFF_OFFLINE");
			assertFalse(service.getClaimed());
			assertEquals(JposConst.JPOS_S_ERROR, service.getState());
			// tty is already set, so serial() starts a new socat under the same /dev name the
			// service opened.
			display.serial();
			display.await(d -> events.has(JposConst.JPOS_SUE_POWER_ONLINE), 5000, "POWER_ONLINE");
			// Polls the service's Claimed field directly, since the claim comes back on the
			// service's own time.
			display.await(d -> service.Claimed, 5000, "claimed again");
			service.close();
		}
	}
}
