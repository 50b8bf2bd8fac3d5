/*
 * Stand-in for Pixtel's in-app SDK, not the SDK: a plain billing service that lets SFRClient run.
 * Nothing is ever paid by itself: only a test's call to settlePayment ends a payment. addProduct,
 * putUrl, settlePayment, askForSmsCode and reset are the test's calls to set it up.
 */
package fr.pixtel.pxinapp;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class PXInapp
{
	public interface PaymentCallback
	{
		void onPayment(PXInappProduct inappProduct, int result);
	}

	/** The key and test flag of the last create. */
	public static String appKey;
	public static boolean testMode;

	private static boolean created;
	private static PaymentCallback callback;
	private static int askForSmsCode;
	private static final HashMap<Integer, PXInappProduct> products = new HashMap<Integer, PXInappProduct>();
	private static final HashMap<String, String> urls = new HashMap<String, String>();
	private static final HashSet<Integer> pending = new HashSet<Integer>();
	private static final HashSet<Integer> paid = new HashSet<Integer>();

	/** 1 when created, -114 when the app key is empty. */
	public static int create(Activity activity, String key, boolean test)
	{
		appKey = key;
		testMode = test;
		created = key != null && key.length() > 0;
		return created ? 1 : -114;
	}

	public static void setPaymentCallback(PaymentCallback paymentCallback)
	{
		callback = paymentCallback;
	}

	public static PXInappProduct getInappProduct(int id)
	{
		return products.get(id);
	}

	/** -1 while a payment is pending, the id when paid and not cleared, else -2: a payment may start. */
	public static int checkPayment(int id)
	{
		if (pending.contains(id))
			return -1;
		return paid.contains(id) ? id : -2;
	}

	/** 0 when the payment is pending, negative when no SDK is created. */
	public static int initiatePayment(int id)
	{
		if (!created)
			return -1;
		pending.add(id);
		return 0;
	}

	public static int getPaymentAskforSmsCode()
	{
		return askForSmsCode;
	}

	public static int clearPayment(int id)
	{
		return paid.remove(id) ? 0 : -1;
	}

	public static String getUrl(String name)
	{
		return urls.get(name);
	}

	public static void resume()
	{
		Log.i("PXInapp", "resume");
	}

	public static void destroy()
	{
		created = false;
		callback = null;
		pending.clear();
	}

	public static void addProduct(PXInappProduct product)
	{
		products.put(product.id, product);
	}

	public static void putUrl(String name, String url)
	{
		urls.put(name, url);
	}

	/** Ends the pending payment, marks it paid when result is 0 or more, and hands it to the callback. */
	public static void settlePayment(int id, int result)
	{
		pending.remove(id);
		if (result >= 0)
			paid.add(id);
		if (callback != null)
			callback.onPayment(products.get(id), result);
	}

	public static void askForSmsCode()
	{
		askForSmsCode = 1;
	}

	/** Forgets everything: catalogue, URLs, payments and settings. */
	public static void reset()
	{
		destroy();
		products.clear();
		urls.clear();
		paid.clear();
		askForSmsCode = 0;
	}
}
