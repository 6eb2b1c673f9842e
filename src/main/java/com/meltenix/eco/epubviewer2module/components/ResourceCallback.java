package com.meltenix.eco.epubviewer2module.components;

/**
 * Holds the handler that supplies resources on request.
 */
public class ResourceCallback {

    /**
     * Created eagerly when the class loads, so every caller shares this one instance.
     */
    private static final ResourceCallback ourInstance = new ResourceCallback();

    /**
     * Get the ResourceCallback instance.
     *
     * @return The ResourceCallback single instance.
     */
    public static ResourceCallback getInstance() {
        return ourInstance;
    }

    /**
     * Null until setResourceHandler is called; each later call replaces the previous handler.
     */
    private ResourceHandler handler;

    private ResourceCallback() {
    }

    /**
     * Get the current ResourceHandler stored in ResourceCallback.
     *
     * @return The current ResourceHandler stored.
     */
    public ResourceHandler getHandler() {
        // Returns null if no handler has been set yet, so callers must check.
        return handler;
    }

    /**
     * Set a ResourceHandler in this ResourceCallback instance.
     *
     * @param handler The ResourceHandler that will handle the request.
     */
    public void setResourceHandler(ResourceHandler handler) {
        this.handler = handler;
    }

    /**
     * Structure to handle a resource request.
     */
    public interface ResourceHandler {
        /**
         * Returns the byte array of the requested resource of the book, whose file type is
         * "EPUB" or "PDF".
         */
        byte[] handleResource(String bookId, String fileType, String resource);
    }
}
