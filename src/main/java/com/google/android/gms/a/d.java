package com.google.android.gms.a;

import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.Iterator;

final class d
	implements OnDelegateCreatedListener
{

	d(c outer)
	{
		a = outer;
	}

	@Override
	public final void onDelegateCreated(LifecycleDelegate delegate)
	{
		// Stores the delegate first, so each replayed operation reaches it through owner.a.
		c owner = a;
		owner.a = delegate;

		h hOp;
		for (Iterator iterator = owner.c_3.iterator();
				iterator.hasNext();
				hOp.b())
			hOp = (h) iterator.next();

		// After the replay, the queue and saved state are cleared and later calls run directly.
		a.c_3.clear();
		a.b = null;
	}

	private c a;
}
