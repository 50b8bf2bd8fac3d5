/*
 * Kind of an AMAItem, held in its type field; one value is defined.
 */
package com.garsazo.billingmanager;

public enum AMAItemType
{
	TYPE_UNKNOWN
}
