// Stand-in for the HMS SDK's IAP client (see README). One in-memory store per process stands for the
// service and the user's account. Its catalog starts empty and is filled by addProduct; payments answer
// unpaid unless a test's own call to setPaying(true) says otherwise; reset() clears the store.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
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
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class IapClient
{
	// The private half of the stand-in's fixed key pair (PKCS#8, Base64); the public half is
	// huawei_inapps_key in src/main/res/values/strings.xml.
	private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgUCTiBTLJHa24j7AM4vPjsbMk6LEoB6EhL/oMcSXxeFC/mqXF+4JT3fuR43RfR6dtjUygAv1PrAMeBr5cReubkk4FSrb/HlhimijQu+OrpBnD3C1c5NJNqMzKUtKfoVqvuxshyg9IGINK1Rx6qSRTcPqMGLdWuQnQue4QYW8n56A1jQT/qfKsSIBVVLbNWrjpRWJSO5Shhj0IsmqE2Q5Tr98JxW+nHi3ZwGeCqJ35kb1+JBvy4lrrNLtQnHsDeXwh/RW9cqRw5cUh5uxOsE56XWJCEzvGnQRPK8QQlrUuCxx2MVFNw2K7IT0dVq+/oeuaN9oT8XYtiMOwHaOBKbasTh7a1s16FxLJZ/H/V8qFROXX3bGd8LeGmzCkkJBENrn2KpPm3JTS7q/+caZgNciMxABGoX6FyQrKPNDZKXKcQqsJGWJnJPYlHDMqUb0eCrNN0UDVKeID2AsqvmM7h3or6Gt/jTGxP5Sg0JgirLRqE3fDw2PWLhowtQp3r2VKsnqexhTR62BVYdKW0qauyj62absJhFDoVzkCcX+27V/Wd2updPZ1NVPQmveLepLuwsLBA14KOhO96ZjxPtdMqCZuy5kW34epyOiz3/nobebIvdALdUM3SxTkNCqMUYSFBqgPrflJvusp1vMOrCwn+TF2WzmpxdOGAFEufn2P8+hQc6VlJoviNTt1hvDIh7gBSbQy1s6JpdxiRNUmAG5cNq0E8sFwXnb0vL/6Y2zbOFf9798eY5xriJZYvWHi7FPGPAJqCEieYaQIPZWi/8jGF/+mhVTH4aDwjQi5peMk==";

	private static final List<ProductInfo> catalog = new ArrayList<>();
	private static final List<Purchase> records = new ArrayList<>();
	private static final List<Purchase> owned = new ArrayList<>();
	private static boolean paying;

	private final Activity activity;

	private static class Purchase
	{
		String data;
		String signature;
		String token;
		int priceType;
	}

	public IapClient(Activity activity)
	{
		this.activity = activity;
	}

	public static void addProduct(String productId, int priceType, String name, String description,
		long microsPrice, String currency, String price)
	{
		catalog.add(new ProductInfo(productId, priceType, name, description, microsPrice, currency, price));
	}

	public static void setPaying(boolean paying)
	{
		IapClient.paying = paying;
	}

	public static void reset()
	{
		catalog.clear();
		records.clear();
		owned.clear();
		paying = false;
	}

	public Task<IsEnvReadyResult> isEnvReady()
	{
		// This check always succeeds here; the real client can fail it, for example when no
		// account is signed in.
		return new Task<>(new IsEnvReadyResult(), null);
	}

	public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req)
	{
		List<ProductInfo> found = new ArrayList<>();
		for(ProductInfo info : catalog)
			if(info.getPriceType() == req.getPriceType() && req.getProductIds().contains(info.getProductId()))
				found.add(info);
		return new Task<>(new ProductInfoResult(found), null);
	}

	public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req)
	{
		// Every matching purchase comes back in one answer, with no paging through a continuation
		// token as the real client can do.
		return purchasesOf(owned, req.getPriceType());
	}

	public Task<OwnedPurchasesResult> obtainOwnedPurchaseRecord(OwnedPurchasesReq req)
	{
		return purchasesOf(records, req.getPriceType());
	}

	private static Task<OwnedPurchasesResult> purchasesOf(List<Purchase> purchases, int priceType)
	{
		List<String> datas = new ArrayList<>();
		List<String> signatures = new ArrayList<>();
		for(Purchase purchase : purchases)
			if(purchase.priceType == priceType)
			{
				datas.add(purchase.data);
				signatures.add(purchase.signature);
			}
		return new Task<>(new OwnedPurchasesResult(datas, signatures), null);
	}

	public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req)
	{
		if(owned.removeIf(purchase -> purchase.token.equals(req.getPurchaseToken())))
			return new Task<>(new ConsumeOwnedPurchaseResult(), null);
		return new Task<>(null, new IapApiException("Unknown purchase token"));
	}

	public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req)
	{
		for(ProductInfo info : catalog)
			if(info.getProductId().equals(req.getProductId()) && info.getPriceType() == req.getPriceType())
			{
				Intent payment = new Intent("com.huawei.hms.iap.PAY")
					.putExtra("productId", info.getProductId()).putExtra("priceType", info.getPriceType());
				return new Task<>(new PurchaseIntentResult(new Status(payment)), null);
			}
		return new Task<>(null, new IapApiException("Unknown product: " + req.getProductId()));
	}

	public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data)
	{
		// The outcome depends only on the static paying flag, and the intent is used only for
		// productId and priceType; the real client parses the payment result that the intent
		// carries.
		if(!paying)
			return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, "Payment cancelled", null, null);
		try
		{
			Purchase purchase = new Purchase();
			purchase.token = UUID.randomUUID().toString();
			purchase.priceType = data.getIntExtra("priceType", 0);
			// Order ids count the records kept since reset, so the first payment is order1, unlike
			// the ids the real service issues.
			JSONObject json = new JSONObject()
				.put("orderId", "order" + (records.size() + 1))
				.put("packageName", activity.getPackageName())
				.put("productId", data.getStringExtra("productId"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("purchaseToken", purchase.token);
			if(purchase.priceType == 2)
				json.put("autoRenewing", true);
			purchase.data = json.toString();

			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
			signer.update(purchase.data.getBytes(StandardCharsets.UTF_8));
			purchase.signature = Base64.getEncoder().encodeToString(signer.sign());

			records.add(purchase);
			owned.add(purchase);
			return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, null, purchase.data,
				purchase.signature);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
