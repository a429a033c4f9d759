package com.google.android.gms.a;

/**
 * A lifecycle step that c queues until its delegate exists.
 */
interface h
{
	/** The step's priority: c drops queued steps from the tail down to a given one. */
	int a();

	/** Runs the step on the delegate. */
	void b();
}
