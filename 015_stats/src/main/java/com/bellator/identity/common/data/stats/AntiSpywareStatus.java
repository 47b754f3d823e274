/*
 * Anti-spyware status whose product collection holds AntiSpywareProductStatus entries only.
 */
package com.bellator.identity.common.data.stats;

public class AntiSpywareStatus extends AbstractScanningStatus<AntiSpywareProductStatus> 
{
 	private static final long serialVersionUID = 1370093718797029976L;

}
