package reflection;

import java.lang.reflect.Method;

/**
 * Calls a method found by reflection.
 */
public final class ReflectInvoker {

	public static Object invoke(Method method, Object target, Object[] args) throws Exception {
		return method.invoke(target, args);
	}
}
