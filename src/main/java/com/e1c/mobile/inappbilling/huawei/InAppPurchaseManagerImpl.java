/*
 * Connects native code to Huawei in-app purchases, reporting every asynchronous outcome back
 * through the static Native* callbacks together with the nativePtr handle. The constructor checks
 * the IAP environment and, on success, opens a SharedPreferences store of owned purchases keyed by
 * product id, where each value is the purchase JSON followed directly by its signature.
 * syncPurchases fills productDetailsById and rewrites that store from the server, and
 * queryPurchaseProcess needs a product cached there before it can launch the purchase screen. The
 * purchase result comes back through the static onActivityResult, which finds this manager through
 * the static instance field that is set just before the screen is launched. The consume,
 * acknowledge and receipt methods then work from the local store.
 */
package com.e1c.mobile.inappbilling.huawei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseManagerImpl
{
	/**
	 * Filled only by syncPurchases; queryPurchaseProcess, getPurchasesList and
	 * validatePurchaseReceiptOld know only products present here.
	 */
	public final HashMap<String, ProductDetails> productDetailsById = new HashMap<>();
	public IapClient iapClient;
	public Activity activity;
	/**
	 * Handle passed back to every native callback; dispose sets it to 0, so callbacks that fire
	 * after dispose pass 0.
	 */
	public long nativePtr;
	/**
	 * Set only just before the purchase screen is launched, so the static onActivityResult can
	 * reach this manager; cleared after a result is handled and by dispose.
	 */
	public static @SuppressLint("StaticFieldLeak") InAppPurchaseManagerImpl instance;
	/**
	 * Becomes true only when isEnvReady succeeds while the activity is still set; syncPurchases
	 * and queryPurchaseProcess refuse to work until then.
	 */
	public boolean ready;
	/**
	 * Assigned only in the ready callback, so every method that reads it needs setup to have
	 * succeeded first.
	 */
	public SharedPreferences ownedPurchasesPrefs;
	/**
	 * Request code for the purchase resolution; onActivityResult ignores any other code.
	 */
	private static final int requestId = 666;
	/**
	 * Receipt being checked by validatePurchaseReceiptOld and compared against purchaseRecords by
	 * isCurrentPurchaseRecorded.
	 */
	public InAppPurchaseData currentPurchaseData;

	/**
	 * Owned-purchase records fetched by validatePurchaseReceiptOld. Sync and a successful purchase
	 * clear the list, so the next validation fetches them again.
	 */
	public final List<PurchaseRecord> purchaseRecords = new ArrayList<>();

	@Keep
	public static boolean checkServices(Activity activity)
	{
		// True only when the availability check returns SUCCESS; any other result code counts as
		// unavailable.
		return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(activity)
			== ConnectionResult.SUCCESS;
	}

	@Keep
	public InAppPurchaseManagerImpl(long nativePtr, Activity activity)
	{
		this.nativePtr = nativePtr;
		this.activity = activity;

		iapClient = Iap.getIapClient(activity);

		// Setup is asynchronous, and native code gets NativeOnBillingSetupFinished on both success
		// and failure, so it must call purchasesSupported to tell the two apart.
		Task<IsEnvReadyResult> envReady = iapClient.isEnvReady();
		envReady.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>()
		{
			@Override
			public void onSuccess(IsEnvReadyResult result)
			{
				// A null activity means dispose already ran; the manager is then released again
				// and native code is not notified.
				if(InAppPurchaseManagerImpl.this.activity != null)
				{
					ready = true;

					ownedPurchasesPrefs = InAppPurchaseManagerImpl.this.activity
						.getSharedPreferences(InAppPurchaseManagerImpl.this.activity
								.getApplicationContext().getPackageName() + "_ownedPurchasesInfo",
							Context.MODE_PRIVATE);

					NativeOnBillingSetupFinished(InAppPurchaseManagerImpl.this.nativePtr);
				}
				else
					dispose();
			}
		});
		envReady.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				// After a failure, ready stays false and ownedPurchasesPrefs stays null.
				NativeOnBillingSetupFinished(InAppPurchaseManagerImpl.this.nativePtr);
			}
		});
	}

	@Keep
	public static boolean onActivityResult(int requestCode, Intent data)
	{
		// Returning false lets the caller pass the result on to other handlers.
		if(instance == null || requestCode != requestId)
			return false;

		// Stays empty unless a completed purchase fills it with key/value pairs.
		String[] transactionInfo = new String[0];

		if (data != null)
		{
			PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(instance.activity)
				.parsePurchaseResultInfoFromIntent(data);

			if(purchaseResultInfo.getInAppPurchaseData() != null)
			{
				try
				{
					JSONObject inAppPurchaseData = new JSONObject(purchaseResultInfo.getInAppPurchaseData());
					String orderId = inAppPurchaseData.get("orderId").toString();
					String productId = inAppPurchaseData.get("productId").toString();
					int purchaseState = Integer.parseInt(inAppPurchaseData.get("purchaseState").toString());

					if (purchaseResultInfo.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS)
					{
						// Clearing the cached records forces the next validatePurchaseReceiptOld
						// call to fetch fresh ones.
						instance.purchaseRecords.clear();
						// Purchase state 0 counts as purchased. Any other state is reported as not
						// purchased, although the data and signature are still sent.
						boolean purchased = purchaseState == 0;
						if(purchased)
						{
							SharedPreferences.Editor editor = instance.ownedPurchasesPrefs.edit();
							String signature = purchaseResultInfo.getInAppDataSignature();
							// Same receipt format that syncPurchases writes: the JSON text with
							// the signature appended.
							editor.putString(productId, purchaseResultInfo.getInAppPurchaseData()
								+ signature);
							editor.commit();

							ProductDetails details = instance.productDetailsById.get(productId);
							assert details != null;

							// Flat list of alternating key and value entries, six pairs in all,
							// e.g. ["TransactionId", orderId, "ProductId", productId, ...];
							// PaymentQuantity is always an empty string.
							List<String> transactionInfoList = new ArrayList<>();
							transactionInfoList.add("TransactionId");
							transactionInfoList.add(orderId);
							transactionInfoList.add("ProductId");
							transactionInfoList.add(productId);
							transactionInfoList.add("LocalizedTitle");
							transactionInfoList.add(details.title);
							transactionInfoList.add("CurrencyCode");
							transactionInfoList.add(details.currencyCode);
							transactionInfoList.add("ProductPrice");
							transactionInfoList.add(details.price);
							transactionInfoList.add("PaymentQuantity");
							transactionInfoList.add("");

							transactionInfo = transactionInfoList.toArray(new String[0]);
						}

						NativeFinishPurchase(instance.nativePtr, purchased, productId,
							purchaseResultInfo.getInAppPurchaseData()
							+ purchaseResultInfo.getInAppDataSignature(), transactionInfo,
							null);
					}
					else
						NativeFinishPurchase(instance.nativePtr, false, productId, null,
							transactionInfo, purchaseResultInfo.getErrMsg());
				}
				catch(Throwable e)
				{
					// Any parse or lookup error is reported as a failure with an empty product id
					// and the exception message.
					e.printStackTrace();
					NativeFinishPurchase(instance.nativePtr, false, "", null,
						transactionInfo, e.getMessage());
				}
			}
			else
			{
				NativeFinishPurchase(instance.nativePtr, false, "", null,
					transactionInfo, purchaseResultInfo.getErrMsg());
			}
		}
		else
			NativeFinishPurchase(instance.nativePtr, false, "", null, transactionInfo,
				null);

		// One-shot: later results with this request code return false until the next purchase sets
		// instance again.
		instance = null;

		return true;
	}

	/**
	 * Returns null for malformed JSON instead of throwing, so callers must handle null.
	 */
	public static InAppPurchaseData parsePurchaseData(@NonNull String purchaseData)
	{
		try
		{
			return new InAppPurchaseData(purchaseData);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * These getters let native code read the fields of objects it received as plain Object.
	 * Passing any other type throws ClassCastException.
	 */
	@Keep
	public static String getProductDetailsId(@NonNull Object objectDetails)
	{
		return ((ProductDetails)objectDetails).productId;
	}

	@Keep
	public static String getProductDetailsTitle(@NonNull Object objectDetails)
	{
		return ((ProductDetails)objectDetails).title;
	}

	@Keep
	public static String getProductDetailsDescription(@NonNull Object objectDetails)
	{
		return ((ProductDetails)objectDetails).description;
	}

	@Keep
	public static long getProductDetailsPriceAmountMicros(@NonNull Object objectDetails)
	{
		return ((ProductDetails)objectDetails).priceMicros;
	}

	@Keep
	public static String getProductDetailsPriceCurrencyCode(@NonNull Object objectDetails)
	{
		return ((ProductDetails)objectDetails).currencyCode;
	}

	/**
	 * The purchase getters expect the object returned by getReceiptData.
	 */
	@Keep
	public static boolean isPurchaseAutoRenewing(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).isAutoRenewing();
	}

	@Keep
	public static String getPurchaseOrderId(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).getOrderID();
	}

	@Keep
	public static String getPurchasePackageName(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).getPackageName();
	}

	@Keep
	public static String[] getPurchaseProductIds(@NonNull Object objectData)
	{
		// Each purchase carries one product, so the array always has one element.
		return new String[]{((InAppPurchaseData)objectData).getProductId()};
	}

	@Keep
	public static long getPurchaseTime(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).getPurchaseTime();
	}

	@Keep
	public static int getPurchaseState(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).getPurchaseState();
	}

	@Keep
	public static String getPurchaseToken(@NonNull Object objectData)
	{
		return ((InAppPurchaseData)objectData).getPurchaseToken();
	}

	@Keep
	public void dispose()
	{
		// Drops the references and the static instance, but leaves ownedPurchasesPrefs and the
		// caches as they are.
		ready = false;
		iapClient = null;
		nativePtr = 0;
		activity = null;
		instance = null;
	}

	@Keep
	public boolean connectedToInternet()
	{
		// Dereferences activity, so it must not be called after dispose.
		ConnectivityManager connectivityManager = (ConnectivityManager)activity
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Keep
	public boolean purchasesSupported()
	{
		return ready;
	}

	@Keep
	public boolean purchaseIsPurchased(String productId)
	{
		// Answers from the local store alone, without asking the server.
		return ownedPurchasesPrefs.contains(productId);
	}

    @Keep
    public void getPurchasesList(boolean exceptPurchased, String[] productIdsArray)
    {
		// Keeps the order of productIdsArray. It skips ids with no cached details and, when
		// exceptPurchased is set, ids already owned. The result is delivered synchronously through
		// NativeQueryPurchases.
		List<ProductDetails> listProductDetails = new ArrayList<>();

		for(String productId : productIdsArray)
		{
			if(exceptPurchased && ownedPurchasesPrefs.contains(productId))
				continue;

			ProductDetails detail = productDetailsById.get(productId);
			if(detail == null)
				continue;

			listProductDetails.add(detail);
		}

		NativeQueryPurchases(nativePtr, listProductDetails.toArray(
			new ProductDetails[listProductDetails.size()]));
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean syncPurchases(String[] productIdsArray, boolean isSubscription,
		boolean internetWasDetected, boolean forEachPriceType)
	{
		// When false is returned, no NativeOnSyncPurchasesFinished follows; only a true result
		// leads to that callback later.
		if(!ready)
			return false;

		ProductInfoReq infoReq = new ProductInfoReq();
		List<String> listProductId = Arrays.asList(productIdsArray);

		if(isSubscription)
		{
			// Price type 2 is requested for subscriptions; the other branch loops over types 0 and
			// 1.
			infoReq.setPriceType(2);
			infoReq.setProductIds(listProductId);

			Task<ProductInfoResult> productInfoTask = iapClient.obtainProductInfo(infoReq);
			productInfoTask.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>()
			{
				@Override
				public void onSuccess(ProductInfoResult result)
				{
					SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
					List<ProductInfo> productInfoList = result.getProductInfoList();

					for (ProductInfo info : productInfoList)
					{
						ProductDetails details = new ProductDetails(info);
						// Removes the owned entry of every product the server returned before the
						// owned query re-adds the active ones, so an expired or consumed purchase
						// disappears locally.
						editor.remove(details.productId);
						productDetailsById.put(details.productId, details);
					}

					editor.commit();

					purchaseRecords.clear();

					OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
					ownedPurchasesReq.setPriceType(2);
					// Subscriptions use obtainOwnedPurchaseRecord. The finish callback is sent on
					// both success and failure.
					Task<OwnedPurchasesResult> task = Iap.getIapClient(activity)
						.obtainOwnedPurchaseRecord(ownedPurchasesReq);
					task.addOnSuccessListener(ownedPurchasesResult ->
					{
						List<String> inAppPurchaseDataList = ownedPurchasesResult.getInAppPurchaseDataList();
						List<String> signatureList = ownedPurchasesResult.getInAppSignature();
						SharedPreferences.Editor ownedEditor = ownedPurchasesPrefs.edit();

						for (int i = 0; i < inAppPurchaseDataList.size(); ++i)
						{
							String inAppPurchaseData = inAppPurchaseDataList.get(i);
							InAppPurchaseData purchaseData = parsePurchaseData(inAppPurchaseData);
							assert purchaseData != null;
							// Only records in purchase state 0 are written back as owned; the
							// signature at the same index belongs to the data entry.
							if (purchaseData.getPurchaseState() == 0)
							{
								String signature = signatureList.get(i);
								ownedEditor.putString(purchaseData.getProductId(), inAppPurchaseData + signature);
							}
						}

						ownedEditor.commit();

						NativeOnSyncPurchasesFinished(nativePtr, null);
					})
					.addOnFailureListener(e -> NativeOnSyncPurchasesFinished(nativePtr, null));
				}
			})
			.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					NativeOnSyncPurchasesFinished(nativePtr, null);
				}
			});
		}
		else
		{
			// One product query runs for each of price types 0 and 1, and each finishes
			// independently.
			final int priceTypeCount = 2;
			// Shared countdown: sync is reported finished when it reaches zero.
			final int[] remaining = {priceTypeCount};
			for(int priceType = 0; priceType < priceTypeCount; ++priceType)
			{
				infoReq.setPriceType(priceType);
				infoReq.setProductIds(listProductId);

				Task<ProductInfoResult> productInfoTask = iapClient.obtainProductInfo(infoReq);
				productInfoTask.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>()
				{
					@Override
					public void onSuccess(ProductInfoResult result)
					{
						SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();

						List<ProductInfo> productInfoList = result.getProductInfoList();

						// The owned query uses the price type of the last returned product. An
						// empty list leaves it at 0, so type 0 is queried in that case.
						int priceType = 0;
						for (ProductInfo info : productInfoList)
						{
							ProductDetails details = new ProductDetails(info);
							priceType = info.getPriceType();
							editor.remove(details.productId);
							productDetailsById.put(details.productId, details);
						}

						editor.commit();

						// Obtain the user's IAP records.
						purchaseRecords.clear();

						OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
						ownedPurchasesReq.setPriceType(priceType);
						Task<OwnedPurchasesResult> task = Iap.getIapClient(activity)
							.obtainOwnedPurchases(ownedPurchasesReq);
						// The success listener gets the shared countdown inside SyncContext, while
						// the failure handlers here decrement the same array themselves.
						task.addOnSuccessListener(new OwnedPurchasesListener(
							new SyncContext(InAppPurchaseManagerImpl.this, remaining)))
						.addOnFailureListener(e ->
						{
							// Example: the type 0 product query fails (2 to 1), then the type 1
							// owned query fails (1 to 0), so the finish is reported exactly once.
							if(--remaining[0] == 0)
								NativeOnSyncPurchasesFinished(nativePtr, null);
						});
					}
				})
				.addOnFailureListener(new OnFailureListener()
				{
					@Override
					public void onFailure(Exception e)
					{
						if(--remaining[0] == 0)
							NativeOnSyncPurchasesFinished(nativePtr, null);
					}
				});
			}
		}
		return true;
	}

	/**
	 * Snapshot of ProductInfo taken at sync time. price is the display string, and priceMicros is
	 * the amount in millionths.
	 */
	public static class ProductDetails
	{
		public String productId;
		public String title;
		public String description;
		public long priceMicros;
		public String currencyCode;
		public int priceType;
		public String price;

		public ProductDetails(ProductInfo info)
		{
			productId = info.getProductId();
			title = info.getProductName();
			description = info.getProductDesc();
			priceMicros = info.getMicrosPrice();
			currencyCode = info.getCurrency();
			priceType = info.getPriceType();
			price = info.getPrice();
		}
	}

	/**
	 * Identity of an owned purchase; isCurrentPurchaseRecorded requires all three fields to match.
	 */
	public static class PurchaseRecord
	{
		public final String productId;
		public final String purchaseToken;
		public final long purchaseTime;

		public PurchaseRecord(@NonNull InAppPurchaseData purchaseData)
		{
			productId = purchaseData.getProductId();
			purchaseToken = purchaseData.getPurchaseToken();
			purchaseTime = purchaseData.getPurchaseTime();
		}
	}

	/**
	 * Ties the manager to the countdown array shared by both price-type queries of one sync.
	 */
	public static class SyncContext
	{
		public final InAppPurchaseManagerImpl manager;
		public final int[] remainingCount;

		public SyncContext(InAppPurchaseManagerImpl manager, int[] remainingCount)
		{
			this.manager = manager;
			this.remainingCount = remainingCount;
		}
	}

	@Keep
	public boolean queryPurchaseProcess(String productId)
	{
		if(!ready)
		{
			// Even when the environment is not ready, native code is told of the failure before
			// false is returned.
			NativeFinishPurchase(nativePtr, false, productId, null, new String[0],
				"Iap environment is not ready.");
			return false;
		}

		// The product must have been cached by syncPurchases; an unknown id is reported as a
		// failure.
		ProductDetails details = productDetailsById.get(productId);
		if (details != null)
		{
			PurchaseIntentReq req = new PurchaseIntentReq();
			req.setProductId(details.productId);
			req.setPriceType(details.priceType);
			Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
			task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>()
			{
				@Override
				public void onSuccess(PurchaseIntentResult result)
				{
					Status status = result.getStatus();
					// Only a status with a resolution launches the purchase screen; without one,
					// nothing is reported to native code.
					if (status.hasResolution())
					{
						try
						{
							// Set before launching so the result delivered to onActivityResult
							// reaches this manager.
							instance = InAppPurchaseManagerImpl.this;
							status.startResolutionForResult(activity, requestId);
						}
						catch (IntentSender.SendIntentException exp)
						{
							exp.printStackTrace();
						}
					}
				}
			})
			.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					e.printStackTrace();
					NativeFinishPurchase(nativePtr, false, details.productId, null, new String[0],
						e.getMessage());
				}
			});
			// True means the request was started; the outcome arrives later through
			// NativeFinishPurchase.
			return true;
		}
		else
			NativeFinishPurchase(nativePtr, false, productId, null, new String[0],
				"Unknown product id");
		return false;
	}


	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean queryConsumeProcess(final String productId)
	{
		// Returns false with no callback when the product is not owned locally.
		if (!ownedPurchasesPrefs.contains(productId))
			return false;

		ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
		InAppPurchaseData inAppPurchaseData = parsePurchaseData(ownedPurchasesPrefs.getString(productId,
			null));

		assert inAppPurchaseData != null;

		// The token comes from the stored receipt written by a purchase or a sync.
		req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());

		Iap.getIapClient(activity).consumeOwnedPurchase(req)
		.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>()
		{
			@Override
			public void onSuccess(ConsumeOwnedPurchaseResult result)
			{
				// The local entry is removed only after the server confirms consumption, so a
				// failed consume keeps the product owned locally.
				SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
				editor.remove(productId);
				editor.commit();
				NativeFinishConsume(nativePtr, true);
			}
		})
		.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				NativeFinishConsume(nativePtr, false);
			}
		});
		return true;
	}

	@Keep
	public boolean checkAcknowledged(String productId)
	{
		// Always true; this class tracks no acknowledgement state.
		return true;
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean queryAcknowledgeProcess(String productId)
	{
		if(!ownedPurchasesPrefs.contains(productId))
			return false;

		// Any locally owned product is reported as acknowledged at once, without a server request.
		NativeFinishAcknowledge(nativePtr, true);

		return true;
	}

	@Keep
	public String getPurchaseReceipt(String productId)
	{
		// Empty when the product is not owned; otherwise the JSON-plus-signature receipt.
		return ownedPurchasesPrefs.getString(productId, "");
	}

	@Keep
	public Object getReceiptData(String receipt)
	{
		return parsePurchaseData(receipt);
	}

	@Keep
	public String getPubKeyFromRes()
	{
		// Looks up the string resource by name at run time. An id of 0 means there is no such
		// resource, and null is returned.
		int resId = activity.getResources().getIdentifier("huawei_inapps_key", "string",
			activity.getPackageName());
		if (resId != 0)
		{
			try
			{
				return activity.getResources().getString(resId);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		return null;
	}

	@Keep
	public void validatePurchaseReceiptOld(String purchaseData)
	{
		currentPurchaseData = parsePurchaseData(purchaseData);

		// Cached records answer at once without a new fetch, even for a receipt that failed to
		// parse.
		if(!purchaseRecords.isEmpty())
		{
			NativeReceiptValidationFinish(nativePtr, isCurrentPurchaseRecorded());
			return;
		}

		if(currentPurchaseData == null)
		{
			NativeReceiptValidationFinish(nativePtr, false);
			return;
		}

		ProductDetails details = productDetailsById.get(currentPurchaseData.getProductId());
		if(details == null)
		{
			NativeReceiptValidationFinish(nativePtr, false);
			return;
		}

		OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
		ownedPurchasesReq.setPriceType(details.priceType);
		Task<OwnedPurchasesResult> task;
		// Types 0 and 1 query current owned purchases; any other type queries purchase records.
		if(details.priceType == 0 || details.priceType == 1)
			task = Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq);
		else
			task = Iap.getIapClient(activity).obtainOwnedPurchaseRecord(ownedPurchasesReq);
		task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>()
		{
			@Override
			public void onSuccess(OwnedPurchasesResult result)
			{
				List<String> purchaseDataList = result.getInAppPurchaseDataList();
				// Appends every returned record, and the list stays cached for later validations
				// until sync or a purchase clears it.
				for(String data : purchaseDataList)
				{
					InAppPurchaseData inAppPurchaseData = parsePurchaseData(data);
					assert inAppPurchaseData != null;
					PurchaseRecord record = new PurchaseRecord(inAppPurchaseData);
					purchaseRecords.add(record);
				}
				NativeReceiptValidationFinish(nativePtr, isCurrentPurchaseRecorded());
			}
		})
		.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				NativeReceiptValidationFinish(nativePtr, false);
			}
		});
	}

	public boolean isCurrentPurchaseRecorded()
	{
		// The receipt matches only when product id, token and purchase time are all equal.
		if(purchaseRecords.isEmpty() || currentPurchaseData == null)
			return false;

		for (PurchaseRecord record : purchaseRecords)
			if(record.productId.compareTo(currentPurchaseData.getProductId()) == 0
				&& record.purchaseToken.compareTo(currentPurchaseData.getPurchaseToken()) == 0
				&& record.purchaseTime == currentPurchaseData.getPurchaseTime())
				return true;

		return false;
	}

	@Keep
	public boolean validatePurchaseReceipt(String purchaseData, String inAppKey)
	{
		String originData;
		String signature;
		try
		{
			JSONObject object = new JSONObject(purchaseData);
			// Everything after the first object.toString().length() characters is taken as the
			// Base64 signature, so the split is correct only when the serialized object is as long
			// as the stored JSON text.
			signature = purchaseData.substring(object.toString().length());
			originData = object.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		try
		{
			// The key is a Base64 X.509-encoded RSA public key. The SHA256withRSA check runs over
			// the UTF-8 bytes of the serialized JSON, and any decode, key or verify exception
			// yields false.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] bytePublicKey = Base64.decode(inAppKey, Base64.DEFAULT);
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(bytePublicKey));
			Signature signatureStatus = Signature.getInstance("SHA256WithRSA");
			signatureStatus.initVerify(publicKey);
			signatureStatus.update(originData.getBytes(StandardCharsets.UTF_8));
			return signatureStatus.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Implemented in native code. Each takes the nativePtr handle first, so native code can find
	 * the caller that started the operation.
	 */
	public native static void NativeOnBillingSetupFinished(long nativePtr);
	public native static void NativeOnSyncPurchasesFinished(long nativePtr, String[] productIds);
	public native static void NativeQueryPurchases(long nativePtr, Object[] details);
	public native static void NativeFinishPurchase(long nativePtr, boolean success, String productId,
		String signedData, String[] transactionInfo, String extraInfo);
	public native static void NativeFinishConsume(long nativePtr, boolean success);
	public native static void NativeReceiptValidationFinish(long nativePtr, boolean success);
	public native static void NativeFinishAcknowledge(long nativePtr, boolean success);
}
