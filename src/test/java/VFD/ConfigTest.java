/*
 * Checks how services are built from configuration. The first test loads example/jpos.xml and
 * creates every entry through DeviceServiceInstanceFactory, as the loader would. It then opens
 * each one to check its class, its size and that its reported version matches a LineDisplayService
 * interface it implements. The second test builds an entry by hand and removes properties to see
 * where each fault is reported.
 */
package VFD;

import static VFD.TextTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

import jpos.JposConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.config.simple.xml.SimpleXmlRegPopulator;

/** The start: the loader reads example/jpos.xml and the factory builds and hands on each entry. */
public class ConfigTest {

	// a control picks the service interface from DeviceServiceVersion, so the service implements it
	@Test
	public void everyEntryBuildsItsClassWhichOpensWithTheSize() throws Exception {
		SimpleXmlRegPopulator populator = new SimpleXmlRegPopulator();
		populator.load("example/jpos.xml");
		int count = 0;
		// count rises once per entry, so the final assertion requires exactly 13 entries in the
		// file.
		for (Enumeration<?> entries = populator.getEntries(); entries.hasMoreElements(); count++) {
			JposEntry entry = (JposEntry) entries.nextElement();
			DisplayService12 service = (DisplayService12) new DeviceServiceInstanceFactory()
					.createInstance(entry.getLogicalName(), entry);
			// The factory builds the class named by the entry's serviceClass property.
			assertEquals(entry.getPropertyValue("serviceClass"), service.getClass().getName());
			service.open(entry.getLogicalName(), new StandIn.Events());
			assertEquals(20, service.getDeviceColumns());
			assertEquals(2, service.getDeviceRows());
			// DeviceServiceVersion packs major*1000000 + minor*1000 + build, so 1014000 gives
			// 1014000 / 1000 = 1014, then 1014 % 1000 = 14, and the service must implement
			// LineDisplayService114.
			int minor = service.getDeviceServiceVersion() / 1000 % 1000;
			assertTrue(service.getClass() + " reports 1." + minor,
					Class.forName("jpos.services.LineDisplayService1" + minor).isInstance(service));
			service.close();
		}
		assertEquals(13, count);
	}

	@Test
	public void anEntryWithoutSizeOrServiceClassFails() throws Exception {
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("serviceClass", "VFD.DisplayService18");
		entry.addProperty("logicalName", "LineDisplay18");
		// Without commNumberOfColumns, creating the service still works, but open fails with 104
		// (JPOS_E_NOSERVICE).
		entry.addProperty("commNumberOfRows", "2");
		DisplayService18 service = (DisplayService18) new DeviceServiceInstanceFactory().createInstance("LineDisplay18", entry);
		expect(104, () -> service.open("LineDisplay18", null));
		entry.removeProperty("serviceClass");
		// Without serviceClass, the factory itself refuses the entry.
		expect(JposConst.JPOS_E_NOSERVICE, () -> new DeviceServiceInstanceFactory().createInstance("LineDisplay18", entry));
	}
}
