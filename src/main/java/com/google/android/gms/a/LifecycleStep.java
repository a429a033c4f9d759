package com.google.android.gms.a;

/**
 * A lifecycle step that DeferredLifecycleHelper queues until its delegate exists.
 */
interface LifecycleStep
{
	/**
	 * The step's priority: DeferredLifecycleHelper drops queued steps from the tail down to a
	 * given one.
	 */
	int priority();

	/** Runs the step on the delegate. */
	void run();
}
