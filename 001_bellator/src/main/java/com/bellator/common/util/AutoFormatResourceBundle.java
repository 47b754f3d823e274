package com.bellator.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A resource bundle whose texts can be filled in with arguments in MessageFormat style
 * ("{0} of {1}").
 */
public class AutoFormatResourceBundle {

	private final ResourceBundle bundle;

	/**
	 * Loads the bundle of the base name for the default locale (e.g. "com.x.Strings" from
	 * com/x/Strings.properties on the class path).
	 *
	 * @throws MissingResourceException when no such bundle exists
	 */
	public AutoFormatResourceBundle(String baseName) {
		this.bundle = ResourceBundle.getBundle(baseName);
	}

	/**
	 * Loads the bundle from properties text (UTF-8, else ISO 8859-1); the stream is read to
	 * its end but left open.
	 *
	 * @throws IOException when the stream is missing (null) or cannot be read
	 */
	public AutoFormatResourceBundle(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("No resource bundle stream");
		}
		this.bundle = new PropertyResourceBundle(is);
	}

	/**
	 * The text of the key, as it stands.
	 *
	 * @throws MissingResourceException when the bundle has no such key
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}

	/**
	 * The text of the key with the arguments put in (MessageFormat).
	 *
	 * @throws MissingResourceException when the bundle has no such key
	 */
	public String getString(String key, Object[] args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
