/*
 * Empty type that requests carry through setSession and getSession; it holds no state.
 */
package net.jalsavo.papyrus.venders.youtube;

public class YouTubeSession {
}
