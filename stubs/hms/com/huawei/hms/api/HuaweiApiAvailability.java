// Stand-in for the HMS SDK (see README): the services are always there.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability
{
	private static final HuaweiApiAvailability instance = new HuaweiApiAvailability();

	public static HuaweiApiAvailability getInstance()
	{
		return instance;
	}

	public int isHuaweiMobileServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
