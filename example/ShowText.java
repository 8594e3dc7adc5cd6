/*
 * Does the POS application's part: finds a LineDisplay service through the JavaPOS loader, opens,
 * claims and enables it, and shows one line of text a row.
 *
 * Run: java -cp "target/classes:target/lib/*:example" example/ShowText.java <logicalName> <line>...
 */

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService12;

public class ShowText {
	/**
	 * Takes the logical name from args[0], which both finds the service and opens it, and writes
	 * each later argument to its own row, starting at row 0.
	 */
	public static void main(String[] args) {
		// Prints each event the service fires; getEventSource returns null because no control
		// object wraps the service here.
		EventCallbacks events = new EventCallbacks() {
			public void fireDataEvent(DataEvent e) { System.out.println("event: data " + e.getStatus()); }
			public void fireDirectIOEvent(DirectIOEvent e) { System.out.println("event: directIO " + e.getEventNumber()); }
			public void fireErrorEvent(ErrorEvent e) { System.out.println("event: error " + e.getErrorCode()); }
			public void fireOutputCompleteEvent(OutputCompleteEvent e) { System.out.println("event: output complete " + e.getOutputID()); }
			public void fireStatusUpdateEvent(StatusUpdateEvent e) { System.out.println("event: status " + e.getStatus()); }
			public BaseControl getEventSource() { return null; }
		};
		try {
			// The connection has to be connected before getService hands out the service object;
			// the cast throws ClassCastException, which the catch below does not take, if the
			// entry names another kind of service.
			JposServiceConnection connection = JposServiceLoader.findService(args[0]);
			connection.connect();
			LineDisplayService12 display = (LineDisplayService12) connection.getService();
			display.open(args[0], events);
			// Waits up to 1000 ms for exclusive access; the device must be claimed before it can
			// be enabled.
			display.claim(1000);
			System.out.println("claimed " + args[0] + ": " + display.getDeviceServiceDescription());
			display.setDeviceEnabled(true);
			display.clearText();
			// For the arguments LD "A" "B", rows 0 and 1 get "A" and "B"; with only the logical
			// name, no row is written.
			for (int row = 0; row + 1 < args.length; row++) {
				display.displayTextAt(row, 0, args[row + 1], 0);
				System.out.println("row " + row + ": " + args[row + 1]);
			}
			// Release comes before close, in the reverse order of claim and open.
			display.release();
			display.close();
			System.out.println("released and closed");
			// System.exit ends the JVM even if threads the service started are still running.
			System.exit(0);
		} catch (JposException e) {
			// Only JposException is caught, so a missing args[0] still ends with an uncaught
			// ArrayIndexOutOfBoundsException.
			System.out.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
