/*
 * Hands profiles to comparator threads and collects each profile's match ratio.
 */
package de.evmerel.airfoilfinder;

public interface ProfileServer {
	public void setEqualityCheckResult(int threadId, Profile p, double ratio);
	/**
	 * Returning null ends the calling comparator thread's loop.
	 */
	public Profile getNextProfile();
}
