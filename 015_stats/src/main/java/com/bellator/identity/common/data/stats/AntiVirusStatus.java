/*
 * Anti-virus status whose product collection holds AntiVirusProductStatus entries only.
 */
package com.bellator.identity.common.data.stats;

public class AntiVirusStatus extends AbstractScanningStatus<AntiVirusProductStatus> 
{
	private static final long serialVersionUID = -5837473105981872770L;

}
