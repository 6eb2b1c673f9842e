/*
 * Lets one thread block until another signals, over a private monitor. A signal wakes one waiter
 * and is not kept, so a signal sent before await leaves the later await blocking.
 */
package net.jalsavo.papyrus.basekit;

public class ThreadEvent {

    //------------------------------------------------------------------------------------------------------------------
    // ThreadEvent.PrivateInterface interface
    //------------------------------------------------------------------------------------------------------------------

    private final Object mLock = new Object();

    //------------------------------------------------------------------------------------------------------------------
    // ThreadEvent interface
    //------------------------------------------------------------------------------------------------------------------

    public void await() {
        synchronized (mLock) {
            try {
                // An interrupt ends the wait early and clears the interrupt flag, so callers can't
                // tell it apart from a signal.
                mLock.wait();
            }
            catch (InterruptedException e) {
                // NOP
            }
        }
    }

    public void await(long timeout) {
        synchronized (mLock) {
            try {
                // timeout is in milliseconds; 0 waits with no limit.
                mLock.wait(timeout);
            }
            catch (InterruptedException e) {
                // NOP
            }
        }
    }

    public void signal() {
        synchronized (mLock) {
            mLock.notify();
        }
    }
}
