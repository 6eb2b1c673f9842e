/*
 * Bridge wraps a BKScriptKeychain in a script object whose exported members come from the Export
 * interface, which declares none.
 */
package net.jalsavo.papyrus.basekit;

import org.liquidplayer.javascript.JSObject;

public class BKScriptKeychain implements BKScriptKeychainExport {
    public static class Bridge extends JSObject implements Export {
        private BKScriptKeychain mKeychain;
        public Bridge(BKScriptContext context, BKScriptKeychain keychain) {
            super(context, Export.class);
            mKeychain = keychain;
        }
    }
    public interface Export {
    }
}
