/*
 * Copies and deletes files and folder trees, finds or creates folders under the app's external
 * cache or files directory, and packs or unpacks zip archives. Context comes from BaseUtils, so
 * initialize must run before the folder helpers. Streams are closed through AppUtils.closeQuietly.
 */
package com.calvirix.toolbox.utils;

import android.content.Context;

import androidx.annotation.StringRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils extends BaseUtils {

    /**
     * 카피
     *
     * @param src  원본 파일 경로
     * @param dest 대상 파일 경로
     */
    public static void copy(String src, String dest) throws IOException {
        copy(new File(src), new File(dest));
    }

    /**
     * 삭제
     *
     * @param path 파일 경로
     */
    public static void delete(String path) {
        delete(new File(path));
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @return 임시 폴더
     */
    public static File getExternalCacheDir() {
        // A null name becomes "" in getCacheDir, so this returns the external cache folder itself.
        return getExternalCacheDir(null);
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @return 임시 폴더
     */
    public static File getInternalCacheDir() {
        // Despite the name, the base here is the files directory (getFilesDir), not the cache
        // directory.
        return getInternalCacheDir(null);
    }

    /**
     * 카피
     *
     * @param src  원본 파일
     * @param dest 대상 파일
     */
    public static void copy(File src, File dest) throws IOException {
        // Directories are recreated at dest, then each child is copied recursively under the same
        // name. Plain files go to copyFile, which overwrites an existing dest.
        if (src.isDirectory()) {
            // An existing dest is reused as is. Only a failed mkdirs raises an IOException.
            if (!dest.exists() && !dest.mkdirs())
                throw new IOException("cannot create " + dest.getPath());

            String[] files = src.list();
            for (int i = 0; i < files.length; i++) {
                copy(new File(src, files[i]), new File(dest, files[i]));
            }
        } else {
            copyFile(src, dest);
        }
    }

    /**
     * 삭제
     *
     * @param file 파일
     */
    public static void delete(File file) {
        // Depth-first: children go before their folder, because File.delete only removes empty
        // directories. The boolean results are ignored, so failures pass silently.
        if (file.isDirectory()) {
            if (!file.exists())
                return;

            File[] files = file.listFiles();
            for (File st : files) {
                delete(st);
            }
        }
        file.delete();
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @param dir 임시 폴더명
     * @return 임시 폴더
     */
    public static File getExternalCacheDir(@StringRes int dir) {
        // The resource id is first resolved to its string, which becomes the subfolder name.
        return getExternalCacheDir(getContext().getString(dir));
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @param dir 임시 폴더명
     * @return 임시 폴더
     */
    public static File getInternalCacheDir(@StringRes int dir) {
        return getInternalCacheDir(getContext().getString(dir));
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @param dir 임시 폴더명
     * @return 임시 폴더
     */
    public static File getExternalCacheDir(String dir) {
        // Context.getExternalCacheDir returns null when external storage is unavailable, and
        // getCacheDir then returns null too.
        return getCacheDir(getContext().getExternalCacheDir(), dir);
    }

    /**
     * 임시 폴더 가져 오기
     *
     * @param dir 임시 폴더명
     * @return 임시 폴더
     */
    public static File getInternalCacheDir(String dir) {
        return getCacheDir(getContext().getFilesDir(), dir);
    }

    /**
     * Copies in 1 KB chunks. FileOutputStream truncates an existing dest. Because both streams are
     * closed in finally, src is still closed if opening dest fails.
     */
    private static void copyFile(File src, File dest) throws IOException {
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);

            int length;
            byte[] bytes = new byte[1024];

            while ((length = is.read(bytes)) > 0) {
                os.write(bytes, 0, length);
            }
        } finally {
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(os);
        }
    }

    /**
     * Example: base "/data/x/files" and dir "img" give "/data/x/files/img". A missing folder is
     * created, but the mkdirs result is ignored, so the returned folder may not exist.
     */
    private static File getCacheDir(File file, String dir) {
        if (file == null)
            return null;

        if (dir == null)
            dir = "";

        String path = StringUtils.format("%s%s%s", file.getAbsolutePath(), File.separator, dir);
        File cacheDir = new File(path);

        if (!cacheDir.exists())
            cacheDir.mkdirs();

        return cacheDir;
    }

    public static void initialize(Context context) {
        BaseUtils.initialize(context);
    }

    /**
     * @param sourcePath     압축을 파일의 경로
     * @param destinatePoath 압축을해지할 폴더 경로
     * @throws IOException
     */
    public static void unzip(String sourcePath, String destinatePoath) throws IOException {
        // The ZipFile is opened before the try, so a failure to open throws with nothing left
        // open.
        File file = new File(sourcePath);
        ZipFile zipFile = new ZipFile(file);
        try {
            String newPath = destinatePoath;
            File tmp = new File(destinatePoath);
            tmp.mkdir();
            // The trailing separator keeps the prefix check exact. With destination "/out", an
            // entry resolving to "/out2/a" does not match "/out/".
            String destCanonicalPath = tmp.getCanonicalPath() + File.separator;

            Enumeration<? extends ZipEntry> entrys = zipFile.entries();
            while (entrys.hasMoreElements()) {
                ZipEntry entry = entrys.nextElement();
                String entryName = entry.getName();
                File targetFile = new File(newPath, entryName);
                // Reject entries that would resolve outside the destination folder
                if (!targetFile.getCanonicalPath().startsWith(destCanonicalPath))
                    throw new IOException("invalid zip entry " + entryName);
                // This creates parents for every entry. A directory entry "a/b/" therefore creates
                // only "a". "b" itself appears only when a file inside it is written.
                targetFile.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    BufferedInputStream bi = null;
                    BufferedOutputStream bo = null;
                    try {
                        bi = new BufferedInputStream(zipFile.getInputStream(entry));
                        byte readContent[] = new byte[2048];
                        int readCount = -1;
                        // fo is wrapped by bo, so closing bo below also closes the file.
                        FileOutputStream fo = new FileOutputStream(targetFile);
                        bo = new BufferedOutputStream(fo, 2048);
                        while ((readCount = bi.read(readContent, 0, 2048)) != -1) {
                            bo.write(readContent, 0, readCount);
                        }
                        bo.flush();
                    } finally {
                        AppUtils.closeQuietly(bi);
                        AppUtils.closeQuietly(bo);
                    }
                }
            }
        } finally {
            // This runs on every path out of the loop, including a rejected entry.
            zipFile.close();
        }
    }

    /**
     * @param sourcePaths 압축을 하고자하는 파일 목록
     * @param destPath    만들고자하는 zip 파일 경로
     * @throws IOException
     */
    public static void zip(String[] sourcePaths, String destPath) throws IOException {
        // Each source path becomes one top-level entry. ZipOutputStream throws a ZipException when
        // two sources share the same file name.
        FileInputStream fi = null;
        BufferedInputStream bi = null;
        ZipOutputStream zo = null;
        try {
            File targetFile = new File(destPath);
            if (targetFile.exists()) {
                targetFile.delete();
            }

            zo = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destPath)));
            byte[] buf = new byte[2048];

            for (String src : sourcePaths) {
                fi = new FileInputStream(src);
                bi = new BufferedInputStream(fi, 2048);
                try {
                    // Example: "/sdcard/a/b.txt" gives entry "b.txt". With no separator,
                    // lastIndexOf is -1, so the whole path is used.
                    zo.putNextEntry(new ZipEntry(src.substring(src.lastIndexOf(File.separator) + 1)));
                    int len;
                    while ((len = bi.read(buf, 0, 2048)) != -1) {
                        zo.write(buf, 0, len);
                    }
                } finally {
                    // Closing bi also closes fi. putNextEntry closes the previous entry.
                    AppUtils.closeQuietly(bi);
                }
            }
        } finally {
            // Closing zo writes the archive's closing records. closeQuietly discards any
            // IOException from that step.
            AppUtils.closeQuietly(zo);
        }
    }

}
