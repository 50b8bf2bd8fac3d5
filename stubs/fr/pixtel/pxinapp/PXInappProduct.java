/*
 * Stand-in for Pixtel's in-app SDK, not the SDK: a product of the stand-in's catalogue.
 */
package fr.pixtel.pxinapp;

public class PXInappProduct
{
	public int id;
	public String priceString;
	public int amount;

	public PXInappProduct(int id, String priceString, int amount)
	{
		this.id = id;
		this.priceString = priceString;
		this.amount = amount;
	}
}
