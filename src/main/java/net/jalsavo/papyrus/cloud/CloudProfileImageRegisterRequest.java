/*
 * Uploads a profile picture as the file part of a multipart request: the bitmap is compressed to
 * JPEG once in the constructor and the bytes become the binary part sent to the user's profile
 * path.
 */
package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class CloudProfileImageRegisterRequest extends CloudMultipartRequest
{
    private Bitmap mProfileImage;

    public CloudProfileImageRegisterRequest(Bitmap profileImage)
    {
        mProfileImage = profileImage;
        // Quality 100 is the top JPEG setting; the parent's default file name, "file" key and
        // octet-stream type then apply.
        mBinaryData = getBitmapToByteArray(mProfileImage, 100);
    }

    public static byte[] getBitmapToByteArray(Bitmap bitmap, int quality)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);

        return os.toByteArray();
    }

    public String getPathForURL()
    {
        return String.format("%s/profile", getUserID());
    }

    public Bitmap getProfileImage()
    {
        return mProfileImage;
    }
}
