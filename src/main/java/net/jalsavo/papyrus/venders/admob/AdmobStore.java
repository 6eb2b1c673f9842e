/*
 * Empty class with no fields or methods.
 */
package net.jalsavo.papyrus.venders.admob;

public class AdmobStore {
}
