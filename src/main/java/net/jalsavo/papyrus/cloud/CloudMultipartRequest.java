/*
 * Assembles a multipart/form-data body of up to two parts, an optional binary file part and a JSON
 * part holding the request parameters, closed by a terminating delimiter. getContentType and every
 * delimiter read the same getBoundaryKey, so overriding the key changes header and body together.
 * Subclasses fill mBinaryData and may override the file name, field key and content type hooks.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.basekit.DataUtils;

public class CloudMultipartRequest extends CloudDataRequest
{
    protected byte[] mBinaryData;
    protected String mBinaryFileName;

    /**
     * Header line for a plain form field; the caller follows it with a content-type line.
     */
    private byte[] getDataForBoundaryName(String name) throws Exception
    {
        String format = "Content-Disposition: form-data; name=\"%s\"\r\n";
        String string = String.format(format, name);

        return string.getBytes("UTF-8");
    }

    private byte[] getDataForBoundaryName(String name, String filename) throws Exception
    {
        String format = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n";
        String string = String.format(format, name, filename);

        return string.getBytes("UTF-8");
    }

    private byte[] getDataForBoundaryContentType(String contentType) throws Exception
    {
        String format = "Content-Type: %s\r\n\r\n";
        String string = String.format(format, contentType);

        return string.getBytes("UTF-8");
    }

    /**
     * Closing delimiter with two trailing dashes, written once after all parts.
     */
    private byte[] getDataForEndBody() throws Exception
    {
        String format = "--%s--\r\n";
        String string = String.format(format, getBoundaryKey());

        return string.getBytes("UTF-8");
    }

    /**
     * CRLF that ends a part's data before the next delimiter.
     */
    private byte[] getDataForEndBoundary() throws Exception
    {
        return "\r\n".getBytes("UTF-8");
    }

    private byte[] getDataForStartBoundary() throws Exception
    {
        String format = "--%s\r\n";
        String string = String.format(format, getBoundaryKey());

        return string.getBytes("UTF-8");
    }

    protected String getBinaryContentType()
    {
        return "application/octet-stream";
    }

    /**
     * Falls back to a fixed JPEG file name when no name was set.
     */
    protected String getBinaryFilename()
    {
        if (mBinaryFileName != null)
        {
            return mBinaryFileName;
        }
        return "image.jpg";
    }

    protected String getBinaryParamKey()
    {
        return "file";
    }

    public byte[] getBodyData()
    {
        // Starts empty; with no binary data and no parameters the body is only the closing
        // delimiter.
        byte[] data = new byte[0];

        if (mBinaryData != null)
        {
            try
            {
                // Order matters: delimiter, disposition, content type with its blank line, raw
                // bytes, then CRLF; moving a step breaks the part framing.
                data = DataUtils.appendData(data, getDataForStartBoundary());
                data = DataUtils.appendData(data, getDataForBoundaryName(getBinaryParamKey(), getBinaryFilename()));
                data = DataUtils.appendData(data, getDataForBoundaryContentType(getBinaryContentType()));
                data = DataUtils.appendData(data, mBinaryData);
                data = DataUtils.appendData(data, getDataForEndBoundary());
            }
            catch (Exception e)
            {
                // On an encoding failure the trace is printed and building continues with whatever
                // bytes were already appended.
                e.printStackTrace();
            }
        }

        // The JSON part is written only when parameters exist, under the field name "json", with
        // the superclass body bytes as its content.
        if (mParams.size() > 0)
        {
            try
            {
                data = DataUtils.appendData(data, getDataForStartBoundary());
                data = DataUtils.appendData(data, getDataForBoundaryName("json"));
                data = DataUtils.appendData(data, getDataForBoundaryContentType("application/json"));
                data = DataUtils.appendData(data, super.getBodyData());
                data = DataUtils.appendData(data, getDataForEndBoundary());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // Always appended, even when neither part was written.
            data = DataUtils.appendData(data, getDataForEndBody());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    protected String getBoundaryKey()
    {
        return "----WebKitFormBoundaryvEItoOVs9VIZLnOG";
    }

    /**
     * Advertises the boundary the body uses; the two must match for the server to split the parts.
     */
    public String getContentType()
    {
        String format = "multipart/form-data; boundary=%s";

        return String.format(format, getBoundaryKey());
    }
}
