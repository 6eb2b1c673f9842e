/*
 * Reads a zip archive held in an XSyncContent, using the content's XSyncRandomAccess to index the
 * central directory and the content's input stream to deliver entry data. Parsing is lazy:
 * getEntries() runs readEntries() on first use while holding a lock on the random-access object,
 * and every lookup goes through it. getInputStream() checks the entry's local header to find where
 * its data starts, then returns a stream limited to that range, inflated when the entry is
 * deflated. After close(), getEntries() and everything built on it throw IllegalStateException.
 */
package com.talsara.xsync.core;

import android.content.Context;

import com.talsara.xsync.PartialInputStream;
import com.talsara.xsync.XSyncException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.zip.Inflater;

/**
 * <PRE>
 * &lt;xsync-android sdk&gt;
 * XSyncZipFile 클래스는 xsync-android sdk에서 사용되는 zip입출력을 하기 위한 클래스이다.
 * </PRE>
 */
public class XSyncZipFile implements ZipConstants
{
    
    /**
     * 읽기 권한으로 파일을 Open을 한다.
     */
    public static final int OPEN_READ = 1;

    /**
     * 파일을 삭제하도록 플래그를 설정한다.
     */
    public static final int OPEN_DELETE = 4;

    /**
     * 생성자.<br>
     * XSyncContent를 설정하고 체크하는 간단한 생성자이다.
     * @param content
     * @param context
     * @throws XSyncException
     */
    public XSyncZipFile(XSyncContent content, Context context) throws XSyncException
    {
        // The random-access object opened here is also the lock for parsing and header reads, and
        // the drm file's name appears in every ZipException message.
        if (content == null)
        {
            throw new NullPointerException("xsync content is null");
        }
        
        xSyncContent = content;
        raf = xSyncContent.getRandomAccessFile(context);
        name = xSyncContent.getDrmFile().getName();
    }
    
    /**
     * 생성자.<br>
     * Date를 넘겨 XSyncContent의 RandomAccess를 생성한다.
     * @param content
     * @param date
     * @param context
     * @throws XSyncException
     */
    public XSyncZipFile(XSyncContent content, Date date, Context context) throws XSyncException
    {
        if (content == null)
        {
            throw new NullPointerException("xsync content is null");
        }
        
        xSyncContent = content;
        // The date only applies to opening this random-access view; getInputStream takes its own
        // date for the data stream.
        raf = xSyncContent.getRandomAccessFile(date, context);
        name = xSyncContent.getDrmFile().getName();
    }
    
    /**
     * Reads four bytes at the current position and assembles them little-endian, e.g. bytes 50 4B
     * 05 06 give 0x06054b50; the position advances by four.
     */
    private final int readLeInt(XSyncRandomAccess raf, byte[] buffer) throws XSyncException
    {
        raf.read(buffer, 0, 4);
        return (buffer[0] & 0xFF) |
               (buffer[1] & 0xFF) << 8 | 
               ((buffer[2] & 0xFF) |
               (buffer[3] & 0xFF) << 8) << 16;
    }

    /**
     * Two-byte little-endian read, e.g. bytes 10 00 give 16; the position advances by two.
     */
    private final int readLeShort(XSyncRandomAccess raf, byte[] buffer) throws XSyncException
    {
        raf.read(buffer, 0, 2);
        return (buffer[0] & 0xFF) |
               (buffer[1] & 0xFF) << 8;
    }

    public InputStream getInputStream(ZipEntry entry, Context context) throws IOException, XSyncException
    {
    	return getInputStream(entry, new Date(), context);
    }
    
    public InputStream getInputStream(ZipEntry entry, Date date, Context context) throws IOException, XSyncException
    {
        // The entry is looked up by name in the parsed map, so offset, method and sizes come from
        // this archive's central directory rather than from the caller's object.
        HashMap<String, ZipEntry> entries = getEntries();
        String entryName = entry.getName();
        ZipEntry zipEntry = entries.get(entryName);
        if (zipEntry == null)
        {
            throw new NoSuchElementException(entryName);
        }
        long start = checkLocalHeader(zipEntry);
        int method = zipEntry.getMethod();
        switch (method)
        {
            // Stored entries: the range is exactly the compressed size.
            case 0:
            {
                BufferedInputStream buffer = new BufferedInputStream(new PartialInputStream(xSyncContent.getInputStream(date, context), start, zipEntry.getCompressedSize()));
                return buffer;
            }

            case 8:
            {
                // The range runs four bytes past the compressed data, so the nowrap Inflater (raw
                // deflate, no zlib header) can read slightly beyond the end of the deflate stream.
                BufferedInputStream buffer = new BufferedInputStream(new PartialInputStream(xSyncContent.getInputStream(date, context), start, 4 + zipEntry.getCompressedSize()));
                return new java.util.zip.InflaterInputStream(buffer, new Inflater(true))
                {
                    @Override
                    public void close() throws IOException
                    {
                        try
                        {
                            // Ending the Inflater in finally releases its native memory even if
                            // the underlying close throws; the Inflater was created just for this
                            // stream.
                            super.close();
                        }
                        finally
                        {
                            inf.end();
                        }
                    }
                };
            }
            default:
            {
                throw new ZipException("Unknown compression method " + method);
            }
        }
    }
    
    /**
     * Same decoding as the stream version, but from an array offset, leaving the file position
     * untouched.
     */
    private final int readLeInt(byte buffer[], int off)
    {
        return buffer[off] & 255 | (buffer[off + 1] & 255) << 8 | (buffer[off + 2] & 255 | (buffer[off + 3] & 255) << 8) << 16;
    }

    private final int readLeShort(byte buffer[], int off)
    {
        return buffer[off] & 255 | (buffer[off + 1] & 255) << 8;
    }

    /**
     * Reads the 30-byte local header at the entry's offset into the shared locBuf, so the seek,
     * the read and the checks stay inside the raf lock. It checks the signature, that the method
     * at byte 8 matches the central directory, and that the name length at byte 26 matches the
     * name re-encoded with the current encoding. Data starts after the header, the name and the
     * extra field, whose length is at byte 28; e.g. offset 1000, a 7-byte name and no extra field
     * give 1037.
     */
    private long checkLocalHeader(ZipEntry entry) throws IOException, XSyncException
    {
        long start;
        synchronized (raf)
        {
        	raf.seek(entry.offset);
        	raf.read(locBuf);
            if (readLeInt(locBuf, 0) != 0x4034b50)
            {
                throw new ZipException("Wrong Local header signature: " + name);
            }
            if ((entry.getMethod()) != readLeShort(locBuf, 8))
            {
                throw new ZipException("Compression method mismatch: " + name);
            }
            // Uses the current encoding, so it must be the one the names were parsed with for
            // non-ASCII names to match.
            if ((entry.getName().getBytes(encoding).length) != readLeShort(locBuf, 26))
            {
                throw new ZipException("file name length mismatch: " + name);
            }
            // Holds the name length plus the extra-field length.
            int extraLength = entry.getName().getBytes(encoding).length + readLeShort(locBuf, 28);
            start = entry.offset + 30 + extraLength;
        }
        return start;
    }

    /**
     * <PRE>
     * Parses the Zip file. Each (used) entry is filled in
     * and put in entries. 
     * </PRE>
     * 
     * @throws ZipException
     *             if the file is not a Zip file
     * @throws IOException
     *             if an IO error occured
     */
    private void readEntries() throws ZipException, IOException, XSyncException
    {
        // The end-of-central-directory record is at least 22 bytes. The scan starts 22 bytes
        // before the end and moves back one byte per try to step over any trailing archive
        // comment; a negative position means no record was found.
        long pos = raf.length() - 22;

        byte[] endbuf = new byte[22];

        // Find the End Header
        do
        {
            if (pos < 0)
            {
                throw new ZipException("central directory not found, probably not a zip file: " + name);
            }

            raf.seek(pos--);
        } while (readLeInt(raf, endbuf) != 0x06054b50);

        // Skips the two disk numbers and this disk's entry count (6 bytes) to reach the total
        // entry count.
        raf.skipBytes(6);

        int count = readLeShort(raf, endbuf);

        // Skips the 4-byte directory size to reach the directory's starting offset.
        raf.skipBytes(4);

        int centralDirOffset = readLeInt(raf, endbuf);

        // Get the contents of the Zip Entries.
        entries = new java.util.HashMap<String, ZipEntry>(count + count / 2);
        // Keeps names in central-directory order, which the map does not. A duplicate name
        // overwrites the map value but appears twice here, so enumeration yields the later entry
        // twice.
        entriesName = new ArrayList<String>();

        raf.seek(centralDirOffset);
        byte[] hdrBuf = new byte[46];
        // Shared scratch space for names and comments, grown to the larger of the two lengths when
        // needed.
        byte[] buffer = new byte[16];
        // Name, extra field and comment follow each fixed 46-byte header in that order, so reading
        // them in this order leaves the position at the next header.
        for (int i = 0; i < count; i++)
        {
            raf.read(hdrBuf);

            if (readLeInt(hdrBuf, 0) != 0x02014b50)
            {
                throw new ZipException("Wrong Central Directory signature: " + name);
            }

            int method = readLeShort(hdrBuf, 10);
            int dostime = readLeInt(hdrBuf, 12);
            int crc = readLeInt(hdrBuf, 16);
            int csize = readLeInt(hdrBuf, 20);
            int size = readLeInt(hdrBuf, 24);
            int nameLen = readLeShort(hdrBuf, 28);
            int extraLen = readLeShort(hdrBuf, 30);
            int commentLen = readLeShort(hdrBuf, 32);
            int offset = readLeInt(hdrBuf, 42);

            int buflen = Math.max(nameLen, commentLen);
            if (buffer.length < buflen)
            {
                buffer = new byte[buflen];
            }

            raf.read(buffer, 0, nameLen);
            String name = new String(buffer, 0, nameLen, encoding);

            ZipEntry entry = new ZipEntry(name);
            entry.setMethod(method);
            // Masking widens the signed int to an unsigned 32-bit value, e.g. -1 becomes
            // 4294967295.
            entry.setCrc(crc & 0xffffffffL);
            entry.setSize(size & 0xffffffffL);
            entry.setCompressedSize(csize & 0xffffffffL);
            entry.setDOSTime(dostime);
            if (extraLen > 0)
            {
                byte[] extra = new byte[extraLen];
                raf.read(extra);
                entry.setExtra(extra);
            }
            if (commentLen > 0)
            {
                raf.read(buffer, 0, commentLen);
                // The comment is decoded with the platform default charset, not the configured
                // encoding.
                entry.setComment(new String(buffer, 0, commentLen));
            }
            entry.offset = offset;
            entries.put(name, entry);
            entriesName.add(name);
        }
    }

    /**
     * <PRE>
     * Closes the ZIP file.
     * </PRE>
     * 
     * @throws XSyncException
     */
    public void close() throws XSyncException
    {
        // Sharing the lock with parsing means close waits for any parse or header check in
        // progress.
        synchronized (raf)
        {
            closed = true;
            entries = null;
            raf.close();
        }
    }

    /**
     * <PRE>
     * Returns an enumeration of the ZipEntries in this ZIP file.
     * </PRE>
     * 
     * @return an enumeration of the ZipEntries in this ZIP file
     */
    public Enumeration<ZipEntry> entries()
    {
        try
        {
            getEntries();
            // Returns null instead of throwing when parsing fails.
            return new ZipEntryEnumeration(entries, entriesName);
        }
        catch (XSyncException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void finalize() throws XSyncException
    {
        // Lets an instance that was never closed release its random-access object during garbage
        // collection.
        if (!closed && raf != null)
        {
            close();
        }
    }

    public String getEncoding()
    {
        return encoding;
    }

    public HashMap<String, ZipEntry> getEntries() throws XSyncException, IOException
    {
        HashMap<String, ZipEntry> result;
        synchronized (raf)
        {
            if (closed)
            {
                throw new IllegalStateException("ZipFile has closed: " + name);
            }
            // The first call parses; later calls return the cached map itself, not a copy.
            if (entries == null)
            {
                readEntries();
            }
            result = entries;
        }
        return result;
    }

    public ZipEntry getEntry(String name)
    {
        ZipEntry entry;
        try
        {
            entry = getEntries().get(name);
            if (entry != null)
            {
                // Hands out a clone rather than the cached entry; a missing name or a parse
                // failure gives null.
                entry = (ZipEntry) entry.clone();
            }
            return entry;
        }
        catch (XSyncException e)
        {
            /* Ignore */
        }
        catch (IOException e)
        {
            /* Ignore */
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Affects names only if set before the first getEntries() call, and must stay unchanged
     * afterwards for checkLocalHeader's name-length check.
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public int size()
    {
        try
        {
            // Counts map keys, so a duplicate name counts once; parse failures report 0.
            return getEntries().size();
        }
        catch (IOException e)
        {
            return 0;
        }
        catch (XSyncException e)
        {
            return 0;
        }
    }

    /**
     * Walks the name list it was given and looks each name up in the map. Because it holds the map
     * and list themselves, it keeps working after close() clears the field.
     */
    private static class ZipEntryEnumeration implements Enumeration<ZipEntry>
    {
        private final HashMap<String, ZipEntry> elements;
        private final ArrayList<String> names;
        int pos = 0;
        int totalEntry = 0;
        public ZipEntryEnumeration(HashMap<String, ZipEntry> entries, ArrayList<String> names)
        {
            this.elements = entries;
            this.names = names;
            this.totalEntry = names.size();
        }

        @Override
        public boolean hasMoreElements()
        {
            return pos < totalEntry;  
        }

        @Override
        public ZipEntry nextElement()
        {
            // Calling this after hasMoreElements() returns false throws IndexOutOfBoundsException
            // from the list.
            return (ZipEntry) elements.get(names.get(pos++)).clone();
        }
    }

    //XSync Stream
    private final XSyncRandomAccess raf;

    //XSync File Name
    private final String name;

    //저장된 ZipEntries
    private HashMap<String, ZipEntry> entries;
    
    //파일명 순서 유지를 위한 ArrayList    
    private ArrayList<String> entriesName = null;

    //Closed flag
    private boolean closed = false;

    //XSync Content
    private XSyncContent xSyncContent = null;

    //ZipEntry encoding.
    private String encoding = "euc-kr";
    
    //Local Header register
    private byte[] locBuf = new byte[0x1e];
}
