/*
 * Once the delegate exists, this stores it on the helper, runs each queued step in queue order,
 * then empties the queue and drops the saved state.
 */
package com.google.android.gms.a;

import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.Iterator;

final class DelegateListener
	implements OnDelegateCreatedListener
{

	DelegateListener(DeferredLifecycleHelper outer)
	{
		helper = outer;
	}

	@Override
	public final void onDelegateCreated(LifecycleDelegate delegate)
	{
		// Stores the delegate first, so each replayed operation reaches it through owner.delegate.
		DeferredLifecycleHelper owner = helper;
		owner.delegate = delegate;

		LifecycleStep step;
		// The loop's update clause calls step.run() after each next(), so each step runs once, in
		// the order it was queued.
		for (Iterator iterator = owner.pendingSteps.iterator();
				iterator.hasNext();
				step.run())
			step = (LifecycleStep) iterator.next();

		helper.pendingSteps.clear();
		helper.savedState = null;
	}

	private DeferredLifecycleHelper helper;
}
