/*
 * Outcome of channel start-up, carried as obj of an INITIALIZATION_FINISHED message.
 */
package com.garsazo.billingmanager;

public enum AMAInitializationStatus
{
	INITIALIZATION_STATUS_SUCCEEDED,
	INITIALIZATION_STATUS_FAILED
}
