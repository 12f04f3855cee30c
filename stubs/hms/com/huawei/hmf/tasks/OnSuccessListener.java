// Stand-in for the HMS SDK (see README).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult>
{
	void onSuccess(TResult result);
}
