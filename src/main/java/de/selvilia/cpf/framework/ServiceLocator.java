package de.selvilia.cpf.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance per service class, made on first request with its no-argument constructor.
 * Synchronized, so the event thread and the slideshow's Timer thread get the same instance.
 */
public class ServiceLocator {
	private static final Map<Class<?>, Object> services = new HashMap<>();

	public static synchronized <T> T get(Class<T> serviceClass) {
		Object service = services.get(serviceClass);
		if (service == null) {
			try {
				service = serviceClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + serviceClass.getName(), e);
			}
			services.put(serviceClass, service);
		}

		return serviceClass.cast(service);
	}
}
