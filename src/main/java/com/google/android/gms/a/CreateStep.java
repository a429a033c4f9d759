/*
 * A queued lifecycle step that calls onCreate, with its saved Bundle, on the helper's delegate;
 * its priority is 1.
 */
package com.google.android.gms.a;

import android.os.Bundle;

final class CreateStep
	implements LifecycleStep
{

	CreateStep(DeferredLifecycleHelper outer, Bundle bundle)
	{
		helper = outer;
		savedState = bundle;
	}

	@Override
	public final int priority()
	{
		return 1;
	}

	@Override
	public final void run()
	{
		helper.delegate.onCreate(savedState);
	}

	private DeferredLifecycleHelper helper;
	private Bundle savedState;
}
