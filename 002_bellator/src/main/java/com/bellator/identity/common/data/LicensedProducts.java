package com.bellator.identity.common.data;

/**
 * The products a licence can grant. A licence lists them as a bit vector in which bit number
 * productId is set for each licensed product.
 */
public enum LicensedProducts {
	STRATUSPHERE_ASSESSMENT((byte) 0),
	STRATUSPHERE_DIAGNOSTICS((byte) 1),
	STRATUSPHERE_FIT_SERVER((byte) 2),
	PROFILE_UNITY_PRO((byte) 3);

	private final byte productId;

	private LicensedProducts(byte productId) {
		this.productId = productId;
	}

	public byte getProductId() {
		return productId;
	}

	/**
	 * The bit vector of the given products: bit number productId set for each of them.
	 */
	public static int getVectorValue(LicensedProducts[] products) {
		int vector = 0;
		for (LicensedProducts product : products) {
			vector |= 1 << product.getProductId();
		}
		return vector;
	}

	/**
	 * Tells whether this product's bit is set in the given bit vector of licensed products.
	 */
	public boolean isLicensed(int licensedProducts) {
		return (licensedProducts & (1 << productId)) != 0;
	}
}
