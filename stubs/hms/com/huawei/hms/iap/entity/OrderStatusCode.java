// Stand-in for the HMS SDK (see README).
package com.huawei.hms.iap.entity;

public class OrderStatusCode
{
	public static final int ORDER_STATE_SUCCESS = 0;
	public static final int ORDER_STATE_CANCEL = 60000;
}
