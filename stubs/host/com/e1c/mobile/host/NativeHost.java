// Stand-in for the host platform's native side (see README): a Robolectric shadow of
// InAppPurchaseManagerImpl's Native* methods that records each call with its arguments and prints it.
package com.e1c.mobile.host;

import com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppPurchaseManagerImpl.class)
public class NativeHost
{
	public static final List<Object[]> calls = new ArrayList<>();

	private static void record(Object... call)
	{
		calls.add(call);
		System.out.println("host got " + Arrays.deepToString(call));
	}

	/** The last call of that name, or null. */
	public static Object[] last(String name)
	{
		for(int i = calls.size() - 1; i >= 0; --i)
			if(calls.get(i)[0].equals(name))
				return calls.get(i);
		return null;
	}

	@Implementation
	protected static void NativeOnBillingSetupFinished(long nativePtr)
	{
		record("NativeOnBillingSetupFinished", nativePtr);
	}

	@Implementation
	protected static void NativeOnSyncPurchasesFinished(long nativePtr, String[] productIds)
	{
		record("NativeOnSyncPurchasesFinished", nativePtr, productIds);
	}

	@Implementation
	protected static void NativeQueryPurchases(long nativePtr, Object[] details)
	{
		// Read as the native side does, through the class's own static getters.
		Object[][] read = new Object[details.length][];
		for(int i = 0; i < details.length; ++i)
			read[i] = new Object[]{InAppPurchaseManagerImpl.getProductDetailsId(details[i]),
				InAppPurchaseManagerImpl.getProductDetailsTitle(details[i]),
				InAppPurchaseManagerImpl.getProductDetailsDescription(details[i]),
				InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(details[i]),
				InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(details[i])};
		record("NativeQueryPurchases", nativePtr, read);
	}

	@Implementation
	protected static void NativeFinishPurchase(long nativePtr, boolean success, String productId,
		String signedData, String[] transactionInfo, String extraInfo)
	{
		record("NativeFinishPurchase", nativePtr, success, productId, signedData, transactionInfo, extraInfo);
	}

	@Implementation
	protected static void NativeFinishConsume(long nativePtr, boolean success)
	{
		record("NativeFinishConsume", nativePtr, success);
	}

	@Implementation
	protected static void NativeReceiptValidationFinish(long nativePtr, boolean success)
	{
		record("NativeReceiptValidationFinish", nativePtr, success);
	}

	@Implementation
	protected static void NativeFinishAcknowledge(long nativePtr, boolean success)
	{
		record("NativeFinishAcknowledge", nativePtr, success);
	}
}
