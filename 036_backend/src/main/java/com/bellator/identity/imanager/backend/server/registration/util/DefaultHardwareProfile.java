/*
 * A hardware fingerprint whose overall device match threshold is set per instance, while the
 * non-dockable and non-unique thresholds are fixed; the base class parses the signatures and reads
 * these getters inside implies.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

/**
 * A hardware fingerprint that supports external configuration of the matching
 * threshold.
 * 
 * <p>
 * <b>Serialization format</b>: {@code NetSignatures;DiskSignatures:NonDockableSignatures:NonUniqueSignatures}
 * </p>
 * 
 */
public final class DefaultHardwareProfile extends AbstractHardwareProfile {
	/**
	 * Used only as the non-dockable threshold, not as a fallback for the device threshold.
	 */
	private static final float DEFAULT_THRESHOLD = 0.5f;
	private static final float NON_UNIQUE_THRESHOLD = 0.80f;

	/**
	 * Compared against the count-weighted disk and network match; with 0.75, three of four
	 * reference signatures must be present.
	 */
	private float threshold;

	public DefaultHardwareProfile(String netSignatures,
			String diskSignatures, String nonDockSignatures,
			String nonUniqueSignatures, float threshold) {
		super(netSignatures, diskSignatures, nonDockSignatures,
				nonUniqueSignatures);
		this.threshold = threshold;
	}

	public DefaultHardwareProfile(String hardwareProfileString, float threshold) {
		super(hardwareProfileString);
		this.threshold = threshold;
	}

	@Override
	protected float getDeviceMatchThreshold() {
		return this.threshold;
	}

	@Override
	protected float getNonDockableMatchThreshold() {
		return DEFAULT_THRESHOLD;
	}

	@Override
	protected float getNonUniqueMatchThreshold() {
		return NON_UNIQUE_THRESHOLD;
	}

}
