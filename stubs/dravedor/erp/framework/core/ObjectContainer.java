// Stand-in for the ERP framework's object container (outside code, not to be had here): one
// instance of each class, made with its no-argument constructor.
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObjectContainer {
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	public static <T> T getInstance(Class<T> type) {
		return type.cast(INSTANCES.computeIfAbsent(type, key -> {
			try {
				return key.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
	}
}
