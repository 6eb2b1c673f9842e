/*
 * Mirrors selected string, layout and view ids from the module's generated R class into nested
 * holder classes, so callers read them through R_2.
 */
package com.meltenix.eco.epubviewer2module;

/**
 * Resource ids used by this module.
 */
public final class R_2 {
    private R_2() {
    }

    public static final class string {
        private string() {
        }

        /**
         * Each value is copied from R.string when this nested class is first initialized; the
         * fields are not final, so they can be reassigned at run time.
         */
        public static int toast_invalid_pdf = R.string.toast_invalid_pdf;
        public static int toast_finish_viewer = R.string.toast_finish_viewer;
        public static int viewer_crypto_key = R.string.viewer_crypto_key;
        public static int viewer_crypto_iv = R.string.viewer_crypto_iv;
        public static int epub_module_name = R.string.epub_module_name;
        public static int epub_viewer_host = R.string.epub_viewer_host;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_epub_viewer = R.layout.activity_epub_viewer;
    }

    public static final class id {
        private id() {
        }

        public static int web_view = R.id.web_view;
        public static int root_layout = R.id.root_layout;

    }
}
