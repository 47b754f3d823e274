/*
 * Anti-spyware product status, adding nothing to the scanning product fields.
 */
package com.bellator.identity.common.data.stats;

public class AntiSpywareProductStatus extends AbstractScanningProductStatus
{
	private static final long serialVersionUID = -422634936721270841L;

}
