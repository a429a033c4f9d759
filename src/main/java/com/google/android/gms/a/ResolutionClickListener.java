package com.google.android.gms.a;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Starts the error-resolution intent when the button that DeferredLifecycleHelper adds is tapped.
 */
final class ResolutionClickListener
	implements View.OnClickListener
{

	ResolutionClickListener(Context context, Intent intent)
	{
		// The intent is never null here, since the button is added only when a resolution intent
		// exists.
		this.context = context;
		this.intent = intent;
	}

	@Override
	public final void onClick(View view)
	{
		context.startActivity(intent);
	}

	private final Context context;
	private final Intent intent;
}
