package com.google.android.gms.a;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Starts the error-resolution intent when the button that c adds is tapped.
 */
final class f
	implements View.OnClickListener
{

	f(Context context, Intent intent)
	{
		a = context;
		b = intent;
	}

	@Override
	public final void onClick(View view)
	{
		a.startActivity(b);
	}

	private final Context a;
	private final Intent b;
}
