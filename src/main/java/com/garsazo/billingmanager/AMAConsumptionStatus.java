/*
 * Outcome of a consumeItem request, carried as obj of a CONSUMED_FINISHED message.
 */
package com.garsazo.billingmanager;

public enum AMAConsumptionStatus
{
	CONSUMPTION_STATUS_SUCCEEDED,
	CONSUMPTION_STATUS_FAILED
}
