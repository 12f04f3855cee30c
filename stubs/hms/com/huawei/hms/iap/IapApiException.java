// Stand-in for the HMS SDK (see README).
package com.huawei.hms.iap;

public class IapApiException extends Exception
{
	public IapApiException(String message)
	{
		super(message);
	}
}
