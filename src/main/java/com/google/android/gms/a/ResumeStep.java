/*
 * A queued step that calls onResume on the helper's delegate; its priority is 5.
 */
package com.google.android.gms.a;

final class ResumeStep
	implements LifecycleStep
{

	ResumeStep(DeferredLifecycleHelper outer)
	{
		helper = outer;
	}

	@Override
	public final int priority()
	{
		return 5;
	}

	@Override
	public final void run()
	{
		helper.delegate.onResume();
	}

	private DeferredLifecycleHelper helper;
}
