/*
 * Counts references under a lock, and when unlockRef brings the count to zero, calls didRelease
 * outside the lock.
 */
package net.jalsavo.papyrus.basekit;

public class BKSingleInstance {
	
	private int mRefCount;
	
	public void didRelease() {
		
	}
	
	public void lockRef() {
		synchronized (this) {
			mRefCount++;
		}
	}
	
	public void unlockRef() {
		boolean didRelease;
		synchronized (this) {
			didRelease = (--mRefCount==0);
		}
		
		if (didRelease) {
			didRelease();
		}
	}
	
}
