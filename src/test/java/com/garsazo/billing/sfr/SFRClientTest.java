/*
 * Robolectric tests drive an SFRClient against PXInapp, an in-process billing service whose
 * payments end only when a test calls settlePayment. Every event reaches a Handler that records
 * the notifying thread and queues the message. next() first idles the main looper and then waits
 * up to five seconds, so it catches events sent on the main thread and events sent from other
 * threads. Dialogs are read through the latest dialog and clicked by button. Tests that need a
 * created PXInapp call start(), which configures a key and waits for a successful init.
 */
package com.garsazo.billing.sfr;

import static com.garsazo.billingmanager.AMABillingClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsazo.billingmanager.AMAConsumptionStatus;
import com.garsazo.billingmanager.AMAInitializationStatus;
import com.garsazo.billingmanager.AMAItem;
import com.garsazo.billingmanager.AMAPaymentStatus;
import com.garsazo.billingmanager.AMARetrieveItemsStatus;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SFRClientTest
{
	/**
	 * Filled on whichever thread notifies and drained by the test thread; the blocking poll lets
	 * the test wait for events from a background thread.
	 */
	private final LinkedBlockingQueue<Message> events = new LinkedBlockingQueue<Message>();
	/**
	 * Written by the notifying thread and read by the test thread, hence volatile.
	 */
	private volatile Thread eventThread;
	private ActivityController<Activity> controller;
	private SFRClient client;

	@Before
	public void setUp()
	{
		// PXInapp keeps its catalogue, payments and callback in static fields that outlive a test,
		// so each test starts from a reset with only product 7, priced "0,99 €".
		PXInapp.reset();
		PXInapp.addProduct(new PXInappProduct(7, "0,99 €", 5));
		controller = Robolectric.buildActivity(Activity.class).setup();
		// Although the Handler is bound to the main looper, the base class dispatches directly, so
		// handleMessage runs on the thread that notified and eventThread records that thread.
		client = new SFRClient(controller.get(), new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				eventThread = Thread.currentThread();
				events.add(msg);
			}
		});
	}

	/** Key, then attribute names and values, as configChannel reads them. */
	private static byte[] config(String... strings)
	{
		// 256 bytes is enough for the short strings used here; longer input would throw
		// BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(256);
		for (int i = 0; i < strings.length; i++)
		{
			// Each string is a big-endian int length followed by its bytes.
			buf.putInt(strings[i].length()).put(strings[i].getBytes());
			// After the key comes the number of name/value pairs: five strings give (5 - 1) / 2 =
			// 2, and config("app-key") alone gives 0, for 4 + 7 + 4 = 15 bytes in all.
			if (i == 0)
				buf.putInt((strings.length - 1) / 2);
		}
		return Arrays.copyOf(buf.array(), buf.position());
	}

	private void start()
	{
		client.configChannel(config("app-key"));
		client.init();
		assertEquals(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED, next(INITIALIZATION_FINISHED).obj);
	}

	private Message next(int what)
	{
		// Idling runs work already posted to the main looper, such as events from dialog clicks,
		// before the poll waits for events from other threads.
		shadowOf(Looper.getMainLooper()).idle();
		try
		{
			Message msg = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no event", msg);
			// Events must arrive in the expected order; an unexpected what fails the test instead
			// of being skipped.
			assertEquals(what, msg.what);
			return msg;
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	private void expectPurchase(AMAPaymentStatus status, String sku)
	{
		Message msg = next(PURCHASE_STATE_CHANGED);
		assertEquals(status, msg.obj);
		assertEquals(sku, msg.getData().getString("sku"));
	}

	private void expectNoEvent()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Idles first so that posted work that might notify has run; on failure the message lists
		// the queued events.
		assertTrue(events.toString(), events.isEmpty());
	}

	private AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The text of the dialog on screen. */
	private String shown()
	{
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		// The text is read from the TextView at index 2 of the dialog's view.
		return ((TextView) layout.getChildAt(2)).getText().toString();
	}

	private void click(int button)
	{
		// Idling after the click lets work posted by the button's listener run before the test
		// checks for events or dialogs.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void configuresAndStartsOffTheCallingThread()
	{
		// Two pairs follow the key; the test expects "SFRTEST" set to "True" to turn test mode on,
		// while initFailsWithoutKey shows "sfrtest" set to "no" leaving it off.
		client.configChannel(config("app-key", "other", "x", "SFRTEST", "True"));
		client.init();
		assertEquals(AMAInitializationStatus.INITIALIZATION_STATUS_SUCCEEDED, next(INITIALIZATION_FINISHED).obj);
		// The init event was sent from a thread other than the main looper's.
		assertNotSame(Looper.getMainLooper().getThread(), eventThread);
		assertEquals("app-key", PXInapp.appKey);
		assertTrue(PXInapp.testMode);

		// A payment settled with no purchase request still reaches the callback that init
		// registered: result 0 gives SUCCEEDED, with the sku as the product id in decimal.
		PXInapp.settlePayment(7, 0);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, "7");
	}

	@Test
	public void initFailsWithoutKey()
	{
		// An empty key makes PXInapp.create return -114, which the test expects to end as FAILED.
		client.configChannel(config("", "sfrtest", "no"));
		client.init();
		assertEquals(AMAInitializationStatus.INITIALIZATION_STATUS_FAILED, next(INITIALIZATION_FINISHED).obj);
		assertFalse(PXInapp.testMode);
	}

	@Test
	public void buysAnItem()
	{
		start();
		// The request reports SENT at once, before the user answers the confirmation dialog, which
		// shows the catalogue price.
		assertTrue(client.requestPurchase("7"));
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		assertTrue(shown().endsWith("l'achat pour 0,99 €"));

		// Confirming starts the payment: a waiting dialog appears and the payment is pending (-1),
		// but no event is sent until a result arrives.
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog wait = dialog();
		assertTrue(shown().startsWith("La demande de paiement est en cours"));
		assertEquals(-1, PXInapp.checkPayment(7));
		expectNoEvent();

		// Result -1 closes the waiting dialog and shows the in-progress message, again with no
		// event.
		PXInapp.settlePayment(7, -1);
		assertFalse(wait.isShowing());
		assertEquals("Un paiment est déjà en cours...", shown());
		expectNoEvent();

		PXInapp.settlePayment(7, 0);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, "7");
		assertTrue(shown().startsWith("Le paiement est accepté"));
	}

	@Test
	public void purchaseOfPendingPaidOrUnknownItemsEndsWithoutConfirmation()
	{
		start();
		// A payment already pending before the request yields SENT, then IN_PROGRESS, and no
		// confirmation dialog.
		PXInapp.initiatePayment(7);
		client.requestPurchase("7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_IN_PROGRESS, "7");
		assertEquals("Un paiment est déjà en cours...", shown());

		// Result 3 is not negative, so item 7 is marked paid; a later request for it then goes
		// from SENT straight to SUCCEEDED.
		PXInapp.settlePayment(7, 3);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, "7");
		client.requestPurchase("7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, "7");
		assertTrue(shown().startsWith("Le paiement est accepté"));

		// Id 9 is not in the catalogue, so the request ends as INVALID_ITEM.
		client.requestPurchase("9");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "9");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, "9");
		assertTrue(shown().contains("Produit indisponible. "));
	}

	@Test
	public void confirmationButtons()
	{
		// Runs without start(); the URL stored under "CGV" is the one the neutral button opens.
		PXInapp.putUrl("CGV", "https://cgv.example/sfr");
		client.requestPurchase("7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		// The negative button cancels the purchase.
		click(AlertDialog.BUTTON_NEGATIVE);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, "7");

		client.requestPurchase("7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		click(AlertDialog.BUTTON_NEUTRAL);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_CANCELED, "7");
		// The neutral button also cancels, and starts an activity whose data is the stored URL.
		assertEquals("https://cgv.example/sfr", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		// No SDK was created, so the payment can't be sent.
		client.requestPurchase("7");
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SENT, "7");
		click(AlertDialog.BUTTON_POSITIVE);
		// This event carries an empty sku rather than "7"; dismissing the error dialog then
		// reports FAILED for "7" and closes it.
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_CHECK_CONNECTION, "");
		assertTrue(shown().contains("vérifiez votre couverture"));
		click(AlertDialog.BUTTON_NEGATIVE);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_FAILED, "7");
		assertFalse(dialog().isShowing());
	}

	@Test
	public void paymentResults()
	{
		start();
		// Each row is a payment result code, the status expected and a fragment of the dialog
		// text; -3, -4 and -42 all expect the same failure text.
		Object[][] cases = {
			{-116, AMAPaymentStatus.PAYMENT_STATUS_ALREADY_ENTITLED, "Produit déjà acheté. "},
			{-101, AMAPaymentStatus.PAYMENT_STATUS_INVALID_ITEM, "Produit indisponible. "},
			{-5, AMAPaymentStatus.PAYMENT_STATUS_FAILED, "Vos fonds sont insuffisants"},
			{-3, AMAPaymentStatus.PAYMENT_STATUS_FAILED, "correctement! Réessayez"},
			{-4, AMAPaymentStatus.PAYMENT_STATUS_FAILED, "correctement! Réessayez"},
			{-42, AMAPaymentStatus.PAYMENT_STATUS_FAILED, "correctement! Réessayez"},
		};
		for (Object[] c : cases)
		{
			PXInapp.settlePayment(7, (Integer) c[0]);
			expectPurchase((AMAPaymentStatus) c[1], "7");
			// shown() is called twice: once for the failure message and once for the check.
			assertTrue(c[0] + ": " + shown(), shown().contains((String) c[2]));
		}

		AlertDialog error = dialog();
		// Once PXInapp asks for an SMS code, a -4 result sends no event and leaves the same dialog
		// on top.
		PXInapp.askForSmsCode();
		PXInapp.settlePayment(7, -4);
		expectNoEvent();
		assertSame(error, dialog());
	}

	@Test
	public void itemDetails()
	{
		// Product 8 has amount 20, so its extra is expected as "amount20", and the price is the
		// product's price string; the list keeps the requested order.
		PXInapp.addProduct(new PXInappProduct(8, "2,99 €", 20));
		client.getItemsDetails(new ArrayList<String>(Arrays.asList("7", "8")));
		Message msg = next(RETRIEVED_ITEMS_DETAILS);
		assertEquals(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_SUCCEEDED, msg.obj);
		@SuppressWarnings("unchecked")
		ArrayList<AMAItem> items = (ArrayList<AMAItem>) msg.getData().getSerializable("items");
		assertEquals(2, items.size());
		assertEquals("8", items.get(1).sku);
		assertEquals("2,99 €", items.get(1).price);
		assertEquals("amount20", items.get(1).extra);

		// One unknown id ("9") or a non-numeric sku fails the whole request, and the message then
		// carries no "items" key.
		for (String missing : new String[] {"9", "sku"})
		{
			client.getItemsDetails(new ArrayList<String>(Arrays.asList("7", missing)));
			msg = next(RETRIEVED_ITEMS_DETAILS);
			assertEquals(AMARetrieveItemsStatus.RETRIEVE_STATUS_ALL_ITEMS_FAILED, msg.obj);
			assertFalse(msg.getData().containsKey("items"));
		}
	}

	@Test
	public void ownedItemsAreUnsupported()
	{
		// Needs no start(); the UNSUPPORTED answer comes from a thread other than the test's.
		client.getOwnedItems();
		assertEquals(AMARetrieveItemsStatus.RETRIEVE_STATUS_UNSUPPORTED, next(RETRIEVED_ITEMS_OWNED).obj);
		assertNotSame(Thread.currentThread(), eventThread);
	}

	@Test
	public void consumesAPaidItemOnce()
	{
		start();
		PXInapp.settlePayment(7, 0);
		expectPurchase(AMAPaymentStatus.PAYMENT_STATUS_SUCCEEDED, "7");
		// The same consume call on a paid item first succeeds and then fails, so a payment can be
		// consumed only once.
		for (AMAConsumptionStatus status : new AMAConsumptionStatus[] {AMAConsumptionStatus.CONSUMPTION_STATUS_SUCCEEDED, AMAConsumptionStatus.CONSUMPTION_STATUS_FAILED})
		{
			client.consumeItem("7");
			Message msg = next(CONSUMED_FINISHED);
			assertEquals(status, msg.obj);
			assertEquals("7", msg.getData().getString("sku"));
		}
	}

	@Test
	public void followsTheActivityUntilDisposed()
	{
		start();
		// setup() had already resumed the activity before init registered the callbacks, so only
		// this resume reaches PXInapp and exactly one "PXInapp" log line is written.
		controller.pause().resume();
		assertEquals(1, ShadowLog.getLogsForTag("PXInapp").size());
		assertTrue(client.handleActivityResult(1, Activity.RESULT_OK, null));

		client.requestPurchase("7");
		assertTrue(dialog().isShowing());
		// dispose closes the open dialog and shuts PXInapp down, so a new payment can't start and
		// later resumes log nothing.
		client.dispose();
		assertFalse(dialog().isShowing());
		assertTrue(PXInapp.initiatePayment(7) < 0);
		controller.pause().resume();
		assertEquals(1, ShadowLog.getLogsForTag("PXInapp").size());

		// getInstance returns the most recently constructed client; building another replaces it.
		assertSame(client, SFRClient.getInstance());
		SFRClient next = new SFRClient(controller.get(), new Handler(Looper.getMainLooper()));
		assertSame(next, SFRClient.getInstance());
	}
}
