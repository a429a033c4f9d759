package com.google.android.gms.a;

import android.os.Bundle;

final class e
	implements h
{

	e(c outer, Bundle bundle)
	{
		b = outer;
		a = bundle;
	}

	@Override
	public final int a()
	{
		// Priority 1: passes the saved bundle to the delegate.
		return 1;
	}

	@Override
	public final void b()
	{
		b.a.onCreate(a);
	}

	private c b;
	private Bundle a;
}
