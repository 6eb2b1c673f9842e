package com.dalmerix.bookapp;

/**
 * Final with a private constructor, so it can be neither instantiated nor subclassed.
 */
public final class BookAppUtils {

    /**
     * Private constructor to prevent instantiation.
     */
    private BookAppUtils() {
    }
}
