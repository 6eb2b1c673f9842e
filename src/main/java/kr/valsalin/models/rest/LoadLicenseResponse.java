package kr.valsalin.models.rest;

/**
 * Body of the licence server's FirstLicense.do answer, read by Gson: the book file's URL and the
 * OPENS licence document for it.
 */
public class LoadLicenseResponse {
    private Contents contents;

    public Contents getContents() {
        return contents;
    }

    public static class Contents {
        private String fileUrl;
        private String license;

        public String getFileUrl() {
            return fileUrl;
        }

        public String getLicense() {
            return license;
        }
    }
}
