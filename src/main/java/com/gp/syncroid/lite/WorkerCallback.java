/*
 * Untyped result: the receiver casts the Object passed to onProcessEnded back to the list type it
 * expects.
 */
package com.gp.syncroid.lite;

/**
 * Told by the contacts, events and tasks helpers when their work on the requested items starts
 * and ends. onProcessEnded gets the helper's result list.
 */
public interface WorkerCallback
{
	public void onProcessStarted();

	public void onProcessEnded(Object result);
}
