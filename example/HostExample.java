// The start (see README): under Robolectric it plays the host platform's part and no more, with the
// stand-ins of stubs/. The store answers unpaid, so each job goes as far as that lets it.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.e1c.mobile.host.HostActivity;
import com.e1c.mobile.host.NativeHost;
import com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl;
import com.huawei.hms.iap.IapClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NativeHost takes the place of the manager's Native* methods, so every callback the manager sends
 * to the host is recorded and printed instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeHost.class)
public class HostExample
{
	@Test
	public void run()
	{
		// The store is static, so reset empties it first; the three products get price types 0, 1
		// and 2, with prices in micros (990000 is 0.99).
		IapClient.reset();
		IapClient.addProduct("coins", 0, "Coins", "A pile of coins", 990000, "EUR", "0.99 EUR");
		IapClient.addProduct("no_ads", 1, "No ads", "No more ads", 2990000, "EUR", "2.99 EUR");
		IapClient.addProduct("premium", 2, "Premium", "A month of premium", 4990000, "EUR", "4.99 EUR");
		// HostActivity passes each activity result on to
		// InAppPurchaseManagerImpl.onActivityResult, which is how the payment in step 7 comes
		// back.
		HostActivity activity = Robolectric.setupActivity(HostActivity.class);

		System.out.println("1. checkServices: " + InAppPurchaseManagerImpl.checkServices(activity));
		System.out.println("2. new InAppPurchaseManagerImpl");
		// 42 is the pointer handed back as the first argument of every Native* callback.
		InAppPurchaseManagerImpl manager = new InAppPurchaseManagerImpl(42, activity);
		System.out.println("   purchasesSupported: " + manager.purchasesSupported());
		System.out.println("3. connectedToInternet: " + manager.connectedToInternet());
		System.out.println("4. syncPurchases");
		// In-app ids are synced with false and the subscription with true, each call giving one
		// NativeOnSyncPurchasesFinished.
		manager.syncPurchases(new String[]{"coins", "no_ads"}, false, true, true);
		manager.syncPurchases(new String[]{"premium"}, true, true, true);
		System.out.println("5. getPurchasesList");
		manager.getPurchasesList(false, new String[]{"coins", "no_ads", "premium"});
		System.out.println("6. purchaseIsPurchased(coins): " + manager.purchaseIsPurchased("coins"));
		System.out.println("7. queryPurchaseProcess(coins): " + manager.queryPurchaseProcess("coins"));
		// The purchase opened the store's payment intent for a result; sending it back as the
		// result data runs the manager's result handling, which here reports a cancelled payment.
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, payment);
		System.out.println("8. queryConsumeProcess(coins): " + manager.queryConsumeProcess("coins"));
		System.out.println("9. checkAcknowledged(coins): " + manager.checkAcknowledged("coins"));
		System.out.println("   queryAcknowledgeProcess(coins): " + manager.queryAcknowledgeProcess("coins"));
		// Because coins was never paid for, the receipt printed is the empty string.
		String receipt = manager.getPurchaseReceipt("coins");
		System.out.println("10. getPurchaseReceipt(coins): \"" + receipt + "\"");
		System.out.println("11. validatePurchaseReceiptOld");
		manager.validatePurchaseReceiptOld(receipt);
		String key = manager.getPubKeyFromRes();
		System.out.println("12. getPubKeyFromRes: " + key);
		System.out.println("    validatePurchaseReceipt: " + manager.validatePurchaseReceipt(receipt, key));
		// After dispose, purchasesSupported turns false.
		manager.dispose();
		System.out.println("2. dispose; purchasesSupported: " + manager.purchasesSupported());
	}
}
