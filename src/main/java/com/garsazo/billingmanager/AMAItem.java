package com.garsazo.billingmanager;

import java.io.Serializable;

/**
 * One item of a channel's catalogue. Serializable, so a list of items can travel in a Message.
 */
public class AMAItem implements Serializable
{
	public final String title;
	public final String sku;
	public final AMAItemType type;
	public final String price;
	public final String description;
	public final String extra;

	public AMAItem(String title, String sku, AMAItemType type, String price, String description, String extra)
	{
		this.title = title;
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.description = description;
		this.extra = extra;
	}
}
