package com.bellator.identity.common.data;

import java.util.List;

/**
 * Components that can require specific health products. The flag says whether the definition list
 * must be matched.
 */
public interface DefineableProductHealthCheckComponent {
	
	/**
	 * @return the healthProductDefinitions
	 */
	public List<HealthProductDefinition> getHealthProductDefinitions();
	
	/**
	 * @param healthProductDefinitions the healthProductDefinitions to set
	 */
	public void setHealthProductDefinitions(List<HealthProductDefinition> healthProductDefinitions);

	/**
	 * @return the specificHealthProductsRequired
	 */
	public boolean isSpecificHealthProductsRequired();
	
	/**
	 * @param specificHealthProductsRequired the specificHealthProductsRequired to set
	 */
	public void setSpecificHealthProductsRequired(boolean specificHealthProductsRequired);
}
