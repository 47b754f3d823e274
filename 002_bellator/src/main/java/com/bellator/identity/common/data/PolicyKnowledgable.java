package com.bellator.identity.common.data;

import java.util.Date;

/**
 * A device that enforces policy and knows when its policy was last updated.
 */
public interface PolicyKnowledgable {

	Date getPolicyLastUpdate();

	void setPolicyLastUpdate(Date policyLastUpdate);

	boolean isHighAvailability();
}
