/*
 * Mutable boolean holder, false until set, that can be passed into a method so the callee writes a
 * result the caller reads back.
 */
package net.jalsavo.papyrus.basekit;

public class BooleanPtr {
    private boolean mValue;

    public boolean get() { return mValue; }
    public void set(boolean value) { mValue = value; }
}
