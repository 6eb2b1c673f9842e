package app.touch;

/**
 * Held by TouchDispatcher for presses and releases; nothing calls a member of it yet.
 */
public interface TouchListener {
}
