/*
 * Writes files and folder trees, name-to-bytes maps and lists of ZipItem into zip archives, and
 * reads archives back into a folder, a ZipItem list or a caller-seeded map. On writing,
 * writeRootEntry and writeEntry funnel into writeEntryNamed, which recurses through folders and
 * builds '/'-separated entry names. On reading, each method loops over entries and copies them
 * through a buffer of copyBufferSize bytes. The buffer sizes are static and read on every call, so
 * changing one affects all later calls. Methods taking a stream close it, because closing a Zip
 * stream closes the stream beneath it.
 */
package dorlato.xutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static final String entrySeparator = "/";
    public static final char entrySeparatorChar = '/';

    public static int copyBufferSize = 1024;
    public static int inputBufferSize = 1024;
    public static int outputBufferSize = 1024;


    /**
     * A folder entry is named parentPath plus altName, or the folder's own name when altName is
     * null, and always ends in '/'. A file entry takes parentPath plus the file's own name, so
     * altName has no effect for files. Children are then written with the folder's entry path as
     * parent, so folder a holding file b gives entries a/ and a/b.
     */
    private static void writeEntryNamed(
            File f, String parentPath, String altName, ZipOutputStream zos) throws IOException {
        String entryPath;
        if (f.isDirectory()) {
            if (altName == null) {
                altName = f.getName();
            }
            entryPath = parentPath + (altName.endsWith(entrySeparator) ? altName : (altName + entrySeparator));
        } else {
            entryPath = parentPath + f.getName();
        }
        ZipEntry zipEntry = new ZipEntry(entryPath);
        zipEntry.setTime(f.lastModified());
        zos.putNextEntry(zipEntry);

        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; ++i) {
                writeEntry(files[i], entryPath, zos);
            }
        } else {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), inputBufferSize);
            try {

            byte[] buffer = new byte[copyBufferSize];
            long totalRead = 0;
            // Copies until the byte count reaches File.length(); with a 1024-byte buffer, a
            // 2500-byte file goes out in reads of 1024, 1024 and 452. An end of stream before that
            // length throws EOFException naming the offset reached.
            while (totalRead < f.length()) {
                int read = bis.read(buffer);
                if (read < 0) {
                    throw new EOFException("reach illegal eof : " + f.getName() + " (idx." + totalRead + ")");
                }
                zos.write(buffer, 0, read);
                totalRead += read;
            }
            } finally {
                bis.close();
            }
        }

    }

    private static void writeEntry(
            File f, String parentPath, ZipOutputStream zos) throws IOException {
        writeEntryNamed(f, parentPath, null, zos);
    }

    private static void writeRootEntry(
            File f, ZipOutputStream zos) throws IOException {
        writeEntry(f, "", zos);
    }

    /**
     * Compares canonical paths, so .. segments are resolved. The base itself counts as inside;
     * otherwise the target must start with the base plus a separator, so /out2/x is not inside
     * /out even though its path begins with /out.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);
        return targetPath.startsWith(prefix);
    }

    private static void extractEntries(
            ZipInputStream zis,
            File output) throws IOException {

        while (true) {
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry == null) {
                break;
            }

            // Entry names use '/' and are converted to the platform separator before being
            // resolved under output. An entry such as ../x that resolves outside output stops
            // extraction with an IOException.
            File outFile = new File(output, zipEntry.getName().replace(entrySeparatorChar, File.separatorChar));
            if (!isInside(output, outFile)) {
                throw new IOException("zip entry outside of target folder : [ZIP]/" + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                if (!outFile.exists()) {
                    outFile.mkdirs();
                }
            } else {
                // The parent folder is made here, as an archive need not list its folders as
                // entries. Existing files are overwritten.
                outFile.getParentFile().mkdirs();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                try {

                long totalRead = 0;
                byte[] buffer = new byte[copyBufferSize];
                while (true) {
                    int read = zis.read(buffer);
                    if (read < 0) {
                        // getSize is -1 when the archive records no size, and then this check
                        // never fails; otherwise fewer bytes than declared throws EOFException.
                        if (totalRead < zipEntry.getSize()) {
                            throw new EOFException("reach illegal eof : [ZIP]/" + zipEntry.getName() + " (idx." + totalRead + ")");
                        }
                        break;
                    }
                    bos.write(buffer, 0, read);
                    totalRead += read;
                }
                bos.flush();
                } finally {
                    bos.close();
                }
            }
        }
    }


    /**
     * Creates or truncates targetZipFile and zips one file or folder tree into it; the finally
     * still closes fos if zipping fails part way.
     */
    public static void zipFile(File inputFile, File targetZipFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetZipFile);
        try {
            zipFileTo(inputFile, new BufferedOutputStream(fos, outputBufferSize));
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * The input becomes the root entry: a file under its own name, a folder as name/ with its
     * contents below it. Closing zos finishes the archive and closes out.
     */
    public static void zipFileTo(File inputFile, OutputStream out) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        writeRootEntry(inputFile, zos);
        zos.flush();
        zos.close();
    }

    public static void zipFiles(File[] inputFiles, File targetZipFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetZipFile);
        try {
            zipFilesTo(inputFiles, new BufferedOutputStream(fos, outputBufferSize));
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Each input becomes a separate root entry in array order; two inputs with the same name give
     * a duplicate entry name, which ZipOutputStream rejects with an exception.
     */
    public static void zipFilesTo(File[] inputFiles, OutputStream out) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (int i = 0; i < inputFiles.length; ++i) {
            writeRootEntry(inputFiles[i], zos);
        }
        zos.flush();
        zos.close();
    }

    /**
     * Map entries are written first, in the map's iteration order, which a HashMap leaves
     * unspecified; a null value gives an empty entry. inputFile then follows at the root, a folder
     * appearing under altName when one is given.
     */
    public static void zipMapAndFile(Map mapFiles, File inputFile, String altName, File targetZipFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetZipFile);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, outputBufferSize));
        try {
        Iterator iter = mapFiles.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            byte[] cdata = (byte[]) mapFiles.get(name);
            zos.putNextEntry(new ZipEntry(name));
            if (cdata != null) {
                zos.write(cdata, 0, cdata.length);
            }
        }

        writeEntryNamed(inputFile, "", altName, zos);

        zos.flush();
        zos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * One archive entry held in memory; directory items carry no data when written and get an
     * empty array when read.
     */
    public static class ZipItem {
        public String name;
        public boolean directory;
        public byte[] data;

        public ZipItem(String name, boolean isDir, byte[] data) {
            this.name = name;
            this.directory = isDir;
            this.data = data;
        }
    }


    /**
     * Items are written in list order, and every item not marked as a directory needs a non-null
     * data array. The flag only decides whether data is written; a reader judges a directory by
     * the entry name ending in '/'.
     */
    public static void writeZipItems(List items, File targetZipFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetZipFile);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, outputBufferSize));
        try {
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            ZipItem ZItem = (ZipItem) iter.next();
            zos.putNextEntry(new ZipEntry(ZItem.name));
            if (!ZItem.directory) {
                zos.write(ZItem.data, 0, ZItem.data.length);
            }
        }
        zos.flush();
        zos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * The finally closes zis and with it zipStream, even when extraction fails.
     */
    public static void unzipStream(InputStream zipStream, File outputFolder) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream, inputBufferSize));
        try {
            extractEntries(zis, outputFolder);
        } finally {
            zis.close();
        }
    }

    /**
     * Every entry, folders included, is read whole into memory, and the items come back in archive
     * order; the size check after each entry works as in extractEntries.
     */
    public static List readZipItems(InputStream zipStream) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream, inputBufferSize));
        List result = new ArrayList();
        try {

        while (true) {
            final ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                break;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            long totalRead = 0;
            byte[] buffer = new byte[copyBufferSize];
            while (true) {
                int read = zis.read(buffer);
                if (read < 0) {
                    if (totalRead < entry.getSize()) {
                        throw new EOFException("reach illegal eof : [ZIP]/" + entry.getName() + " (idx." + totalRead + ")");
                    }
                    break;
                }
                baos.write(buffer, 0, read);
                totalRead += read;
            }
            baos.flush();
            baos.close();

            result.add(new ZipItem(entry.getName(), entry.isDirectory(), baos.toByteArray()));
        }

        } finally {
            zis.close();
        }
        return result;
    }

    /**
     * The FileInputStream opened here is closed by unzipStream's finally.
     */
    public static void unzipFile(File inputZipFile, File outputFolder) throws IOException {
        unzipStream(new FileInputStream(inputZipFile), outputFolder);
    }

    public static List readZipFile(File zipFile) throws IOException {
        return readZipItems(new FileInputStream(zipFile));
    }

    public static void readZipToMap(File input, Map map) throws IOException { //output : byte[]
        readZipStreamToMap(new FileInputStream(input), map);
    }

    /**
     * The caller seeds map with the wanted names, and each found entry's bytes become that key's
     * value. A key with no matching entry keeps its old value, which lets ManifestReader see a
     * missing manifest as null. A name that occurs twice ends up with the later entry's bytes.
     */
    public static void readZipStreamToMap(InputStream zipStream, Map map) throws IOException { //output : byte[]
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream, inputBufferSize));
        try {

        while (true) {
            final ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                break;
            }

            // only entries whose names are already keys of the map are read
            if (!map.containsKey(entry.getName())) {
                continue;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            long totalRead = 0;
            byte[] buffer = new byte[copyBufferSize];
            while (true) {
                int read = zis.read(buffer);
                if (read < 0) {
                    if (totalRead < entry.getSize()) {
                        throw new EOFException("reach illegal eof : [ZIP]/" + entry.getName() + " (idx." + totalRead + ")");
                    }
                    break;
                }
                baos.write(buffer, 0, read);
                totalRead += read;
            }
            baos.flush();
            baos.close();

            map.put(entry.getName(), baos.toByteArray());
        }

        } finally {
            zis.close();
        }

    }

    /**
     * Writes res.zip in the working directory, holding five fixed names with one byte of content
     * each, followed by the jutil folder under the root name jutil_altName.
     */
    public static void writeCertZip(String[] args) throws Exception {
        Map mapForZip = new HashMap();
        mapForZip.put("DC/rootca/dcrootca.der", new byte[]{'1'});
        mapForZip.put("DC/mfgca/cablecardca001.der", new byte[]{'2'});
        mapForZip.put("CVC/rootca/cvcrootca.der", new byte[]{'3'});
        mapForZip.put("CVC/cvcca/cvcca.der", new byte[]{'4'});
        mapForZip.put("CVC/appcvcca/appcvcca.der", new byte[]{'5'});
        File X = new File("jutil");
        zipMapAndFile(mapForZip, X, "jutil_altName", new File("res.zip"));
    }

}/*ZipUtil*/
