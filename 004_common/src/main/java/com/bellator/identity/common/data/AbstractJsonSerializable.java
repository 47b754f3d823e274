package com.bellator.identity.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * A partial implementation of an object capable of reading and writing itself as JSON.
 *
 * @param <T>  The type representing itself.
 */
public abstract class AbstractJsonSerializable<T extends JsonSerializable> extends AbstractObject
	implements JsonSerializable<T>, Serializable {

	/**
	 * Shared by all instances; only fields marked with the Expose annotation are read or written.
	 */
	private static final Gson GSON = new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.create();

	protected AbstractJsonSerializable() {
		super();
		// Runs from the base constructor, before subclass field initializers, so overrides must
		// not rely on subclass fields.
		initTypeAdapters();
	}

	/**
	 * Gets the Gson object used to serialize and deserialize self.
	 *
	 * @return  The Gson object.
	 */
	protected Gson getGson() {
		return AbstractJsonSerializable.GSON;
	}

	/**
	 * Initializes the type adapters used.
	 */
	protected void initTypeAdapters() {
		/* Nothing happens in base version. */
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toJson() {
		return getGson().toJson(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T fromJson(String jsonString) {
		// Returns a new instance of the runtime class and leaves this object unchanged.
		return (T) getGson().fromJson(jsonString, getClass());
	}

	/**
	 * Retrieve a JSON element.
	 *
	 * @return The JSON element.
	 */
	@Override
	public JsonElement getJsonElement() {
		return getGson().toJsonTree(this);
	}

	/**
	 * Assign self values from a specified JSON element.
	 *
	 * @param jsonElement
	 *            The JSON element.
	 */
	@Override
	public void setJsonElement(JsonElement jsonElement) {
		AbstractJsonSerializable<T> existing = this;

		// Hand Gson this instance so the parsed values are written into it
		InstanceCreator<AbstractJsonSerializable<T>> creator = new InstanceCreator<AbstractJsonSerializable<T>>() {
			@Override
			public AbstractJsonSerializable<T> createInstance(Type type) {
				return existing;
			}
		};
		// The derived builder keeps the Expose-only setting; fields missing from the element keep
		// their current values.
		getGson().newBuilder().registerTypeAdapter(getClass(), creator).create().fromJson(jsonElement, getClass());
	}

}
