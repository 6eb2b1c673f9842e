/*
 * Fetches a user's profile image from a fixed asset path at the server root instead of under the
 * versioned API path.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;

public class CloudProfileImageRequest extends CloudFileRequest
{
    public String getBaseURL()
    {
        String baseURL = super.getBaseURL();

        Uri uri = Uri.parse(baseURL);
        // Removes the URL's path, leaving scheme and host, so the base no longer ends in the
        // version segment.
        baseURL = uri.toString().replace(uri.getPath(), "");

        return baseURL;
    }

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("assets/img/profile/%s", getUserID());
    }
}
