/*
 * Empty session type handed between FacebookStore and its agent.
 */
package net.jalsavo.papyrus.venders.facebook;

public class FacebookSession {
}
