package arcommon;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Stand-in for the maker's private library class, written from this project's callers: loading classes and static members by name. */
public class ReflectionUtil {

	/** Loads the class with the given name. */
	public static Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found: " + className, e);
		}
	}

	/** Calls the static method with that name whose parameters accept the arguments, and returns its result. */
	public static Object invokeStaticMethod(Class<?> cls, String name, Object[] args) {
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && accepts(method.getParameterTypes(), args)) {
				try {
					method.setAccessible(true);
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("No static method " + name + " in " + cls.getName() + " for " + args.length + " argument(s)");
	}

	/** Sets the static field with that name. */
	public static void setStaticFieldValue(Class<?> cls, String name, Object value) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new RuntimeException("Cannot set static field " + name + " in " + cls.getName(), e);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
