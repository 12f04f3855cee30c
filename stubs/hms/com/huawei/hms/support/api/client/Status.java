// Stand-in for the HMS SDK (see README): its resolution is the stand-in's payment screen.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status
{
	private final Intent resolution;

	public Status(Intent resolution)
	{
		this.resolution = resolution;
	}

	public boolean hasResolution()
	{
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
		throws IntentSender.SendIntentException
	{
		activity.startActivityForResult(resolution, requestCode);
	}
}
