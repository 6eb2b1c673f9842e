/*
 * Concrete subclass that inherits all its behavior from BookAppBaseDelegate unchanged.
 */
package net.jalsavo.bookapp;

import net.jalsavo.storebase.BookAppBaseDelegate;

public class BookAppDelegate extends BookAppBaseDelegate {

}
