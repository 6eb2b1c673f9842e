/*
 * Box for a placed object: getType and getProperty query SbmlEngine with the mNativeBox handle
 * inherited from Box.
 */
package net.jalsavo.papyrus.sbml;

public class ObjectBox extends Box {

    protected ObjectBox(long nativeBox) {
        super(nativeBox);
    }

    public String getProperty(String name) {
        return nativeGetProperty(mNativeBox, name);
    }

    public String getType() {
        return nativeGetType(mNativeBox);
    }

    private String nativeGetProperty(long nativeBox, String name) { return SbmlEngine.boxGetProperty(nativeBox, name); }
    private String nativeGetType(long nativeBox) { return SbmlEngine.boxGetType(nativeBox); }
}
