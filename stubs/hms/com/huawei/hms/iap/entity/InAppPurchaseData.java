// Stand-in for the HMS SDK (see README): reads a purchase's JSON; text after the object is ignored.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData
{
	private final JSONObject json;

	public InAppPurchaseData(String data) throws JSONException
	{
		json = new JSONObject(data);
	}

	public String getOrderID()
	{
		return json.optString("orderId");
	}

	public String getPackageName()
	{
		return json.optString("packageName");
	}

	public String getProductId()
	{
		return json.optString("productId");
	}

	public long getPurchaseTime()
	{
		return json.optLong("purchaseTime");
	}

	public int getPurchaseState()
	{
		return json.optInt("purchaseState", -1);
	}

	public String getPurchaseToken()
	{
		return json.optString("purchaseToken");
	}

	public boolean isAutoRenewing()
	{
		return json.optBoolean("autoRenewing");
	}
}
