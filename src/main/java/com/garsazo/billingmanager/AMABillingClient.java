/*
 * Base for a billing channel: a subclass carries out the requests and reports each outcome through
 * the protected notify methods, which all lead into send. send builds a pooled Message with the
 * status as obj and an optional sku or item list, then runs the Handler at once, so a notify call
 * returns only after the game has handled the event. init hooks the application-wide lifecycle
 * callbacks so that onPause and onResume fire for the bound activity only, and dispose removes
 * them; the constructor registers nothing.
 */
package com.garsazo.billingmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A billing channel. Every event reaches the game's Handler as a Message: what names the event,
 * obj is its status, and the data Bundle carries "sku" or "items" where the event has one. The
 * Handler runs on the thread that notifies.
 */
public abstract class AMABillingClient
{
	/**
	 * Values of Message.what, one per notify method.
	 */
	public static final int INITIALIZATION_FINISHED = 1;
	public static final int PURCHASE_STATE_CHANGED = 2;
	public static final int RETRIEVED_ITEMS_OWNED = 3;
	public static final int RETRIEVED_ITEMS_DETAILS = 4;
	public static final int CONSUMED_FINISHED = 5;

	protected Activity mActivity;
	private final Handler mEventHandler;

	/**
	 * Registered on the Application, so it hears about every activity; the identity checks forward
	 * only the bound activity's pauses and resumes.
	 */
	private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks()
	{
		public void onActivityResumed(Activity activity)
		{
			if (activity == mActivity)
				onResume();
		}

		public void onActivityPaused(Activity activity)
		{
			if (activity == mActivity)
				onPause();
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		public void onActivityStarted(Activity activity)
		{
		}

		public void onActivityStopped(Activity activity)
		{
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		public void onActivityDestroyed(Activity activity)
		{
		}
	};

	public AMABillingClient(Activity act, Handler evHandler)
	{
		mActivity = act;
		mEventHandler = evHandler;
	}

	/**
	 * From here on onPause and onResume follow the activity's own pauses and resumes.
	 */
	public void init()
	{
		mActivity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
	}

	public void dispose()
	{
		// After this, onPause and onResume are no longer called for the activity.
		mActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
	}

	public abstract boolean requestPurchase(String sku);

	public abstract void configChannel(byte[] configData);

	public abstract void getOwnedItems();

	public abstract void getItemsDetails(ArrayList<String> itemsSkuList);

	public abstract void consumeItem(String sku);

	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	protected abstract void onPause();

	protected abstract void onResume();

	protected void notifyInitializationFinished(AMAInitializationStatus status)
	{
		send(INITIALIZATION_FINISHED, status, null, null);
	}

	protected void notifyPurchaseStateChanged(AMAPaymentStatus status, String sku)
	{
		send(PURCHASE_STATE_CHANGED, status, sku, null);
	}

	protected void notifyRetrievedItemsOwned(AMARetrieveItemsStatus status, ArrayList<AMAItem> items)
	{
		send(RETRIEVED_ITEMS_OWNED, status, null, items);
	}

	protected void notifyRetrievedItemsDetails(AMARetrieveItemsStatus status, ArrayList<AMAItem> items)
	{
		send(RETRIEVED_ITEMS_DETAILS, status, null, items);
	}

	protected void notifyConsumedFinished(AMAConsumptionStatus status, String sku)
	{
		send(CONSUMED_FINISHED, status, sku, null);
	}

	private void send(int what, Object status, String sku, ArrayList<AMAItem> items)
	{
		Message msg = Message.obtain(mEventHandler, what, status);
		Bundle data = msg.getData();
		// Keys are added only for non-null values, so a receiver tells missing data by containsKey
		// rather than by a null.
		if (sku != null)
			data.putString("sku", sku);
		if (items != null)
			data.putSerializable("items", items);
		// dispatchMessage calls handleMessage on this thread instead of queueing the message on
		// the Handler's looper.
		mEventHandler.dispatchMessage(msg);
	}
}
