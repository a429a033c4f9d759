package com.google.android.gms.a;

final class g
	implements h
{

	g(c outer)
	{
		a = outer;
	}

	@Override
	public final int a()
	{
		// Priority 5: a higher priority than the bundle operation.
		return 5;
	}

	@Override
	public final void b()
	{
		a.a.onResume();
	}

	private c a;
}
