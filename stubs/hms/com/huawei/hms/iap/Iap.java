// Stand-in for the HMS SDK (see README).
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap
{
	public static IapClient getIapClient(Activity activity)
	{
		return new IapClient(activity);
	}
}
