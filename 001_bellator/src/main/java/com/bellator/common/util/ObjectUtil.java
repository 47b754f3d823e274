package com.bellator.common.util;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object helpers: null-safe equality, equality and hashing driven by the {@link AffectsEquals}
 * and {@link AffectsHashCode} getter annotations, and a reflective toString.
 */
public final class ObjectUtil {

	/** Orders methods by name. */
	private static final Comparator<Method> METHOD_NAME_ORDER = new Comparator<Method>() {
		public int compare(Method m1, Method m2) {
			return m1.getName().compareTo(m2.getName());
		}
	};

	/** Getters carrying AffectsEquals, per class. */
	private static final Map<Class<?>, Method[]> EQUALS_METHODS = new ConcurrentHashMap<Class<?>, Method[]>();

	/** Getters carrying AffectsHashCode, per class. */
	private static final Map<Class<?>, Method[]> HASH_CODE_METHODS = new ConcurrentHashMap<Class<?>, Method[]>();

	private ObjectUtil() {
	}

	/**
	 * Null-safe equality: two nulls are equal; two arrays are compared element by element.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 == null || obj2 == null) {
			return false;
		}
		if (obj1.getClass().isArray() && obj2.getClass().isArray()) {
			return Arrays.deepEquals(new Object[] { obj1 }, new Object[] { obj2 });
		}
		return obj1.equals(obj2);
	}

	/**
	 * Null-safe equality that can ignore the order of two collections: with ignoreOrder, two
	 * collections are equal when they hold equal elements the same number of times, in any order.
	 * Other values are compared as by {@link #equals(Object, Object)}.
	 */
	public static boolean equals(Object obj1, Object obj2, boolean ignoreOrder) {
		if (!ignoreOrder || !(obj1 instanceof Collection) || !(obj2 instanceof Collection)) {
			return equals(obj1, obj2);
		}
		Collection<?> coll1 = (Collection<?>) obj1;
		Collection<?> coll2 = (Collection<?>) obj2;
		if (coll1.size() != coll2.size()) {
			return false;
		}
		List<Object> unmatched = new LinkedList<Object>(coll2);
		for (Object element : coll1) {
			boolean found = false;
			for (Iterator<Object> it = unmatched.iterator(); it.hasNext() && !found;) {
				if (equals(element, it.next())) {
					it.remove();
					found = true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the values of the getters marked {@link AffectsEquals}. The objects must be of the
	 * same class or one a subclass of the other; the getters of the more general class are used.
	 *
	 * @throws IllegalStateException when a getter cannot be called
	 */
	public static boolean equalsViaAnnotations(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 == null || obj2 == null) {
			return false;
		}
		Class<?> type;
		if (obj1.getClass().isInstance(obj2)) {
			type = obj1.getClass();
		} else if (obj2.getClass().isInstance(obj1)) {
			type = obj2.getClass();
		} else {
			return false;
		}
		Method[] methods = getAnnotatedGetters(type, AffectsEquals.class, EQUALS_METHODS);
		for (int i = 0; i < methods.length; i++) {
			if (!equals(invoke(methods[i], obj1), invoke(methods[i], obj2))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hash of the values of the getters marked {@link AffectsHashCode}, in getter name order.
	 *
	 * @throws IllegalStateException when a getter cannot be called
	 */
	public static int hashCodeViaAnnotations(Object obj) {
		Method[] methods = getAnnotatedGetters(obj.getClass(), AffectsHashCode.class, HASH_CODE_METHODS);
		int hash = 17;
		for (int i = 0; i < methods.length; i++) {
			Object value = invoke(methods[i], obj);
			hash = 31 * hash + (value == null ? 0 : Arrays.deepHashCode(new Object[] { value }));
		}
		return hash;
	}

	/**
	 * The getters a reflective toString shows by default: public instance methods without
	 * parameters whose name starts with "get" or "is", getClass aside, in name order. The
	 * collection may be changed by the caller.
	 */
	public static Collection<Method> getDefaultToStringMethods(Class<?> type) {
		List<Method> methods = new ArrayList<Method>();
		Method[] candidates = type.getMethods();
		for (int i = 0; i < candidates.length; i++) {
			if (isGetter(candidates[i]) && !"getClass".equals(candidates[i].getName())) {
				methods.add(candidates[i]);
			}
		}
		Collections.sort(methods, METHOD_NAME_ORDER);
		return methods;
	}

	/**
	 * Reflective text of the object from its default getters, e.g. "DefaultUser[email=a@b, id=4]".
	 */
	public static String toString(Object obj) throws IllegalAccessException, InvocationTargetException {
		return toString(obj, getDefaultToStringMethods(obj.getClass()));
	}

	/**
	 * Reflective text of the object from the given getters, in the collection's order, e.g.
	 * "DefaultUser[email=a@b, id=4]". Array values are shown element by element.
	 */
	public static String toString(Object obj, Collection<Method> methods)
			throws IllegalAccessException, InvocationTargetException {
		StringBuilder buf = new StringBuilder(getShortClassName(obj.getClass()));
		buf.append('[');
		boolean first = true;
		for (Method method : methods) {
			if (!first) {
				buf.append(", ");
			}
			first = false;
			Object value = method.invoke(obj);
			buf.append(getPropertyName(method)).append('=');
			if (value != null && value.getClass().isArray()) {
				String text = Arrays.deepToString(new Object[] { value });
				buf.append(text, 1, text.length() - 1);
			} else {
				buf.append(value);
			}
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * The class name without its package: "com.x.Outer$Inner" gives "Outer$Inner".
	 */
	public static String getShortClassName(Class<?> type) {
		String name = type.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	private static boolean isGetter(Method method) {
		String name = method.getName();
		return !Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0
				&& method.getReturnType() != Void.TYPE
				&& ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2));
	}

	private static String getPropertyName(Method method) {
		String name = method.getName();
		String property = name.startsWith("is") ? name.substring(2) : name.substring(3);
		return Character.toLowerCase(property.charAt(0)) + property.substring(1);
	}

	private static Object invoke(Method method, Object obj) {
		try {
			return method.invoke(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot call " + method, e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Error calling " + method, e.getCause());
		}
	}

	/**
	 * The public parameterless methods of the class that carry the annotation on their own
	 * declaration or on a declaration they override, in name order.
	 */
	private static Method[] getAnnotatedGetters(Class<?> type, Class<? extends Annotation> annotation,
			Map<Class<?>, Method[]> cache) {
		Method[] methods = cache.get(type);
		if (methods == null) {
			List<Method> found = new ArrayList<Method>();
			Method[] candidates = type.getMethods();
			for (int i = 0; i < candidates.length; i++) {
				if (candidates[i].getParameterTypes().length == 0
						&& !Modifier.isStatic(candidates[i].getModifiers())
						&& isAnnotated(type, candidates[i].getName(), annotation)) {
					found.add(candidates[i]);
				}
			}
			Collections.sort(found, METHOD_NAME_ORDER);
			methods = found.toArray(new Method[found.size()]);
			cache.put(type, methods);
		}
		return methods;
	}

	private static boolean isAnnotated(Class<?> type, String methodName, Class<? extends Annotation> annotation) {
		if (type == null) {
			return false;
		}
		try {
			if (type.getDeclaredMethod(methodName).isAnnotationPresent(annotation)) {
				return true;
			}
		} catch (NoSuchMethodException e) {
			// not declared here; look further up
		}
		if (isAnnotated(type.getSuperclass(), methodName, annotation)) {
			return true;
		}
		Class<?>[] interfaces = type.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (isAnnotated(interfaces[i], methodName, annotation)) {
				return true;
			}
		}
		return false;
	}
}
