// Stand-in for the host platform's activity (see README): hands activity results to the billing class.
package com.e1c.mobile.host;

import android.app.Activity;
import android.content.Intent;

import com.e1c.mobile.inappbilling.huawei.InAppPurchaseManagerImpl;

public class HostActivity extends Activity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		InAppPurchaseManagerImpl.onActivityResult(requestCode, data);
	}
}
