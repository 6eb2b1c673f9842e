/*
 * Broadcast event types; BroadcastForwarder sends ACTION for each broadcast.
 */
package app.broadcast;

public enum EventType {
    ACTION
}
