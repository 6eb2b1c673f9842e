/*
 * Reads and replaces the license entry at META-INF/license.lcpl inside an EPUB zip archive.
 * getLicense returns that entry as text. setLicense rewrites the whole archive into a .tmp file
 * with the new license and swaps it in for the original through a .backup rename. It then compares
 * getEntryHashMap results taken before and after to confirm every other entry is unchanged.
 */
package com.zalvono.opsclientv2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 오픈스 클라이언트를 위한 유틸리티 클래스
 */
class Utility {
    private final String LICENSE_FILE_PATH = "META-INF/license.lcpl";

    /**
     * Copies through a 4 MiB buffer until read returns -1, each time writing only the count
     * actually read; neither stream is closed here, so the caller owns both.
     */
    private void copy(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 4096 * 1024;
        byte[] bytes = new byte[buffer_size];
        while (true){
            int count = is.read(bytes, 0, buffer_size);
            if(count == -1) {
                break;
            }
            os.write(bytes, 0, count);
        }
    }

    /**
     * Only a single leading U+FEFF is removed; a string without one comes back unchanged.
     */
    static String removeUTF8Bom(String inputString)
    {
        final String UTF8_BOM = "\uFEFF";

        if (inputString.startsWith(UTF8_BOM)) {
            inputString = inputString.substring(1);
        }
        return inputString;
    }

    /**
     * Builds a map from entry name to the MD5 digest of the entry's uncompressed bytes, reading
     * the archive in order; if a name appears twice, the later digest wins. Any failure is
     * rethrown as IOException, and the zip stream is closed either way.
     */
    Map<String, byte[]> getEntryHashMap(File epubFile)
            throws java.io.IOException{
        FileInputStream fis = new FileInputStream(epubFile);
        ZipInputStream zis = new ZipInputStream(fis);
        Map<String, byte[]> hashByte = new HashMap<String, byte[]>();

        try {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                MessageDigest sha1 = MessageDigest.getInstance("MD5");
                // The digest stream reads through zis, which reports end of data at the end of the
                // current entry, so the empty loop below feeds exactly one entry into the digest
                // before getNextEntry moves on.
                DigestInputStream dis = new DigestInputStream(zis, sha1);
                byte[] readBuffer = new byte[1024];
                for (int cnt = dis.read(readBuffer); cnt > -1; cnt = dis
                        .read(readBuffer)) {
                }

                byte[] hashValue = dis.getMessageDigest().digest();
                hashByte.put(entry.getName(), hashValue);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            zis.close();
        }

        return hashByte;
    }

    /**
     * Lines are appended without separators, so the returned text has all line breaks removed; a
     * leading byte-order mark is stripped after the text is decoded as UTF-8.
     */
    String getLicense(File epubFile)
            throws java.io.IOException {

        ZipFile zipEpubFile = null;
        InputStream is = null;
        if (epubFile == null) {
            throw new InvalidParameterException("Epub path is null. ");
        }

        try {
            zipEpubFile = new ZipFile(epubFile);
            ZipEntry ze = zipEpubFile.getEntry(LICENSE_FILE_PATH);
            is = zipEpubFile.getInputStream(ze);


            StringBuilder contentBuilder = new StringBuilder();
            String sCurrentLine = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    Charset.forName("UTF-8")));

            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine);
            }
            String contentLCPL = contentBuilder.toString();
            contentLCPL = Utility.removeUTF8Bom(contentLCPL);

            return contentLCPL;
        }// end try
        catch (IOException e) {
            throw e;
        }// catch
        finally {
            if (zipEpubFile != null)
                zipEpubFile.close();
            if (is != null)
                is.close();
        }// finally
    }

    void setLicense(File targetEpubPath, String newLicense)
            throws java.io.IOException {

        // These checks throw InvalidParameterException before any file is read or written.
        if (newLicense.isEmpty()) {
            throw new InvalidParameterException("newLicense String is empty. ");
        }

        if (targetEpubPath == null) {
            throw new InvalidParameterException("targetEpubPath is null. ");
        }

        if ((targetEpubPath.exists() == false)) {
            throw new InvalidParameterException(
                    "targetEpubPath is not exist file. please input epub file. ");
        }

        if ((targetEpubPath.isDirectory())) {
            throw new InvalidParameterException(
                    "targetEpubPath is directory. please input epub file. ");
        }

        // Digests of the unmodified archive, compared with the rewritten archive at the end.
        Map<String, byte[]> zipEntries = getEntryHashMap(targetEpubPath);

        String tmpPath = targetEpubPath + ".tmp";
        File file = new File(tmpPath);
        // An existing .tmp file is deleted so the rewrite starts from an empty file.
        if (file.exists()) {
            file.delete();
        }

        ZipFile zipFile = null;
        ZipOutputStream zos = null;
        try {

            zipFile = new ZipFile(targetEpubPath);
            zos = new ZipOutputStream(new FileOutputStream(tmpPath));

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            boolean wroteLicense = false;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The license entry is replaced by the new text, deflated; every other entry keeps
                // its name and content.
                if (entry.getName().equals(LICENSE_FILE_PATH)) {
                    ZipEntry e = new ZipEntry(LICENSE_FILE_PATH);
                    e.setMethod(ZipEntry.DEFLATED);
                    zos.putNextEntry(e);
                    zos.write(newLicense.getBytes());
                    zos.closeEntry();
                    wroteLicense = true;
                } else {
                    ZipEntry e = new ZipEntry(entry.getName());
                    if (entry.getName().startsWith("META-INF/")) {
                        e.setMethod(ZipEntry.DEFLATED);
                    } else {
                        e.setMethod(ZipEntry.STORED);
                        e.setSize(entry.getSize());
                        e.setCompressedSize(entry.getSize());
                        e.setCrc(entry.getCrc());
                    }

                    zos.putNextEntry(e);
                    if (!entry.isDirectory()) {
                        // The source stream is looked up by the new entry's name, which equals the
                        // original name.
                        copy(zipFile.getInputStream(e), zos);
                    }

                    zos.closeEntry();
                }
            }
            // An archive without a license entry gets one appended after all the copied entries.
            if (wroteLicense == false) {
                ZipEntry entry = new ZipEntry(LICENSE_FILE_PATH);
                entry.setMethod(ZipEntry.DEFLATED);
                zos.putNextEntry(entry);
                zos.write(newLicense.getBytes());
                zos.closeEntry();
                wroteLicense = true;
            }

        }// end try
        catch (IOException e) {
            throw e;
        }// catch
        finally {
            if (zipFile != null)
                zipFile.close();
            if (zos != null) {
                zos.close();
            }
        }// finally

        if (file.exists() == false) {
            throw new IOException("Create tmp file fail. target epub path: "
                    + targetEpubPath);
        }

        // The original is moved to .backup before the .tmp file is renamed onto the target. The
        // backup is deleted only when that second rename succeeds, so on failure the original
        // stays under the .backup name.
        if (targetEpubPath.exists() == true) {
            targetEpubPath.renameTo(new File(targetEpubPath + ".backup"));
        }

        if (file.renameTo(targetEpubPath) == true) {
            new File(targetEpubPath + ".backup").delete();
        } else {
            throw new IOException(
                    "Create tmp file success. but replace fail. target epub path: "
                            + targetEpubPath);
        }

        // Verification runs after the swap. Every original entry except the license (name compared
        // ignoring case) must exist in the new archive with an identical digest, else IOException
        // is thrown; a missing entry gives a null digest, which never equals a real one.
        Map<String, byte[]> zipEntriesNew = getEntryHashMap(targetEpubPath);

        Iterator<?> it = zipEntries.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, byte[]> mapentry = (Map.Entry<String, byte[]>) it
                    .next();

            if (mapentry.getKey().equalsIgnoreCase(LICENSE_FILE_PATH)) {
                continue;
            }

            byte[] hashOriginal = (byte[]) mapentry.getValue();
            byte[] hashNew = zipEntriesNew.get(mapentry.getKey());

            if (Arrays.equals(hashOriginal, hashNew) == false) {
                throw new IOException(
                        "Error to zip replace. zip file: " + targetEpubPath + ", entry: " + mapentry.getKey() );
            }
        }

    }
};
