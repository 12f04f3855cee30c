// Stand-in for the HMS SDK (see README).
package com.huawei.hms.api;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
