package com.google.android.gms.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.internal.ConnectionErrorMessages;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.LinkedList;

/**
 * Queues operations until the delegate a is delivered through listener d, then replays them in
 * order.
 */
public abstract class c<T extends LifecycleDelegate>
{

	public c()
	{
		super();
		d = new d(this);
	}

	private void a(Bundle bundle, h hOp)
	{
		// Once a delegate exists, the operation runs immediately and is not queued.
		if (a != null)
		{
			hOp.b();
			return;
		}
		if (c_3 == null)
			c_3 = new LinkedList<h>();
		c_3.add(hOp);
		// Incoming state is merged into b; the first bundle is cloned so later merges leave the
		// caller's bundle untouched.
		if (bundle != null)
		{
			if (b == null)
			{
				b = (Bundle) bundle.clone();
			} else
			{
				b.putAll(bundle);
			}
		}
		// Asks the subclass to create the delegate; every queued call makes this request again.
		a(d);
	}

	public static void a(FrameLayout layout)
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		Context ctx = layout.getContext();
		int status = apiAvailability.isGooglePlayServicesAvailable(ctx);
		String statusError = ConnectionErrorMessages.getErrorMessage(ctx, status);
		String errorDescription = ConnectionErrorMessages.getErrorDialogButtonMessage(ctx, status);
		LinearLayout errorLayout = new LinearLayout(layout.getContext());
		errorLayout.setOrientation(LinearLayout.VERTICAL);
		android.widget.FrameLayout.LayoutParams layoutParams =
				new android.widget.FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		errorLayout.setLayoutParams(layoutParams);
		layout.addView(errorLayout);
		TextView errorView = new TextView(layout.getContext());
		FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		errorView.setLayoutParams(tvParams);
		errorView.setText(statusError);
		errorLayout.addView(errorView);
		Intent intent = GoogleApiAvailabilityLight.getInstance().getErrorResolutionIntent(ctx, status, null);
		if (intent != null)
		{
			Button button = new Button(ctx);
			button.setId(android.R.id.button1);
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(btnParams);
			button.setText(errorDescription);
			errorLayout.addView(button);
			OnClickListener listener = new f(ctx, intent);
			button.setOnClickListener(listener);
		}
	}

	public final void a()
	{
		g gOp = new g(this);
		a(null, gOp);
	}

	/**
	 * Drops queued operations from the tail while their priority is at least minPriority, stopping
	 * at the first lower one.
	 */
	public final void a(int minPriority)
	{
		while (!c_3.isEmpty())
		{
			h last = (h) c_3.getLast();
			int p = last.a();
			if (p >= minPriority)
			{
				c_3.removeLast();
				continue;
			}
			return;
		}
	}

	public final void a(Bundle bundle)
	{
		e eOp = new e(this, bundle);
		a(bundle, eOp);
	}

	protected abstract void a(OnDelegateCreatedListener<T> listener);

	public final void b()
	{
		if (a != null)
			a.onDestroy();
		else
			a(1);
	}

	public final void b(Bundle bundle)
	{
		if (a != null)
			a.onSaveInstanceState(bundle);
		else if (b != null)
			bundle.putAll(b);
	}

	public final void c()
	{
		if (a != null)
			a.onLowMemory();
	}

	Bundle b;
	public T a;
	LinkedList<h> c_3;
	private final OnDelegateCreatedListener<T> d;
}
