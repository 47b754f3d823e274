package com.bellator.common.util;

/**
 * Compares objects by what a translator turns them into; the translations must be Comparable
 * (or null, which sorts first).
 */
public class ObjectTranslatorComparator extends NullComparator {

	private static final long serialVersionUID = 1L;

	private final ObjectTranslator translator;

	public ObjectTranslatorComparator(ObjectTranslator translator) {
		this.translator = translator;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Comparable getComparableObject(Object obj) {
		return (Comparable) translator.translateObject(obj);
	}
}
