/*
 * Error codes for broadcast handling; JSON_ERROR is its only value.
 */
package app.broadcast;

public enum ErrorCode {
    JSON_ERROR
}
