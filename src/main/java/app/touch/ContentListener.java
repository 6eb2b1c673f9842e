package app.touch;

/**
 * Held by TouchDispatcher; nothing calls a member of it yet.
 */
public interface ContentListener {
}
