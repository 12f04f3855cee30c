// Stand-in for the HMS SDK (see README).
package com.huawei.hmf.tasks;

public interface OnFailureListener
{
	void onFailure(Exception e);
}
