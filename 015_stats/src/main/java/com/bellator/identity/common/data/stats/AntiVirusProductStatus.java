/*
 * Anti-virus product status, adding nothing to the scanning product fields.
 */
package com.bellator.identity.common.data.stats;

public class AntiVirusProductStatus extends AbstractScanningProductStatus 
{
	private static final long serialVersionUID = 2296107555928047149L;

}
