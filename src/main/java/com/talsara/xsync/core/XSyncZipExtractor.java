/*
 * Unpacks a zip stream into a directory. Entries whose names end with one of the configured
 * suffixes are written through XSyncSimplePackager using the content's device key, license and key
 * data, and the other entries are copied as plain files. extract() first makes sure the target
 * directory exists, then walks the entries in stream order and refuses any entry whose canonical
 * path falls outside that directory. Created paths are recorded in extractedFile so a failure can
 * remove them newest first. The setters only take effect if they are called before extract().
 */
package com.talsara.xsync.core;

import com.talsara.xsync.XSyncException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class XSyncZipExtractor {
    private InputStream xInputStream = null;
    private String[] extention = null;
    private File extractPath = null;
    /**
     * Checked only when the target directory already exists: true lets extraction write into it,
     * false fails with code 1000.
     */
    private boolean overWrite = OVERWRITE;
    /**
     * With false (ON_ERROR_DELETE), every entry's path is recorded so a failure removes it. With
     * true, entry outputs stay in place, though a target directory created by extract() is still
     * recorded.
     */
    private boolean onError = ON_ERROR_DELETE;
    private String devKey = null;
    private XSyncContent xSyncContent = null;
    /**
     * Handed to the zip stream before the first entry is read, so changing it during a running
     * extraction has no effect.
     */
    private String zipEntryNameEncoding = "euc-kr";
    private ArrayList<File> extractedFile = new ArrayList<File>();
    public static final boolean OVERWRITE = true;
    public static final boolean DO_NOT_OVERWITE = false;
    public static final boolean ON_ERROR_DELETE = false;
    public static final boolean ON_ERROR_EXIT = true;

    /**
     * Walks from the newest path to the oldest, so files recorded after their directory are
     * removed first. File.delete fails on a non-empty directory, so this order is what lets
     * recorded directories be removed too; failed deletes are ignored.
     */
    private void deleteExtractedFile(){
        int i = extractedFile.size()-1;
        for( ; i >= 0; i--){
            extractedFile.get(i).delete();
        }
    }
    
    /**
     * Case-insensitive suffix match against every configured extension, e.g. "Book.EPUB" matches
     * ".epub"; the constructor guarantees the array is non-empty.
     */
    private boolean isEncryptedFile(String fileName){
        int i = 0;
        int extLen = this.extention.length;
        for(; i < extLen; i++){
            if(fileName.toUpperCase().endsWith(this.extention[i].toUpperCase())){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Swallows close failures, so cleanup in a finally block never replaces an exception that is
     * already propagating.
     */
    private void close(InputStream in){
        if(in != null){
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(OutputStream out){
        if(out != null){
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * @param content XSyncContent
     * @param in Zip File InputStream
     * @param ext 암호화 포멧
     * @param extPath zip file을 압축 해제할 경로 지정
     */
    public XSyncZipExtractor(XSyncContent content, InputStream in, String[] ext, File extPath){
        // Every argument is required, and an empty extension array is rejected the same way as
        // null, each with a NullPointerException.
        if( content == null ){
            throw new NullPointerException("XSync Content is null");
        }
        if( in == null ){
            throw new NullPointerException("inputstream is null.");
        }
        if( ext == null || ext.length == 0 ){
            throw new NullPointerException("extention is null.");
        }
        if (extPath == null){
            throw new NullPointerException("extract path is null.");
        }
        this.xSyncContent = content;
        // The device key is read once here, while metadata, license, key and domain are read from
        // the content again for each encrypted entry.
        this.devKey = content.getDeviceKey();
        this.xInputStream =  in;
        this.extention = ext;
        this.extractPath = extPath;
    }

    /**
     * Each failure deletes what has been recorded so far and rethrows it; any exception other than
     * the two XSync types is wrapped as code 1100 carrying its message.
     */
    public void extract() throws XSyncZipExtractException, XSyncException{
        //dest path가 이미 존재할 경우..
        if(this.extractPath.exists()) {
            // An existing directory with overwrite enabled is used as it is and is never recorded,
            // so a failed run does not delete it.
            if(!this.overWrite){
                String strMsg = new StringBuilder().append("already exists directory. ").append(this.extractPath.getAbsolutePath()).toString();
                throw new XSyncZipExtractException(1000, strMsg);
            }
        }
        else{
            if(!this.extractPath.mkdirs()){
                String strMsg = new StringBuilder().append("can not create directory. ").append(this.extractPath.getAbsolutePath()).toString();
                throw new XSyncZipExtractException(1002, strMsg);
            }
            else{
                // Recorded regardless of onError, because this call created it.
                this.extractedFile.add(this.extractPath);
            }
        }

        byte[] bytBuf = new byte[8192];
        OutputStream out = null;

        ZipInputStream zipin = null;
        try {
            zipin = new ZipInputStream(this.xInputStream);
            zipin.setEncoding(this.zipEntryNameEncoding);
            // Comparing canonical forms resolves "..", symbolic links and repeated separators
            // before the prefix check.
            String canonicalRoot = this.extractPath.getCanonicalPath();
            while (true) {
                ZipEntry entry = zipin.getNextEntry();
                if (entry == null) {
                    break;
                } else {
                    File outputFile = new File(this.extractPath.getAbsolutePath() + new StringBuilder().append("/").append(entry.getName()).toString());
                    // reject entries that resolve outside the extract directory
                    String canonicalPath = outputFile.getCanonicalPath();
                    // Appending the separator keeps a sibling such as /data/outx from passing as a
                    // child of /data/out. An entry such as "../x" resolves above the root and
                    // fails with code 1100.
                    if (!canonicalPath.equals(canonicalRoot) && !canonicalPath.startsWith(canonicalRoot + File.separator)) {
                        throw new XSyncZipExtractException(1100, "invalid entry path. " + entry.getName());
                    }
                    if (!this.onError) {
                        // Recorded before writing, so a partly written file is also removed on
                        // failure.
                        this.extractedFile.add(outputFile);
                    }
                    if (entry.isDirectory()) {
                        if(!outputFile.exists()){
                            if (!outputFile.mkdir()) {
                                String strMsg = new StringBuilder().append("can not create directory. ").append(this.extractPath.getAbsolutePath()).toString();
                                throw new XSyncZipExtractException(1002, strMsg);
                            }
                        }
                    } else {
                        // Parents are created even when the archive has no directory entry for
                        // them; these intermediate directories are not recorded.
                        File extractDir = outputFile.getParentFile();
                        if (!extractDir.exists()) {
                            if (!extractDir.mkdirs()) {
                                String strMsg = new StringBuilder().append("can not create directory. ").append(extractDir.getAbsolutePath()).toString();
                                throw new XSyncZipExtractException(1002, strMsg);
                            }
                        }
                        //암호화 된 파일인 경우..
                        if(this.isEncryptedFile(outputFile.getName())){
                            XSyncSimplePackager packager = new XSyncSimplePackager();
                            packager.setDeviceKey(this.devKey);
                            packager.setMeta(this.xSyncContent.getMetaData());
                            packager.setRawEncLicense(this.xSyncContent.getRawEncLicense());
                            packager.setCek(this.xSyncContent.getCek());
                            packager.setDomainName(this.xSyncContent.getDomainName());
                            // The zip stream is positioned at this entry's data, so the packager
                            // consumes the entry's bytes instead of the plain copy below.
                            packager.xsyncPack(outputFile, zipin);
                        }
                        else{
                            try{
                                // Reset so that a failed open leaves close() with null rather than
                                // the previous entry's already closed stream.
                                out = null;
                                out = new FileOutputStream(outputFile);
                                while (true) {
                                    // Reads until the zip stream reports -1 at the end of the
                                    // current entry; the 8192-byte buffer is reused across
                                    // entries.
                                    int len = zipin.read(bytBuf);
                                    if (len == -1) {
                                        break;
                                    }
                                    out.write(bytBuf, 0, len);
                                }
                            }finally{
                                this.close(out);
                            }
                        }
                    }
                }
            }
        }
        catch(XSyncZipExtractException zee){
            this.deleteExtractedFile();
            throw zee;            
        }
        catch(XSyncException xe){
            this.deleteExtractedFile();
            throw xe;
        }
        catch(Exception e){
            this.deleteExtractedFile();
            throw new XSyncZipExtractException(1100, e.getMessage());
        }
        finally{
            // Runs on success and failure alike, after any cleanup in the catch blocks.
            this.close(zipin);
        }
    }

    public boolean isOverWrite() {
        return this.overWrite;
    }

    public void setOverWrite(boolean ovfy) {
        this.overWrite = ovfy;
    }

    public boolean getOnError() {
        return this.onError;
    }

    public void setOnError(boolean onError) {
        this.onError = onError;
    }

    public String getZipEntryNameEncoding() {
        return this.zipEntryNameEncoding;
    }

    public void setZipEntryNameEncoding(String encoding) {
        this.zipEntryNameEncoding = encoding;
    }
}
