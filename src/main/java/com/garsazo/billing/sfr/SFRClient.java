/*
 * Adapts the PXInapp payment SDK to the AMABillingClient interface by turning the SDK's integer
 * result codes into AMA status notifications and showing its own French-language dialogs.
 * configChannel parses a length-prefixed byte blob into the app key and the known attributes. init
 * then reads both to create the SDK session and register this object as the payment callback, so
 * configuration has to come first. A purchase starts in requestPurchase, may pass through a
 * confirmation dialog that calls initiatePayment, and ends either there or in onPayment when the
 * SDK reports back. The dialog helpers share the single alert field, and most of them cancel
 * whatever dialog it holds before storing their own.
 */
package com.garsazo.billing.sfr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.garsazo.billingmanager.AMABillingClient;
import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAItemType;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SFRClient extends AMABillingClient implements PXInapp.PaymentCallback
 {
	private final String TAG = "SFRClient";
	/**
	 * Set by every constructor call, so getInstance returns the most recently built client, or
	 * null if none was built.
	 */
	private static SFRClient instance;
	
	/**
	 * Filled by configChannel from the start of the config blob and passed to PXInapp.create in
	 * init; stays empty if init runs before configChannel.
	 */
	private String sfrAppKey = "";
	
	private boolean testMode = false;
	/**
	 * Only keys already present here can be set by configChannel, so every attribute the client
	 * understands must be seeded in the constructor.
	 */
	private HashMap<String,Object> attributes = new HashMap<String,Object>();
	/**
	 * Holds the one dialog currently shown, so a new dialog can cancel the old one and dispose can
	 * close it.
	 */
	private AlertDialog alert;
	
	
	public SFRClient(Activity act, Handler evHandler)
	{
		super(act, evHandler);
		// Seeding "sfrtest" with an empty string lets configChannel match it, and it gives init a
		// non-null String to cast and compare even when no config arrives.
		attributes.put("sfrtest", "");
		// new Handler() binds to the Looper of the thread running the constructor, so this must
		// run on a thread that has one, normally the UI thread.
		asyncHandler = new Handler();
		instance = this;
	}

	@Override
	public void init() {
		super.init();
		
		// Only the text "true", in any letter case, turns test mode on; an empty or other value
		// turns it off.
		if(((String) attributes.get("sfrtest")).equalsIgnoreCase("true")) //$NON-NLS-1$
			testMode = true;
		else
			testMode = false;

		// The SDK session is created at once on the calling thread, and only the reporting of its
		// result is deferred below.
		final int result = PXInapp.create(mActivity,sfrAppKey,testMode);
		
		// The result is posted back through asyncHandler and then handed to an AsyncTask, so
		// notifyInitializationFinished runs on a background thread after init has returned.
		asyncHandler.post(new Runnable()
		{
			public void run()
			{
				new AsyncTask<Object, Object, Object>()
				{
					@Override
					protected Object doInBackground(Object... params)
					{
						try
						{
							// Result 1 is reported as success and -114 as failure.
							if(result == 1)
							{
								notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED);
							}
							else if(result == -114)
							{
								notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
							}
						}
						catch(SecurityException e)
						{
							e.printStackTrace();
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							notifyInitializationFinished(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED);
						}

						return null;
					}
				}.execute(new Object());
			}
		});
		
		// Registers onPayment to receive the SDK's asynchronous payment results after the session
		// is created.
		PXInapp.setPaymentCallback(this);
	}

	@Override
	public boolean requestPurchase(String sku) {

		// SENT is always reported first, before the SDK is queried, so listeners see it even when
		// the sku later fails to parse.
		notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SENT, sku);

		// The sku must be a decimal integer product id; otherwise parseInt throws
		// NumberFormatException out of this method.
		int ret = PXInapp.checkPayment(Integer.parseInt(sku));

		// -1 shows the "already in progress" text, because showProgressDialog receives true.
		if(ret == -1)
		{
			showProgressDialog(true);
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, sku); //Payment In Progress
		}
		else if(ret == Integer.parseInt(sku))//Payment Permission
		{
			System.out.println("Request Purchase payment ok ???");
			showPaymentSuccessDialog();
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, sku); //Payment Permission
		}
		else
		{
			// Any other value goes to the confirmation dialog, which decides from ret whether to
			// start a payment.
			showConfirmDialog(sku,ret);
		}
		
		// Returns true on every path that does not throw; the outcome arrives only through
		// notifications.
		return true;
	}

	@Override
	public void configChannel(byte[] configData) {
		// The blob is read big-endian, which is ByteBuffer's default: a 4-byte key length, the key
		// bytes, a 4-byte attribute count, then per attribute a 4-byte name length, the name, a
		// 4-byte value length and the value.
		ByteBuffer buf = ByteBuffer.wrap(configData);
		int keyLength = buf.getInt();
		byte[] key = new byte[keyLength];
		buf.get(key);
		// Bytes become text with the platform default charset; a short blob throws
		// BufferUnderflowException and a negative length throws NegativeArraySizeException.
		sfrAppKey = new String(key);
		int attrNo = buf.getInt();

	
		for (int i = 0; i < attrNo; i++)
		{
			int nameLength = buf.getInt();
			byte[] attrName = new byte[nameLength];
			buf.get(attrName);
			String name = new String(attrName);
			
			int valueLength = buf.getInt();
			byte[] attrVal = new byte[valueLength];
			buf.get(attrVal);
			String val = new String(attrVal);

			// Names are matched case-insensitively against the seeded keys and the stored key
			// keeps its original spelling, e.g. "SFRTEST"="true" updates "sfrtest"; names with no
			// match are dropped.
			Set<String> keys = attributes.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) 
			{
				String tag = it.next();
				if(tag.equalsIgnoreCase(name))
				{
					attributes.put(tag,val);
				}
			}
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Closes any visible dialog before the SDK is torn down, and clearing the field keeps
		// later helpers from cancelling it again.
		if (alert != null)
		{
			alert.cancel();
			alert = null;
		}

		try
		{
			// Any exception from the SDK teardown is swallowed so that dispose always completes.
			PXInapp.destroy();
		}
		catch(Exception e)
		{

		}
	}
	
	// Not supported on this channel, so we report it as unsupported and the game continues
	@Override
	public void getOwnedItems() 
	{	
		// The unsupported status is sent from a new thread, so the caller gets it after
		// getOwnedItems has returned rather than during the call.
		new Thread()
		{
			public void run()
			{
				notifyRetrievedItemsOwned(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, null);
			}
		}.start();
	}

	@Override
	public void getItemsDetails(ArrayList<String> itemsSkuList) 
    {
    	ArrayList<AMAItem> itemsDetails = new ArrayList<AMAItem>();
        
        try
        {
        	// Items are looked up in order, and the first id the SDK does not know aborts the
        	// whole request with ALL_ITEMS_FAILED, dropping items already gathered.
        	for (int i = 0; i < itemsSkuList.size(); i++)
        	{
        		PXInappProduct inAppItem = PXInapp.getInappProduct(Integer.parseInt(itemsSkuList.get(i)));
        		if(inAppItem!=null)
        		{
        			AMAItemType type =  AMAItemType.TYPE_UNKNOWN;
        			// Every item gets TYPE_UNKNOWN, its id rendered as text and a last field built
        			// from the amount, e.g. amount 100 gives "amount100".
        			AMAItem item = new AMAItem(null,""+inAppItem.id,type,inAppItem.priceString,"","amount"+ inAppItem.amount);
        			itemsDetails.add(item);
        		}
        		else
        		{
        			notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
        			return;
        		}
        	}

        	// An empty sku list reaches this line and reports success with an empty list.
        	notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, itemsDetails);
        } 
        catch (Exception e)
        { 	
        	// A non-numeric sku or any SDK exception is reported as a failure of all items.
        	notifyRetrievedItemsDetails(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, null);
			e.printStackTrace();
		}
    }

	@Override
	public void consumeItem(String sku) 
	{
        // Any negative SDK result counts as a failed consume, and zero or above as success.
        int res = PXInapp.clearPayment(Integer.parseInt(sku)); 
        if (res < 0)
        {
        	Log.i(TAG, "Consume Error " + res);
        	notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED, sku);
        }
        else
        {
        	Log.i(TAG, "Consume finished ok");
        	notifyConsumedFinished(AMAConsumptionStatus.CONSUMPTION_STATUS_SUCCEEDED, sku);
        } 
	}
	

	@Override
	protected void onPause() 
	{
	}
	

	@Override
	protected void onResume() 
	{
		// The SDK is resumed with the activity; pausing needs no SDK call here.
		PXInapp.resume();
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("activityResult SFR");
		// Always claims the result as handled without looking at it.
		return true;
	}
	
	public static SFRClient getInstance()
	{
		return instance;
	}

	@Override
	public void onPayment(PXInappProduct inappProduct, int result)
	{
		// A callback without a product is ignored entirely, with no notification and no dialog.
		if(inappProduct!=null)
		{
			if(result < 0)
			{
				String errorText = "";
		    	switch(result)
		    	{
		    		// In-progress only swaps in the "already in progress" dialog and returns, so
		    		// no status is sent and no error dialog is shown.
		    		case -1:
		    			Log.i(TAG, "Payment In Progress");
		    			showProgressDialog(true);
		    			return;
		    		case -3:
		    			Log.i(TAG, "Payment Error");
		    			errorText = "";
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+inappProduct.id);
		    			break;
		    		case -4://you able to buy via sms code
		    			Log.i(TAG, "Payment Timeout -> go to buy with code");
		    			
		    			// When the SDK asks for an SMS code, no dialog or notification is sent
		    			// here. Otherwise the payment failed, with the generic error dialog and no
		    			// extra text.
		    			if (PXInapp.getPaymentAskforSmsCode() == 1)
		        		{
		        			System.out.println("ASK FOR SMS -> TIMEOUT ERROR");
		        			return;
		        		}
		    			
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+inappProduct.id);
		    			break;
		    		case -116:
		    			Log.i(TAG, "Already Purchased");
		    			// Each specific error sets a French reason that ends in a space, so it
		    			// joins cleanly with the fixed text in showErrorDialog.
		    			errorText = "Produit déjà acheté. ";
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, ""+inappProduct.id);
		    			break;
		    		case -5:
		    			Log.i(TAG, "Insufficient Credit");
		    			errorText = "Vos fonds sont insuffisants pour poursuivre votre achat. ";
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+inappProduct.id); //Payment Failed
		    			break;
		    		case -101:
		    			Log.i(TAG, "Baaaaad Product");
		    			errorText = "Produit indisponible. ";
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, ""+inappProduct.id); //Invalid item
		    			break;
		    		// Unlisted negative codes are reported as FAILED and get the generic error
		    		// text.
		    		default:
		    			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+inappProduct.id); //Payment Failed
		    	}
		    	
		    	// Reached by every negative code that did not return early above.
		    	showErrorDialog(errorText);
			}
			else
			{
				// Any result of zero or above is treated as a successful payment.
				showPaymentSuccessDialog();
				notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, ""+inappProduct.id); //PAYMENT_STATUS_SUCCEEDED
			}
		}
	}
	
	/**
	 * Shared title text shown on a red band at the top of every dialog built here.
	 */
	String DIALOG_TITLE = " Paiement SFR ";
	void showConfirmDialog(final String prodId,final int ret)
	{
		// The product is fetched before any UI is built; an unknown id reports INVALID_ITEM and
		// shows the error dialog instead.
		final PXInappProduct inAppProduct = PXInapp.getInappProduct(Integer.parseInt(prodId));
		if(inAppProduct == null)
		{
			notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, prodId);
			showErrorDialog("Produit indisponible. ");
			return;
		}
		
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(mActivity);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		titleView.setText(DIALOG_TITLE);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		titleView.setBackgroundColor(Color.RED);
		layout.addView(titleView);

		View v = new View(mActivity);
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
		layout.addView(v);

		TextView textView = new TextView(mActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		textView.setText("Choisir CONFIRMER afin d'effectuer l'achat pour " + inAppProduct.priceString);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout)
				.setPositiveButton("Confirmer", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// A payment is started only when checkPayment returned -2; if
						// initiatePayment returns a negative value, the coverage warning is shown
						// and CHECK_CONNECTION is sent with an empty sku.
						if(ret == -2)
						{
							if(PXInapp.initiatePayment(Integer.parseInt(prodId)) < 0)
							{
								showSendImpossibleDialog(inAppProduct);
								notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CHECK_CONNECTION,""); //Payment Check Connection
							}
							else
							{
								// After a successful initiatePayment the "please wait" text is
								// shown, because showProgressDialog receives false, while
								// onPayment waits for the SDK's answer.
								showProgressDialog(false);
							}
						}
						else if(PXInapp.getPaymentAskforSmsCode() == 1)
						{
		        			System.out.println("ASK FOR SMS -> de la bun inceput plm");
						}
						else
						{
							System.out.println("ASK FOR SMS -> incearca dar nu e ok");							
						}
					}
				})
				.setNegativeButton("Retour", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, prodId); //PAYMENT_STATUS_CANCELED
					}
				}).setNeutralButton("Conditions", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Opening the terms also cancels the purchase, so the caller must request
						// it again afterwards.
						notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, prodId); //PAYMENT_STATUS_CANCELED

						GotoCGV();
					}
				});

		alert = builder.create();
		// Not cancelable, so the dialog closes only through one of its three buttons.
		alert.setCancelable(false);
		alert.show();
	}
	
	
	void showProgressDialog(boolean inProgress)
	{
		String textInProgress = "Un paiment est déjà en cours...";
		String textPleaseWait = "La demande de paiement est en cours, veuillez patienter quelques secondes...";
		// Cancels the previous dialog first, so the progress dialog replaces it rather than
		// stacking on top of it.
		dismissDialog();

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(mActivity);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		titleView.setText(DIALOG_TITLE);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		titleView.setBackgroundColor(Color.RED);
		layout.addView(titleView);

		View v = new View(mActivity);
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
		layout.addView(v);

		TextView textView = new TextView(mActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		if(inProgress)
			textView.setText(textInProgress);
		else
			textView.setText(textPleaseWait);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Has no buttons and cannot be cancelled, so it stays up until another helper or dispose
		// cancels it through alert.
		builder.setView(layout);
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	void showSendImpossibleDialog(final PXInappProduct inAppProduct)
	{
		dismissDialog();

		final LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(mActivity);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		titleView.setText(DIALOG_TITLE);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		titleView.setBackgroundColor(Color.RED);
		layout.addView(titleView);

		View v = new View(mActivity);
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
		layout.addView(v);

		TextView textView = new TextView(mActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		textView.setText("Le paiement n'a pu se faire correctement! S'il vous plaît vérifiez votre couverture!");
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout)
		.setNegativeButton("Retour", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// FAILED is sent only when the user closes this dialog, not when it is first
				// shown.
				notifyPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, ""+inAppProduct.id); //Payment Failed
				if (alert != null)
				{
					alert.cancel();
					alert = null;
				}
			}
		});
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	void showPaymentSuccessDialog()
	{
		dismissDialog();

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(mActivity);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		titleView.setText(DIALOG_TITLE);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		titleView.setBackgroundColor(Color.RED);
		layout.addView(titleView);

		View v = new View(mActivity);
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
		layout.addView(v);

		TextView textView = new TextView(mActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		textView.setText("Le paiement est accepté! Vous recevrez votre article sous peu.");
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout)
		.setNegativeButton("Fermer", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (alert != null)
				{
					alert.cancel();
					alert = null;
				}
			}
		});
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}	
	
	/**
	 * errorText is placed between a fixed opening and closing sentence; an empty string leaves
	 * just the generic message.
	 */
	void showErrorDialog(String errorText)
	{
		dismissDialog();

		final String textBody = "L'achat n'a pu se faire correctement! " + errorText + "Réessayez plus tard!";

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(mActivity);
		titleView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		titleView.setText(DIALOG_TITLE);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		titleView.setBackgroundColor(Color.RED);
		layout.addView(titleView);

		View v = new View(mActivity);
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
		layout.addView(v);

		TextView textView = new TextView(mActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		textView.setTextAppearance(mActivity, android.R.attr.textAppearanceLarge);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		textView.setText(textBody);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// The listener does nothing because AlertDialog buttons dismiss their dialog by default;
		// alert still refers to it afterwards.
		builder.setView(layout).setNegativeButton("Fermer", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		
		alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}	
	
	/**
	 * Cancels whatever dialog alert currently holds and leaves the field set.
	 */
	void dismissDialog()
	{
		if (alert != null)
		{
			alert.cancel();
		}
	}

	/**
	 * Used only by init to post the initialization result; assigned in the constructor.
	 */
	Handler asyncHandler;
	
	private void GotoCGV()
	{
		// The SDK supplies the page address; a null URL does nothing, so the user sees no dialog
		// and no browser.
		String url = PXInapp.getUrl("CGV");
		if(url == null)
			return;
		
		Intent browser = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		browser.setData(uri);
		// Opens the address with whatever app handles ACTION_VIEW for it, usually a browser.
		mActivity.startActivity(browser);
	}
}
