// Stand-in for the HMS SDK (see README).
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq
{
	private int priceType;

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}
}
