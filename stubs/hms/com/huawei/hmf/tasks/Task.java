// Stand-in for the HMS SDK (see README): a task that is already complete and calls its listeners at once.
package com.huawei.hmf.tasks;

public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if(exception == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if(exception != null)
			listener.onFailure(exception);
		return this;
	}
}
