package net.jalsavo.papyrus.basekit;

/**
 * The module scripts get from require("crypto").
 */
public class BKScriptCrypto {

    public BKScriptCrypto() {
    }
}
