// Stand-in for the HMS SDK (see README).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult
{
}
