// Stand-in helper of the vSphere Web Services SDK (vim25) stand-in: the JSON form in which the
// stand-in port (VimHttpPort) and the stand-in vCenter (stubs.vms) pass the vim25 types, in place
// of the SDK's SOAP binding.
package com.vmware.vim25;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Turns values into JSON and back, led by the type they are declared with. Data objects carry
 * their class name in "_type", so a subclass comes back as itself (a TraversalSpec in a list of
 * SelectionSpecs, a VmfsDatastoreInfo in a DatastoreInfo field). A value declared only as Object,
 * such as a property value, carries its class in "_t" unless it is a String or a Boolean.
 */
public final class VimJsonCodec {

	/**
	 * Encode and decode both recurse. encode picks a case by the runtime value and uses the
	 * declared type only to spot Object slots and list item types. decode picks a case by the JSON
	 * shape first, and by the declared raw class only for primitives.
	 */
	private static final String PACKAGE = "com.vmware.vim25.";

	private static final String TYPE = "_type";

	private static final String TAG = "_t";

	private static final String VALUE = "v";

	private static final String LIST_TAG = "List";

	private VimJsonCodec() {
	}

	public static JsonElement encode(Object value, Type declared) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (rawClass(declared) == Object.class) {
			return encodeTagged(value);
		}
		if (value instanceof String) {
			return new JsonPrimitive((String) value);
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof Enum) {
			return new JsonPrimitive(((Enum<?>) value).name());
		}
		if (value instanceof XMLGregorianCalendar) {
			return new JsonPrimitive(((XMLGregorianCalendar) value).toXMLFormat());
		}
		if (value instanceof List) {
			JsonArray array = new JsonArray();
			Type itemType = itemType(declared);
			for (Object item : (List<?>) value) {
				array.add(encode(item, itemType));
			}
			return array;
		}
		return encodeObject(value);
	}

	private static JsonElement encodeTagged(Object value) {
		if (value instanceof String) {
			return new JsonPrimitive((String) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		JsonObject tagged = new JsonObject();
		if (value instanceof List) {
			tagged.addProperty(TAG, LIST_TAG);
			// A list in an Object slot is encoded against the raw List type, so itemType gives
			// Object and each item is tagged too. For example, a Long 5 becomes
			// {"_t":"java.lang.Long","v":5}, and decode reads it back through Class.forName and
			// getAsLong.
			tagged.add(VALUE, encode(value, List.class));
		} else if (value instanceof XMLGregorianCalendar) {
			tagged.addProperty(TAG, XMLGregorianCalendar.class.getName());
			tagged.add(VALUE, encode(value, XMLGregorianCalendar.class));
		} else if (value instanceof Number || value instanceof Enum) {
			Class<?> valueClass = (value instanceof Enum) ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
			tagged.addProperty(TAG, valueClass.getName());
			tagged.add(VALUE, encode(value, valueClass));
		} else {
			return encodeObject(value);
		}
		return tagged;
	}

	private static JsonElement encodeObject(Object value) {
		Class<?> named = value.getClass();
		// an anonymous subclass goes as the class it extends
		while (named.isAnonymousClass()) {
			named = named.getSuperclass();
		}
		if (!named.getName().startsWith(PACKAGE)) {
			throw new IllegalArgumentException("Not a vim25 type: " + named.getName());
		}
		JsonObject json = new JsonObject();
		json.addProperty(TYPE, named.getSimpleName());
		try {
			// Fields of superclasses are included, so a PerfEntityMetric also carries entity. Null
			// fields are left out, and decodeObject then leaves them at their defaults after using
			// the no-argument constructor.
			for (Class<?> c = named; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (isDataField(field)) {
						field.setAccessible(true);
						Object fieldValue = field.get(value);
						if (fieldValue != null) {
							json.add(field.getName(), encode(fieldValue, field.getGenericType()));
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public static Object decode(JsonElement json, Type declared) {
		if (json == null || json.isJsonNull()) {
			return null;
		}
		Class<?> raw = rawClass(declared);
		if (json.isJsonObject()) {
			JsonObject object = json.getAsJsonObject();
			if (object.has(TAG)) {
				String tag = object.get(TAG).getAsString();
				return decode(object.get(VALUE), LIST_TAG.equals(tag) ? List.class : classForName(tag));
			}
			return decodeObject(object);
		}
		if (json.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			Type itemType = itemType(declared);
			for (JsonElement item : json.getAsJsonArray()) {
				list.add(decode(item, itemType));
			}
			return list;
		}
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (raw == Object.class) {
			return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
		}
		if (raw == String.class) {
			return primitive.getAsString();
		}
		if (raw == Boolean.class || raw == boolean.class) {
			return primitive.getAsBoolean();
		}
		if (raw == Integer.class || raw == int.class) {
			return primitive.getAsInt();
		}
		if (raw == Long.class || raw == long.class) {
			return primitive.getAsLong();
		}
		if (raw == Short.class || raw == short.class) {
			return primitive.getAsShort();
		}
		if (raw == Double.class || raw == double.class) {
			return primitive.getAsDouble();
		}
		if (raw == Float.class || raw == float.class) {
			return primitive.getAsFloat();
		}
		if (raw.isEnum()) {
			return enumValue(raw, primitive.getAsString());
		}
		if (XMLGregorianCalendar.class.isAssignableFrom(raw)) {
			try {
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(primitive.getAsString());
			} catch (DatatypeConfigurationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("Cannot read " + json + " as " + declared);
	}

	private static Object decodeObject(JsonObject json) {
		Class<?> named = classForName(PACKAGE + json.get(TYPE).getAsString());
		try {
			Object value = named.getDeclaredConstructor().newInstance();
			for (Class<?> c = named; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (isDataField(field) && json.has(field.getName())) {
						field.setAccessible(true);
						field.set(value, decode(json.get(field.getName()), field.getGenericType()));
					}
				}
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + named.getName(), e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> enumClass, String name) {
		return Enum.valueOf((Class) enumClass, name);
	}

	private static boolean isDataField(Field field) {
		return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
	}

	private static Class<?> classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown type: " + name, e);
		}
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return Object.class;
	}

	private static Type itemType(Type listType) {
		if (listType instanceof ParameterizedType) {
			return ((ParameterizedType) listType).getActualTypeArguments()[0];
		}
		return Object.class;
	}
}
