/*
 * Box of laid-out text; getText reads its content from SbmlEngine through the native box handle.
 */
package net.jalsavo.papyrus.sbml;

public class TextBox extends Box {

    protected TextBox(long nativeBox) {
        super(nativeBox);
    }

    public String getText() {
        return nativeGetText(mNativeBox);
    }

    private String nativeGetText(long nativeBox) { return SbmlEngine.boxGetText(nativeBox); }
}
