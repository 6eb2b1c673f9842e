/*
 * Contract for the script-facing storage operations, each receiving the calling script context.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptStorageExport {
  void clear(BKScriptContext context);
  void synchronize(BKScriptContext context);
  Object scriptValueForKey(BKScriptContext context, String key, Object value);
}
