/*
 * Builds the line display service for a JavaPOS entry: it reads the serviceClass property, loads
 * that class by name, creates it through its public no-argument constructor and hands it the entry
 * before returning it. A missing property, or any failure while loading, constructing, casting or
 * configuring, ends as a JPOS_E_NOSERVICE exception.
 */
package VFD;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class DeviceServiceInstanceFactory implements
		JposServiceInstanceFactory {

	/**
	 * Constructs the DeviceServiceInstanceFactory object.
	 */
	public DeviceServiceInstanceFactory() {
		super();
	}

	public JposServiceInstance createInstance(String logicalName,
			JposEntry jposEntry) throws JposException {

		if (!jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The JposEntry does not contain the 'serviceClass' property");
		} else {
			JposServiceInstance jposServiceInstance = null;
			try {
				String serviceClassName = (String) jposEntry
						.getPropertyValue("serviceClass");

				Class serviceClass = Class.forName(serviceClassName);

				Class[] constructorArgs = new Class[0];
				Constructor constructor = serviceClass
						.getConstructor(constructorArgs);
				// The empty Class array also serves as the empty argument list, so newInstance is
				// called with zero arguments.
				jposServiceInstance = (JposServiceInstance) constructor
						.newInstance(constructorArgs);

				// the instance is a DeviceService, so hand it the JposEntry
				DeviceService deviceService = (DeviceService) jposServiceInstance;
				// DeviceService reads its port, baud rate and display size from this entry in open
				// and claim, so the entry must be set before those calls.
				deviceService.setJposEntry(jposEntry);
			} catch (Exception exception) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"Could not create the service instance!", exception);
			}
			return jposServiceInstance;
		}
	}

}
