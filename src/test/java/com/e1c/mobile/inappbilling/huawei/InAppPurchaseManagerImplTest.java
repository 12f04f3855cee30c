/*
 * Tests InAppPurchaseManagerImpl under Robolectric against the in-memory IapClient store, checking
 * its effects through the calls NativeHost recorded. Before every test, setUp empties the static
 * store and call log, loads a three-product catalog and builds a new manager, so no test sees
 * another test's purchases. The buy helper always syncs both price groups first and then completes
 * a payment through the host activity. Each recorded call is an array: slot 0 holds the method
 * name, slot 1 the pointer, and the later slots hold the arguments in order.
 */
package com.e1c.mobile.inappbilling.huawei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.e1c.mobile.host.HostActivity;
import com.e1c.mobile.host.NativeHost;
import com.huawei.hms.iap.IapClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeHost.class)
public class InAppPurchaseManagerImplTest
{
	/**
	 * The value itself does not matter; assertions check that it comes back in slot 1 of each
	 * callback.
	 */
	private static final long PTR = 7;
	/**
	 * The in-app ids are synced with false and the subscription with true; the catalog below gives
	 * coins price type 0, no_ads 1 and premium 2.
	 */
	private static final String[] IN_APPS = {"coins", "no_ads"};
	private static final String[] SUBSCRIPTIONS = {"premium"};

	private HostActivity activity;
	private InAppPurchaseManagerImpl manager;

	@Before
	public void setUp()
	{
		// The store and the call log are both static lists, so without these two calls purchases
		// and callbacks from an earlier test could stay visible.
		IapClient.reset();
		NativeHost.calls.clear();
		IapClient.addProduct("coins", 0, "Coins", "A pile", 990000, "EUR", "0.99 EUR");
		IapClient.addProduct("no_ads", 1, "No ads", "For good", 2990000, "EUR", "2.99 EUR");
		IapClient.addProduct("premium", 2, "Premium", "A month", 4990000, "USD", "4.99 USD");
		activity = Robolectric.setupActivity(HostActivity.class);
		// Building the manager already sends NativeOnBillingSetupFinished, which
		// billingSetUpAndDispose checks without making any further call.
		manager = new InAppPurchaseManagerImpl(PTR, activity);
	}

	private void sync()
	{
		manager.syncPurchases(IN_APPS, false, true, true);
		manager.syncPurchases(SUBSCRIPTIONS, true, true, true);
	}

	/** Syncs, buys through the payment screen and the host activity, and answers what the host got. */
	private Object[] buy(String productId, boolean paid)
	{
		sync();
		// The store reads the paying flag only when the result is parsed, so the flag has to be
		// set before receiveResult.
		IapClient.setPaying(paid);
		assertTrue(manager.queryPurchaseProcess(productId));
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The payment intent is sent back as its own result data; HostActivity passes only the
		// request code and the data on to the manager.
		shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, payment);
		return NativeHost.last("NativeFinishPurchase");
	}

	private long count(String name)
	{
		// Counts recorded calls by method name, for example 2 NativeOnSyncPurchasesFinished after
		// two syncs.
		return NativeHost.calls.stream().filter(call -> call[0].equals(name)).count();
	}

	@Test
	public void servicesCheck()
	{
		assertTrue(InAppPurchaseManagerImpl.checkServices(activity));
	}

	@Test
	public void billingSetUpAndDispose()
	{
		// No call was made here; this callback came from the construction in setUp.
		assertArrayEquals(new Object[]{"NativeOnBillingSetupFinished", PTR}, NativeHost.last("NativeOnBillingSetupFinished"));
		assertTrue(manager.purchasesSupported());
		manager.dispose();
		assertFalse(manager.purchasesSupported());
	}

	@Test
	public void connectivity()
	{
		assertTrue(manager.connectedToInternet());
		// With no active network info, connectedToInternet answers false.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(manager.connectedToInternet());
	}

	@Test
	public void syncLoadsDetailsAndOwnedPurchasesThenCallsBackOnce()
	{
		buy("coins", true);
		buy("premium", true);
		// The manager's saved ownership and the call log are wiped, so any ownership seen below
		// comes from the store through sync.
		manager.ownedPurchasesPrefs.edit().clear().commit();
		NativeHost.calls.clear();

		assertTrue(manager.syncPurchases(IN_APPS, false, true, true));
		assertEquals(1, count("NativeOnSyncPurchasesFinished"));
		assertEquals(1, manager.productDetailsById.get("no_ads").priceType);
		assertTrue(manager.purchaseIsPurchased("coins"));
		// Premium is still not owned after the in-app sync, which shows that each sync reads only
		// its own price group.
		assertFalse(manager.purchaseIsPurchased("premium"));

		assertTrue(manager.syncPurchases(SUBSCRIPTIONS, true, true, true));
		assertEquals(2, count("NativeOnSyncPurchasesFinished"));
		assertEquals(2, manager.productDetailsById.get("premium").priceType);
		assertTrue(manager.purchaseIsPurchased("premium"));

		manager.dispose();
		// After dispose, sync refuses and returns false.
		assertFalse(manager.syncPurchases(IN_APPS, false, true, true));
	}

	@Test
	public void productListAsTheHostReadsIt()
	{
		buy("coins", true);
		// The unknown id is dropped; each row is id, title, description, micros as a long, and
		// currency, in the order the ids were requested.
		manager.getPurchasesList(false, new String[]{"coins", "premium", "unknown"});
		Object[][] details = (Object[][])NativeHost.last("NativeQueryPurchases")[2];
		assertArrayEquals(new Object[]{"coins", "Coins", "A pile", 990000L, "EUR"}, details[0]);
		assertArrayEquals(new Object[]{"premium", "Premium", "A month", 4990000L, "USD"}, details[1]);
		assertEquals(2, details.length);

		// With true, the bought in-app coins is left out and only premium comes back.
		manager.getPurchasesList(true, new String[]{"coins", "premium"});
		details = (Object[][])NativeHost.last("NativeQueryPurchases")[2];
		assertEquals(1, details.length);
		assertEquals("premium", details[0][0]);
	}

	@Test
	public void ownership()
	{
		assertFalse(manager.purchaseIsPurchased("coins"));
		buy("coins", true);
		assertTrue(manager.purchaseIsPurchased("coins"));
	}

	@Test
	public void buyUnpaidFails()
	{
		Object[] call = buy("coins", false);
		// Slot 2 is the success flag and slot 6 the store's cancel message.
		assertEquals(false, call[2]);
		assertEquals("Payment cancelled", call[6]);
		assertFalse(manager.purchaseIsPurchased("coins"));
	}

	@Test
	public void buyPaidReportsTheTransaction()
	{
		Object[] call = buy("coins", true);
		assertEquals(true, call[2]);
		assertEquals("coins", call[3]);
		assertEquals(manager.getPurchaseReceipt("coins"), call[4]);
		// Transaction info is a flat list of key and value pairs; order1 is the first record since
		// reset, ProductPrice is the display string, and PaymentQuantity is empty.
		assertArrayEquals(new String[]{"TransactionId", "order1", "ProductId", "coins", "LocalizedTitle", "Coins",
			"CurrencyCode", "EUR", "ProductPrice", "0.99 EUR", "PaymentQuantity", ""}, (String[])call[5]);
	}

	@Test
	public void buyErrors()
	{
		sync();
		// An unknown id fails at once through NativeFinishPurchase, and after dispose the
		// environment check fails instead; neither case starts the payment screen.
		assertFalse(manager.queryPurchaseProcess("unknown"));
		assertEquals("Unknown product id", NativeHost.last("NativeFinishPurchase")[6]);
		manager.dispose();
		assertFalse(manager.queryPurchaseProcess("coins"));
		assertEquals("Iap environment is not ready.", NativeHost.last("NativeFinishPurchase")[6]);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void consume()
	{
		buy("coins", true);
		assertTrue(manager.queryConsumeProcess("coins"));
		assertArrayEquals(new Object[]{"NativeFinishConsume", PTR, true}, NativeHost.last("NativeFinishConsume"));
		assertFalse(manager.purchaseIsPurchased("coins"));
		// A second consume fails because the purchase is no longer owned.
		assertFalse(manager.queryConsumeProcess("coins"));
	}

	@Test
	public void acknowledge()
	{
		// Acknowledging before anything is bought fails.
		assertFalse(manager.queryAcknowledgeProcess("coins"));
		buy("coins", true);
		assertTrue(manager.checkAcknowledged("coins"));
		assertTrue(manager.queryAcknowledgeProcess("coins"));
		assertArrayEquals(new Object[]{"NativeFinishAcknowledge", PTR, true}, NativeHost.last("NativeFinishAcknowledge"));
	}

	@Test
	public void receiptAsTheHostReadsIt()
	{
		buy("premium", true);
		Object data = manager.getReceiptData(manager.getPurchaseReceipt("premium"));
		assertEquals("order1", InAppPurchaseManagerImpl.getPurchaseOrderId(data));
		assertEquals(activity.getPackageName(), InAppPurchaseManagerImpl.getPurchasePackageName(data));
		assertArrayEquals(new String[]{"premium"}, InAppPurchaseManagerImpl.getPurchaseProductIds(data));
		// The token is a random UUID string, which is 36 characters long including the hyphens.
		assertEquals(36, InAppPurchaseManagerImpl.getPurchaseToken(data).length());
		assertTrue(InAppPurchaseManagerImpl.getPurchaseTime(data) > 0);
		assertEquals(0, InAppPurchaseManagerImpl.getPurchaseState(data));
		// The store adds autoRenewing only to price type 2 purchases, and premium is one.
		assertTrue(InAppPurchaseManagerImpl.isPurchaseAutoRenewing(data));
		// A product that was never bought gives an empty receipt.
		assertEquals("", manager.getPurchaseReceipt("coins"));
	}

	@Test
	public void checkWithTheStore()
	{
		buy("coins", true);
		String receipt = manager.getPurchaseReceipt("coins");
		String token = InAppPurchaseManagerImpl.getPurchaseToken(manager.getReceiptData(receipt));
		// Only the purchase token is replaced, so the rest of the receipt is still genuine.
		String forged = receipt.replace(token, "forged");

		manager.validatePurchaseReceiptOld(forged);
		assertEquals(false, NativeHost.last("NativeReceiptValidationFinish")[2]);
		manager.validatePurchaseReceiptOld(receipt);
		assertEquals(true, NativeHost.last("NativeReceiptValidationFinish")[2]);
		// The forged receipt fails again right after a success, so the answer is not carried over
		// from the previous validation.
		manager.validatePurchaseReceiptOld(forged);
		assertEquals(false, NativeHost.last("NativeReceiptValidationFinish")[2]);
	}

	@Test
	public void signatureCheck()
	{
		buy("coins", true);
		String receipt = manager.getPurchaseReceipt("coins");
		String key = manager.getPubKeyFromRes();
		// The key is the public half of the pair the store signs with, and the signature covers
		// the exact JSON bytes, so renaming the product inside the receipt breaks it.
		assertTrue(manager.validatePurchaseReceipt(receipt, key));
		assertFalse(manager.validatePurchaseReceipt(receipt.replace("\"coins\"", "\"no_ads\""), key));
	}
}
