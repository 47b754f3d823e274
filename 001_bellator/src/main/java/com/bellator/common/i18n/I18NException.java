package com.bellator.common.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An exception whose message is a key in a resource bundle, filled in with arguments
 * (MessageFormat style) when the message is read. getMessage gives the text for the default
 * locale; when the bundle or the key is missing it gives the key (with the arguments).
 */
public class I18NException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String bundleName;

	private final String key;

	private final Object[] args;

	public I18NException(String bundleName, String key) {
		this(bundleName, key, null, null);
	}

	public I18NException(String bundleName, String key, Object[] args) {
		this(bundleName, key, args, null);
	}

	public I18NException(String bundleName, String key, Throwable cause) {
		this(bundleName, key, null, cause);
	}

	public I18NException(String bundleName, String key, Object[] args, Throwable cause) {
		super(key, cause);
		this.bundleName = bundleName;
		this.key = key;
		this.args = args;
	}

	@Override
	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

	private String getMessage(Locale locale) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(bundleName, locale).getString(key);
		} catch (MissingResourceException e) {
			return args == null || args.length == 0 ? key : key + " " + java.util.Arrays.toString(args);
		}
		return args == null ? pattern : MessageFormat.format(pattern, args);
	}
}
