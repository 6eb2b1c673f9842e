/*
 * Wraps a native style handle and forwards name reads and property reads, writes and removals to
 * static SbmlEngine calls keyed by that handle. Changes therefore act on the native style, not on
 * any Java-side copy.
 */
package net.jalsavo.papyrus.sbml;

public class Style {
    /**
     * Fixed at construction; every call passes it to the engine.
     */
    private final long mNativeStyle;

    protected Style(long nativeStyle) {
        mNativeStyle = nativeStyle;
    }

    /**
     * Two Style wrappers are equal when they hold the same native handle, even if they were
     * created separately.
     */
    @Override
    public boolean equals(java.lang.Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof Style) {
            long nativeStyle = ((Style)object).mNativeStyle;
            return nativeStyle == mNativeStyle;
        }
        return super.equals(object);
    }

    public String getName() {
        return nativeGetName(mNativeStyle);
    }

    private String nativeGetName(long nativeStyle) { return SbmlEngine.styleGetName(nativeStyle); }
    public String getProperty(String propertyName) {
        return nativeGetProperty(mNativeStyle, propertyName);
    }

    private String nativeGetProperty(long nativeStyle, String propertyName) { return SbmlEngine.styleGetProperty(nativeStyle, propertyName); }
    public void removeProperty(String propertyName) {
        nativeRemoveProperty(mNativeStyle, propertyName);
    }

    private void nativeRemoveProperty(long nativeStyle, String propertyName) { SbmlEngine.styleRemoveProperty(nativeStyle, propertyName); }
    public void setProperty(String propertyName, String propertyValue) {
        nativeSetProperty(mNativeStyle, propertyName, propertyValue);
    }

    private void nativeSetProperty(long nativeStyle, String propertyName, String propertyValue) { SbmlEngine.styleSetProperty(nativeStyle, propertyName, propertyValue); }
}
