/*
 * Holds lifecycle calls for a delegate that arrives later through createDelegate. onCreate and
 * onResume run their step at once when the delegate exists; before then they queue it in
 * pendingSteps, merge any bundle into savedState and ask the subclass to create the delegate.
 * Destroy, save and low-memory calls go straight to the delegate when present; otherwise onDestroy
 * trims queued steps, onSaveInstanceState hands back the merged state and onLowMemory does
 * nothing. The static showGooglePlayUnavailableMessage builds an error view from the Google Play
 * services status.
 */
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
 * Queues operations until the delegate is delivered through delegateListener, then replays them in
 * order.
 */
public abstract class DeferredLifecycleHelper<T extends LifecycleDelegate>
{

	public DeferredLifecycleHelper()
	{
		super();
		delegateListener = new DelegateListener(this);
	}

	/**
	 * With no delegate, the step waits at the tail of the queue, so steps keep the order of their
	 * calls.
	 */
	private void runOrQueue(Bundle bundle, LifecycleStep step)
	{
		if (delegate != null)
		{
			step.run();
			return;
		}
		if (pendingSteps == null)
			pendingSteps = new LinkedList<LifecycleStep>();
		pendingSteps.add(step);
		// Incoming state is merged into savedState; the first bundle is cloned so later merges
		// leave the caller's bundle untouched.
		if (bundle != null)
		{
			if (savedState == null)
			{
				savedState = (Bundle) bundle.clone();
			} else
			{
				savedState.putAll(bundle);
			}
		}
		// Called for every step queued before the delegate arrives, so the subclass may be asked
		// to create it more than once.
		createDelegate(delegateListener);
	}

	/**
	 * Adds a vertical layout holding the status message and, when one exists, a button with the
	 * status's button text.
	 */
	public static void showGooglePlayUnavailableMessage(FrameLayout layout)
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
		// The button appears only when the status has a resolution intent, which its click
		// listener receives.
		if (intent != null)
		{
			Button button = new Button(ctx);
			button.setId(android.R.id.button1);
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(btnParams);
			button.setText(errorDescription);
			errorLayout.addView(button);
			OnClickListener listener = new ResolutionClickListener(ctx, intent);
			button.setOnClickListener(listener);
		}
	}

	public final void onResume()
	{
		ResumeStep resumeStep = new ResumeStep(this);
		runOrQueue(null, resumeStep);
	}

	/**
	 * Removes steps from the tail while their priority is at least minPriority and stops at the
	 * first lower one; for priorities 1, 5, 2 and minPriority 2 it removes 2 and 5 and keeps 1. It
	 * expects pendingSteps to have been created by an earlier queued step.
	 */
	public final void dropPendingSteps(int minPriority)
	{
		while (!pendingSteps.isEmpty())
		{
			LifecycleStep last = pendingSteps.getLast();
			int p = last.priority();
			if (p >= minPriority)
			{
				pendingSteps.removeLast();
				continue;
			}
			return;
		}
	}

	public final void onCreate(Bundle bundle)
	{
		CreateStep createStep = new CreateStep(this, bundle);
		runOrQueue(bundle, createStep);
	}

	protected abstract void createDelegate(OnDelegateCreatedListener<T> listener);

	public final void onDestroy()
	{
		// Without a delegate, queued steps of priority 1 or higher are dropped instead.
		if (delegate != null)
			delegate.onDestroy();
		else
			dropPendingSteps(1);
	}

	public final void onSaveInstanceState(Bundle bundle)
	{
		// Without a delegate, the state merged from earlier bundles is handed back, so it survives
		// another save before the delegate exists.
		if (delegate != null)
			delegate.onSaveInstanceState(bundle);
		else if (savedState != null)
			bundle.putAll(savedState);
	}

	public final void onLowMemory()
	{
		// Ignored while no delegate exists; the call is not queued.
		if (delegate != null)
			delegate.onLowMemory();
	}

	Bundle savedState;
	public T delegate;
	LinkedList<LifecycleStep> pendingSteps;
	private final OnDelegateCreatedListener<T> delegateListener;
}
