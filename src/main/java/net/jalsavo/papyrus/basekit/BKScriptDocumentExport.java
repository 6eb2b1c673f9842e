package net.jalsavo.papyrus.basekit;

/**
 * A key-value store a script reads (value null) or writes through one call.
 */
public interface BKScriptDocumentExport {
    Object scriptValueForKey(BKScriptContext context, String key, Object value);
}
