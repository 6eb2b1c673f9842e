/*
 * Marker interface implemented by BKScriptKeychain; it declares no members.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptKeychainExport {
}
