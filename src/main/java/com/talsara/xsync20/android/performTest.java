/*
 * Benchmarks several ways of decoding a protected content file and writing the plain bytes to
 * storage: a native call, a Java decoding stream, random access, buffered random access with the
 * header and license parsed by hand, zip decompression and a zip extractor. onCreate takes the
 * input path from the "file" bundle value and connects one click listener to each of ten buttons.
 * Most listeners first call prepareOutput, which derives outputPath and loads deviceKey from a
 * sidecar file. They then time one test method with the shared measurement and log its int result,
 * where 0 means success. The fields inputPath, outputPath and deviceKey carry state from one step
 * to the next, so prepareOutput must run before the test method reads them.
 */
package com.talsara.xsync20.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talsara.xsync.PerformanceMeasurement;
import com.talsara.xsync.XSyncException;
import com.talsara.xsync.core.XSyncContent;
import com.talsara.xsync.core.XSyncHeader;
import com.talsara.xsync.core.XSyncLicense;
import com.talsara.xsync.core.XSyncRandomAccess;
import com.talsara.xsync.core.XSyncZipExtractor;
import com.talsara.xsync.core.XSyncZipFile;
import com.talsara.xsync.core.ZipEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class performTest extends Activity
{
    static {
        // Runs once when the class is loaded, so both native libraries are in place before
        // nativeExternalCall can be invoked; a failure of type Exception is only logged.
        try {
            System.loadLibrary("xsync-keygen");
            System.loadLibrary("XSync20Test");
            Log.d("--XSync20Test--","-- XSync20 Native Libray Loaded --");
        }
        catch(Exception e) {
            Log.e("--XSync20Test--", "system laod libray err: "+e.getMessage());
        }
    }
    
    /**
     * Implemented in one of the loaded native libraries. The listeners pass isZipTest as 0 for the
     * plain test and 1 for the zip test, and treat a return of 0 as success.
     */
    public native int nativeExternalCall(String input, String output, String deviceKey, int isZipTest); 
    
    public static final String TAG = "--XSync20Test--";
    
    /**
     * Shared by most listeners; each test brackets its work with startTime and endTime on this
     * object and then reports under the test's name.
     */
    PerformanceMeasurement measurement = new PerformanceMeasurement();
    
    /**
     * prepareOutput rewrites the fields below on every run, and the seek listener overwrites
     * several of them directly, so their values carry over from the last button pressed.
     */
    String storageDir = Environment.getExternalStorageDirectory().getPath();       
    String workDir = null;
    String baseName = null;
    String inputPath = null; 
    String extension = "";
    String outputDir = "decOut"; 
    String outputName = null; 
    String outputPath = null;
    
    String devKeySuffix = ".devkey";
    String deviceKey = null;
    Button nativeButton = null;
    Button nativeZipButton = null;
    Button jniButton = null;
    Button randomAccessButton = null; 
    Button streamButton = null; 
    Button bufferRandomButton = null; 
    Button bufferSeekButton = null; 
    Button zipButton = null; 
    Button zipExtractorButton = null;
    Button viewButton = null; 
    
    /**
     * Native decode test: output goes to the "NativeOut" subdirectory with the default "_decrypt"
     * suffix, and isZipTest is 0.
     */
    View.OnClickListener nativeListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "NativeTest" + " Start");
            prepareOutput ( null, "NativeOut" );
            logTestPaths(0);

            int result = -1;
            try {
                measurement.startTime();

                Log.d(TAG, "NativeTest" + ": " + outputPath);
                result = nativeExternalCall(inputPath, outputPath, deviceKey, 0);

                if (result == 0)
                    Log.d(TAG, "NativeTest Succeeded" + " Result : " + result);
                else
                    Log.d(TAG, "NativeTest Failed" + " Result : " + result);
                measurement.endTime();
                measurement.displayResult("NativeTest");           
            } catch (Exception e) {
                e.printStackTrace();
            }
        }       
    };
    
    /**
     * Same as the native test but passes isZipTest 1 to the native call, writing to the same
     * "NativeOut" location.
     */
    View.OnClickListener nativeZipListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "NativeZipTest" + " Start");
            prepareOutput ( null, "NativeOut" );
            logTestPaths(0);

            int result = -1;
            try {
                measurement.startTime();

                Log.d(TAG, "NativeZipTest" + ": " + outputPath);
                result = nativeExternalCall(inputPath, outputPath, deviceKey, 1);

                if (result == 0)
                    Log.d(TAG, "NativeZipTest Succeeded" + " Result : " + result);
                else
                    Log.d(TAG, "NativeZipTest Failed" + " Result : " + result);
                measurement.endTime();
                measurement.displayResult("NativeZipTest");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener jniListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JniTest" + " Start");
            prepareOutput ( null, "JavaOut" );
            logTestPaths(0);

            int result = -1;
            measurement.startTime();
            try {
                Log.d(TAG, "JniTest" + ": " + outputPath);
                // jniCall returns -1 without doing any work, so this test always takes the failure
                // branch.
                result = jniCall(inputPath, outputPath, deviceKey);

                if (result == 0)
                    Log.d(TAG, "JniTest Succeeded" + " Result : " + result);
                else
                    Log.d(TAG, "JniTest Failed" + " Result : " + result);
                measurement.endTime();
                measurement.displayResult("JniTest");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Passes isNative 1, so copyRandomAccess skips the static key object set-up and tear-down that
     * it performs only for 0.
     */
    View.OnClickListener randomAccessListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaRandomAcessTest" + " Start");
            prepareOutput ( null, "JavaOut" );
            logTestPaths(0);

            int result = -1;
            Log.d(TAG, "JavaRandomAcessTest" + ": " + outputPath);
            result = copyRandomAccess(inputPath, outputPath, deviceKey, 1);

            if (result == 0)
                Log.d(TAG, "JavaRandomAcessTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "JavaRandomAcessTest Failed" + " Result : " + result);
            measurement.endTime();
            measurement.displayResult("JavaRandomAcessTest");
        }
    };

    /**
     * Runs two timed phases: decryptStream writes the decoded file, then fullDecompressZip unpacks
     * that output as an ordinary zip.
     */
    View.OnClickListener streamListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaStreamTest" + " Start");
            // A separate measurement, so that the decode and decompression phases are reported
            // apart from the overall time kept in the shared measurement.
            PerformanceMeasurement localMeasurement = new PerformanceMeasurement(); 
            prepareOutput ( null, "JavaOut" );
            String tn = "JavaStreamTest";
            String testName = tn+"_JavaCipher";

            Log.d(TAG, "\n\n\n\n" + testName + " Start");
            logTestPaths(0);

            int result = -1;
            measurement.startTime();
            Log.d(TAG, testName + ": " + outputPath);
            
            localMeasurement.startTime();
            result = decryptStream(inputPath, outputPath, deviceKey, 1);
            localMeasurement.endTime();
            localMeasurement.displayResult(outputPath);
            
            File inFile = new File(outputPath);
            // The decompressed tree goes beside the decoded file, with "dcomp_" before its name:
            // for example /w/JavaOut/book_decrypt.epub unpacks into the directory
            // /w/JavaOut/dcomp_book_decrypt.epub.
            File outFile = new File ( inFile.getParent() + "/dcomp_" + inFile.getName() );
            try {
                fullDecompressZip ( inFile, outFile, localMeasurement );
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            
            if (result == 0)
                Log.d(TAG, testName + " Succeeded" + " Result : " + result);
            else
                Log.d(TAG, testName + " Failed" + " Result : " + result);
            measurement.endTime();
            measurement.displayResult(testName);
        }
    };

    /**
     * Buffered random access test; copyBufferRandomAccess parses the header and license itself and
     * then streams the rest of the file.
     */
    View.OnClickListener bufferRandomListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaRandomBufferAcessTest" + " Start");
            prepareOutput ( null, "JavaOut" );
            logTestPaths(0);

            int result = -1;
            measurement.startTime();
            Log.d(TAG, "JavaRandomBufferAcessTest" + ": " + outputPath);
            result = copyBufferRandomAccess(inputPath, outputPath, deviceKey);

            if (result == 0)
                Log.d(TAG, "JavaRandomBufferAcessTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "JavaRandomBufferAcessTest Failed" + " Result : " + result);
            measurement.endTime();
            measurement.displayResult("JavaRandomBufferAcessTest");
        }
    };
    
    View.OnClickListener bufferSeekListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaRandomBufferSeekAcessTest" + " Start");
            
            // Unlike the other tests, this one skips prepareOutput and sets the shared paths and
            // key directly: the input is storageDir/XSyncTest/seekTest_enc and the output is
            // storageDir/XSyncTest/JavaOut/JavaRandomBufferSeekAcessTest_seekTest_enc. These
            // values stay in the fields for later tests.
            baseName = "seekTest_enc";
            inputPath = storageDir + "/" + "XSyncTest"; 
            outputPath = inputPath + "/" + "JavaOut";
            inputPath = inputPath + "/" + baseName;            
            File tempF = new File(outputPath);
            // mkdirs also creates any missing parent directories, so FileOutputStream can open the
            // output file.
            if ( ! tempF.exists() ) tempF.mkdirs();
            outputPath = outputPath + "/" + "JavaRandomBufferSeekAcessTest_" + baseName;  
            // A fixed literal key replaces any key read from a .devkey file.
            deviceKey = "cek012345";
            
            int result = -1;
            measurement.startTime();
            
            result = seekBufferRandomAccess(inputPath, outputPath, deviceKey);

            if (result == 0)
                Log.d(TAG, "JavaRandomBufferSeekAcessTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "JavaRandomBufferSeekAcessTest Failed" + " Result : " + result);
            
            measurement.endTime();
            measurement.displayResult("JavaRandomBufferSeekAcessTest");
        }
    };
    
    
    /**
     * The "XSyncTest" suffix takes the place of "_decrypt", so decompressZip receives a path such
     * as workDir/zipPerformanceTest/bookXSyncTest.epub and unpacks it into a directory named
     * without the extension.
     */
    View.OnClickListener zipListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaZipTest" + " Start");
            prepareOutput ( "XSyncTest", "zipPerformanceTest" );
            logTestPaths(0);

            int result = -1;
            measurement.startTime();
                        Log.d(TAG, "JavaZipTest" + ": " + outputPath);
            result = decompressZip(inputPath, outputPath, deviceKey);

            if (result == 0)
                Log.d(TAG, "JavaZipTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "JavaZipTest Failed" + " Result : " + result);
            measurement.endTime();
            measurement.displayResult("JavaZipTest");
        }       
    };
    
    /**
     * Extractor test, writing under "JavaOut" with the "XSyncTest" suffix.
     */
    View.OnClickListener zipExtractorListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "\n\n\n\n" + "JavaZipExtractorTest" + " Start");
            prepareOutput ( "XSyncTest", "JavaOut" );
            logTestPaths(0);

            int result = -1;
            measurement.startTime();
            Log.d(TAG, "JavaZipExtractorTest" + ": " + outputPath);
            result = extractZip(inputPath, outputPath, deviceKey);

            if (result == 0)
                Log.d(TAG, "JavaZipExtractorTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "JavaZipExtractorTest Failed" + " Result : " + result);
            measurement.endTime();
            measurement.displayResult("JavaZipExtractorTest");
        }
    };

    /**
     * Uses whatever paths and key the last test left in the fields, without calling prepareOutput,
     * and does no timing.
     */
    View.OnClickListener viewListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "\n\n\n\n" + "viewTest" + " Start");
            int result = openViewer(inputPath, outputPath, deviceKey);
            if (result == 0)
                Log.d(TAG, "viewTest Succeeded" + " Result : " + result);
            else
                Log.d(TAG, "viewTest Failed" + " Result : " + result);
        }
    };    
    

    /**
     * The index only labels the log line; every caller passes 0.
     */
    private void logTestPaths(int i) {
        Log.d(TAG, "deviceKey: " + deviceKey);
        Log.d(TAG, "testContentPath ["+i+"]: " + inputPath + "\n\t\t\t" + outputPath);
    }
    
    private void logZipEntry(ZipEntry entry) {
        Log.d(TAG, "EntryName: " + entry.getName());
        Log.d(TAG, "EntryOffset: " + entry.getOffset());
        Log.d(TAG, "EntrySize: " + entry.getSize());
        Log.d(TAG, "EntryEncSize: " + entry.getCompressedSize());
        Log.d(TAG, "EntryCrc: " + entry.getCrc());
        Log.d(TAG, "EntryMethod: " + entry.getMethod());
    }

    private void logJavaZipEntry(java.util.zip.ZipEntry entry) {
        Log.d(TAG, "EntryName: " + entry.getName());
        Log.d(TAG, "EntrySize: " + entry.getSize());
        Log.d(TAG, "EntryCrc: " + entry.getCrc());
        Log.d(TAG, "EntryMethod: " + entry.getMethod());
    }

    /**
     * Resolves an entry name against the extraction directory and rejects any name whose canonical
     * path leaves it. For example, base /out with entry "../x" resolves to /x and throws
     * ZipException. The check appends the separator so that a sibling such as /outer does not pass
     * as a prefix match of /out. The base itself is allowed.
     */
    private File resolveEntryFile(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
            throw new ZipException("Entry is outside of the target directory: " + entryName);
        return target;
    }


    /**
     * Splits inputPath into base name and extension and builds the output path from them. For
     * example, with the input /sdcard/a/book.epub, the suffix "_decrypt" and the subDir
     * "NativeOut", baseName becomes "book", extension becomes ".epub" and outputPath becomes
     * workDir/NativeOut/book_decrypt.epub. The key is read from workDir/book.epub.devkey.
     */
    private void prepareOutput(String outSuffix, String subDir) {
        if(outSuffix==null) outSuffix="_decrypt";

        // prepare output
        int tempInt = inputPath.lastIndexOf('.');
        // With no dot, or a dot only at index 0, the whole remainder becomes the base name and the
        // extension is empty.
        if(tempInt<=0) tempInt = inputPath.length(); 
        int sp = inputPath.lastIndexOf('/');
        baseName = inputPath.substring(sp+1, tempInt);
        extension = inputPath.substring(tempInt);
        outputDir = workDir;
        if(subDir!=null)
            outputDir = outputDir + "/" + subDir;
        outputName = baseName + outSuffix + extension;
        outputPath = outputDir + "/" + outputName;
        
        // device key
        File f = new File(workDir + "/" + baseName + extension + devKeySuffix);
        try {
            FileInputStream fis;
            int readLen;
            fis = new FileInputStream(f);
            // The key file is sized with available() and read in one call. A short read or an
            // empty file throws, and the catch below only prints it, so deviceKey keeps the value
            // it had from an earlier run.
            int devKeyLen = fis.available(); 
            byte buf[] = new byte[devKeyLen];
            readLen = fis.read(buf);
            if(readLen != devKeyLen ) throw new Exception("readLen != devKeyLen");
            if(readLen == 0 ) throw new Exception("devKeyLen length is 0");
            
            // Decoded with the platform default charset.
            deviceKey = new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // init directories
        File tempFile = new File ( outputDir );
        // Ensures the output directory exists before a test opens a FileOutputStream in it.
        if ( ! tempFile.exists() ) tempFile.mkdirs();
    }
    
    private int decryptStream(String inputPath2, String outputPath2,
            String deviceKey2) {
        return decryptStream (inputPath2, outputPath2, deviceKey2, 0);
    }

    /**
     * Decodes the whole file through the content's InputStream in 2560-byte chunks and returns 0
     * only after the loop ends and both streams are closed; any exception leaves -1.
     */
    private int decryptStream(String inputPath2, String outputPath2,
            String deviceKey2, int isNative) {
        int exitVal = -1;
        
        int bytesRead=0, totalWritten=0;

        try {
            // With isNative 0 a static key object is set up here and always released in the
            // finally block, so every initialize is paired with an uninitialize even when decoding
            // fails.
            if ( isNative==0 ) XSyncContent.initializeKeyObj ( deviceKey2, 0 );
            
            //Content Input
            File srcFile = new File(inputPath2);
            XSyncContent xContent = new XSyncContent(srcFile, deviceKey2, isNative);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.parse("2010-04-20 12:12:30");
            InputStream raiss = xContent.getInputStream(this);
            
            byte[] tempByte = new byte[1024*2 + 512];
            FileOutputStream ostream1 = new FileOutputStream(outputPath2);
            Log.d(TAG,"- Start writing -");
            
            // Stops on the first read that returns 0 or -1.
            while((bytesRead = raiss.read(tempByte)) > 0){
                ostream1.write(tempByte, 0, bytesRead);
                totalWritten+=bytesRead;
            }
            Log.d(TAG,"- End writing - total: " + totalWritten);
            ostream1.close();
            raiss.close();
            exitVal = 0;
        } catch (XSyncException e) {
            e.printStackTrace();
            Log.e(TAG, "XSync ERROR CODE :: [" + e.getErrorCode() + "]");
            Log.e(TAG, "XSync ERROR MESSAGE :: [" + e.getMessage() + "]");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
            // Also logs the cause's message.
            Log.e(TAG,"cause: "+e.getCause().getMessage());
        }
        finally {
            if ( isNative==0 ) XSyncContent.uninitializeKeyObj();
        }
        return exitVal;
    }

    public int jniCall(String input, String output, String deviceKey)
            throws Exception {
        return -1;
    }
    
    /**
     * Unpacks an ordinary zip into outFile in two timed phases: first it builds a name-to-entry
     * map, then it writes each entry. Entries that share a name collapse to the last one read.
     * Always returns 0; I/O errors propagate to the caller.
     */
    public int fullDecompressZip(File srcFile, File outFile, PerformanceMeasurement localMeasurement)
            throws ZipException,IOException {
        
        Enumeration entries;

        ZipFile zipFile = new ZipFile(srcFile);
        
        localMeasurement.startTime();
        entries = zipFile.entries();
        HashMap<String, java.util.zip.ZipEntry> entryMap = new HashMap<String, java.util.zip.ZipEntry> ();
        java.util.zip.ZipEntry entry;
        if(entries != null){
            while(entries.hasMoreElements()){
                entry = (java.util.zip.ZipEntry)entries.nextElement();
                entryMap.put(entry.getName(), entry);
            }
        }
        localMeasurement.endTime();
        localMeasurement.displayResult("making full entry map - normal zip");
        
        if(!outFile.exists())
            outFile.mkdirs();
        
        InputStream raiss = null;
        byte[] tempByte = new byte[1024*1];
        int len = 0;
        java.util.zip.ZipEntry zipEntry;
        String entryName;
        int totalWritten = 0;
        FileOutputStream ostream1 = null;
        localMeasurement.startTime(0);
        
        // HashMap order is arbitrary, so a file can come before its directory entry; the
        // parent-creation loop below covers that case.
        for(Iterator iter = entryMap.keySet().iterator(); iter.hasNext();) {
            
            zipEntry = (java.util.zip.ZipEntry)entryMap.get((String)iter.next());
            raiss = zipFile.getInputStream(zipEntry);

            entryName = zipEntry.getName();
            
            // Rejects names that would escape outFile before anything is created.
            File wFile = resolveEntryFile(outFile, entryName);
            File parent = wFile.getParentFile();
            
            while ( ( parent != null ) && ( ! parent.exists()))
            {
                // mkdirs creates all missing ancestors, so the loop stops on its next check, once
                // the parent exists.
                parent.mkdirs();
                parent = parent.getParentFile();
            }
            
            // Directory entries only need the directory; the loop moves on without copying,
            // leaving the stream that was opened for the entry unread.
            if(zipEntry.isDirectory())
            {
                wFile.mkdir();
                totalWritten = 0;
                continue;
            }
            
            wFile.createNewFile();
            ostream1 = new FileOutputStream(wFile);
            
            

            // Reset for each entry, so the count passed to endTime below is the byte count of the
            // last entry processed, or 0 if that entry was a directory.
            totalWritten = 0;
            while(-1 != (len = raiss.read(tempByte))){
                ostream1.write(tempByte, 0, len);
                totalWritten+= len;
            }

        }
        
        localMeasurement.endTime(totalWritten);
        localMeasurement.displayResult("fullDecompression - normal zip");
        
        Log.d(TAG, "total written: " + totalWritten);
        
        return 0;
    }

    public int copyRandomAccess(String input, String output, String deviceKey) {
        return copyRandomAccess (input, output, deviceKey, 0);
    }
    
    /**
     * Decodes through the content's XSyncRandomAccess from position 0 in 512-byte chunks. The
     * result and the key object handling are the same as in decryptStream: 0 only on full
     * completion, and with isNative 0 the key object is initialized and always released.
     */
    public int copyRandomAccess(String inputPath2, String outputPath2,
            String deviceKey2, int isNative) {

        int exitVal = -1;
        
        int bytesRead=0, totalWritten=0;

        try {
            if ( isNative==0 ) XSyncContent.initializeKeyObj ( deviceKey2, 0 );

            //Content Input
            File srcFile = new File(inputPath2);
            XSyncContent xContent = new XSyncContent(srcFile, deviceKey2, isNative);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.parse("2010-04-20 12:12:30");
            XSyncRandomAccess raiss = xContent.getRandomAccessFile(this);
            FileOutputStream ostream1 = new FileOutputStream(outputPath2);
                    
            byte[] tempByte = new byte[512];

            
            Log.d(TAG,"- Start writing -");
            raiss.seek(0L);
            while((bytesRead = raiss.read(tempByte)) > 0){
                ostream1.write(tempByte, 0, bytesRead);
                totalWritten+=bytesRead;
            }
            Log.d(TAG,"- End writing - total: " + totalWritten);
            ostream1.close();
            raiss.close();
            
            exitVal = 0;
        } catch (XSyncException e) {
            e.printStackTrace();
            Log.e(TAG, "XSync ERROR CODE :: [" + e.getErrorCode() + "]");
            Log.e(TAG, "XSync ERROR MESSAGE :: [" + e.getMessage() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if ( isNative==0 ) XSyncContent.uninitializeKeyObj();
        }
        
        return exitVal;
    }
    
    public int seekBufferRandomAccess(String inputPath2, String outputPath2, String deviceKey2) {
        return seekBufferRandomAccess(inputPath2, outputPath2, deviceKey2, 1);
    }

    /**
     * Reads four fixed slices of the encoded file and writes them out. Each raw slice is first
     * passed to the XSyncRandomAccess read with the same buffer. Returns -1 at once for isNative 0
     * and on any exception.
     */
    public int seekBufferRandomAccess(String inputPath2, String outputPath2, String deviceKey2, int isNative) {
        int exitVal = -1;
        if(isNative == 0) {
            return exitVal;
        }

        int bytesRead=0, totalWritten=0;
        
        byte[] tempBuf1 = new byte[33];
        byte[] tempBuf2 = new byte[1024*1/2];
        byte[] tempBuf22 = new byte[1024*1/2*4];
        byte[] tempBuf3 = new byte[128];
        
        try {
            //Content Input
            XSyncContent xContent = new XSyncContent(null, deviceKey2, isNative);

            File srcFile = new File(inputPath2);
            RandomAccessFile raiss = new RandomAccessFile(srcFile, "r");
            FileOutputStream ostream1 = new FileOutputStream(outputPath2);

            // The file begins with a 32-byte header sign that yields the meta length, then the
            // meta block, then a 4-byte license sign that yields the license length, then the
            // license block. The reads must happen in this order because each length comes from
            // the block before it.
            XSyncHeader header = new XSyncHeader();
            byte[] headerSign = new byte[32];
            raiss.read(headerSign);
            int metaLen = header.parseHeaderSign(headerSign);
            Log.d(TAG, "Meta Length : " + metaLen );


            byte[] meta = new byte[metaLen];
            raiss.read(meta);
            header.retrieveMetaFromEncodedData( meta, deviceKey2 );

            XSyncLicense license = new XSyncLicense();
            byte[] licenseSign = new byte[4];
            raiss.read(licenseSign);
            int licenseLen = license.parseLicenseSign(licenseSign);
            Log.d(TAG, "License Length : " + licenseLen + "\n" + "-- Parse license --");

            byte[] licenseBlock = new byte[licenseLen];
            raiss.read(licenseBlock);
            license.retriveLicenseFromEncodedData(licenseBlock, deviceKey2);

            xContent.setHeader(header);
            xContent.setLicense(license);
            xContent.initialize();
            // Returns 0 here, which the caller logs as success, even though nothing has been
            // written.
            if ( ! xContent.isDrmInfoInitialized() ) 
            {
                Log.e(TAG, "-- Drm Info not initialized ERR --");
                return 0;
            }
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.parse("2010-04-20 12:12:30");
            XSyncRandomAccess xraiss = xContent.getRandomAccess(this);
            
            
            Log.d(TAG,"- Start writing -");
            // Offsets relative to P, the position just past the license block, where P = 32 +
            // metaLen + 4 + licenseLen. The first slice of 512 bytes is read at P+1024, which
            // leaves the pointer at P+1536.
            raiss.seek(raiss.getFilePointer() + 1024);
            bytesRead = raiss.read(tempBuf2); xraiss.read(tempBuf2); ostream1.write(tempBuf2, 0, bytesRead);
            
            // The second seek lands at P+1536+2560 = P+4096 and reads 33 bytes.
            raiss.seek(raiss.getFilePointer() + 2560);
            bytesRead = raiss.read(tempBuf1); xraiss.read(tempBuf1); ostream1.write(tempBuf1, 0, bytesRead);
            
            // The last two slices use absolute offsets from the header and license block sizes:
            // 2048 bytes at +2048, then 128 bytes at +4649.
            raiss.seek((header.getHeaderSize() + license.getLicenseBlockSize()) + (1024*2));
            bytesRead = raiss.read(tempBuf22); xraiss.read(tempBuf22); ostream1.write(tempBuf22, 0, bytesRead);
            
            raiss.seek((header.getHeaderSize() + license.getLicenseBlockSize()) + 4649);
            bytesRead = raiss.read(tempBuf3); xraiss.read(tempBuf3); ostream1.write(tempBuf3, 0, bytesRead);
            
            
            // totalWritten is never increased in this method, so this logs 0.
            Log.d(TAG,"- End writing - total: " + totalWritten);
            ostream1.close();
            xraiss.close();

            
            exitVal = 0;
        } catch (XSyncException e) {
            e.printStackTrace();
            Log.e(TAG, "XSync ERROR CODE :: [" + e.getErrorCode() + "]");
            Log.e(TAG, "XSync ERROR MESSAGE :: [" + e.getMessage() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        return exitVal;
    }
    
    public int copyBufferRandomAccess(String input, String output, String deviceKey) {
        return copyBufferRandomAccess (input, output, deviceKey, 1);
    }

    /**
     * Parses the header and license from a FileInputStream in the same order as
     * seekBufferRandomAccess, then streams the rest of the file. Returns 0 after the whole file is
     * written, 0 also when DRM info fails to initialize, and -1 for isNative 0 or on any
     * exception.
     */
    public int copyBufferRandomAccess(String inputPath2, String outputPath2,
            String deviceKey2, int isNative) {
        int exitVal = -1;
        if(isNative == 0) {
            return exitVal;
        }

        int bytesRead=0, totalWritten=0;
        FileInputStream inStream = null;
        
        byte[] tempBuf1 = new byte[1024*2 + 512];
        
        try {
            //Content Input
            XSyncContent xContent = new XSyncContent(null, deviceKey2, isNative);

            File srcFile = new File(inputPath2);

            inStream  = new FileInputStream(srcFile);
            FileOutputStream ostream1 = new FileOutputStream(outputPath2);

            XSyncHeader header = new XSyncHeader();
            byte[] headerSign = new byte[32];
            inStream.read(headerSign);
            int metaLen = header.parseHeaderSign(headerSign);
            Log.d(TAG, "Meta Length : " + metaLen );


            byte[] meta = new byte[metaLen];
            inStream.read(meta);
            header.retrieveMetaFromEncodedData( meta, deviceKey2 );

            XSyncLicense license = new XSyncLicense();
            byte[] licenseSign = new byte[4];
            inStream.read(licenseSign);
            int licenseLen = license.parseLicenseSign(licenseSign);
            Log.d(TAG, "License Length : " + licenseLen + "\n" + "-- Parse license --");

            byte[] licenseBlock = new byte[licenseLen];
            inStream.read(licenseBlock);
            license.retriveLicenseFromEncodedData(licenseBlock, deviceKey2);

            xContent.setHeader(header);
            xContent.setLicense(license);
            xContent.initialize();
            if ( ! xContent.isDrmInfoInitialized() ) 
            {
                Log.e(TAG, "-- Drm Info not initialized ERR --");
                return 0;
            }
            
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.parse("2010-04-20 12:12:30");
            XSyncRandomAccess xraiss = xContent.getRandomAccess(this);


            Log.d(TAG,"- Start writing -");
            
            // Each raw chunk of up to 2560 bytes is passed to the XSyncRandomAccess read in the
            // same buffer before bytesRead bytes are written.
            while((bytesRead = inStream.read(tempBuf1)) > 0){
                xraiss.read(tempBuf1);
                ostream1.write(tempBuf1, 0, bytesRead);
                totalWritten+=bytesRead;
            }
            Log.d(TAG,"- End writing - total: " + totalWritten);
            ostream1.close();
            xraiss.close();

            exitVal = 0;
        } catch (XSyncException e) {
            e.printStackTrace();
            Log.e(TAG, "XSync ERROR CODE :: [" + e.getErrorCode() + "]");
            Log.e(TAG, "XSync ERROR MESSAGE :: [" + e.getMessage() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exitVal;
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performtest);
        Bundle extras = getIntent().getExtras();
        // A restored instance state takes priority over the launching intent's extras; either way
        // the input path comes from the "file" key.
        inputPath = (String)( (savedInstanceState == null ? extras : savedInstanceState).get( "file" ) );              

        nativeButton  = (Button)findViewById(R.id.btnNativeInterfaceTest);
        nativeZipButton  = (Button)findViewById(R.id.btnNativeInterfaceZipTest);
        jniButton  = (Button)findViewById(R.id.btnJNIInterfaceTest);
        randomAccessButton = (Button)findViewById(R.id.btnJavaInterfaceTest_RandomA);
        streamButton = (Button)findViewById(R.id.btnJavaInterfaceTest_Stream);
        bufferRandomButton = (Button)findViewById(R.id.btnJavaInterfaceTest_BufRandom);
        bufferSeekButton = (Button)findViewById(R.id.btnJavaInterfaceTest_BufRandomSeek);
        zipButton = (Button)findViewById(R.id.btnJavaInterfaceTest_ZipTest);
        zipExtractorButton = (Button)findViewById(R.id.btnJavaInterfaceTest_ZipExtractor);
        viewButton = (Button)findViewById(R.id.btnViewTest);
        
        // Each button has its own listener, and every listener reads the shared path and key
        // fields.
        nativeButton.setOnClickListener(nativeListener);
        nativeZipButton.setOnClickListener(nativeZipListener);
        jniButton.setOnClickListener(jniListener);
        randomAccessButton.setOnClickListener(randomAccessListener);
        streamButton.setOnClickListener(streamListener);
        bufferRandomButton.setOnClickListener(bufferRandomListener);
        bufferSeekButton.setOnClickListener(bufferSeekListener);
        zipButton.setOnClickListener(zipListener);
        zipExtractorButton.setOnClickListener(zipExtractorListener);
        viewButton.setOnClickListener(viewListener);
    }

    /**
     * Ignores its arguments and always returns 0. REORDER_TO_FRONT brings an existing
     * ViewerActivity to the front of the task rather than starting another instance.
     */
    public int openViewer(String input, String output, String deviceKey) {
        Intent intent = new Intent(performTest.this.getBaseContext(), ViewerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return 0;
    }
    
    public int decompressZip(String inputPath2, String outputPath2,
            String deviceKey2) {
        return decompressZip (inputPath2, outputPath2, deviceKey2, 1);
    }

    /**
     * Unpacks an encoded zip through XSyncZipFile into a directory named after destPath without
     * its extension. Returns -1 for isNative 0 or on any exception, and 0 once every entry has
     * been written.
     */
    public int decompressZip(String srcPath, String destPath,
            String deviceKey, int isNative) {
        int exitVal = -1;
        if(isNative == 0) {
            return exitVal;
        }

        try{
            // content input
            File srcFile = new File(srcPath);
            XSyncContent xContent = new XSyncContent(srcFile, deviceKey, isNative);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.parse("2010-04-20 12:12:30");
            XSyncZipFile xZipFile = new XSyncZipFile(xContent, this);
            
            // Cuts destPath at its last dot: for example .../zipPerformanceTest/bookXSyncTest.epub
            // becomes .../zipPerformanceTest/bookXSyncTest. Without a dot lastIndexOf gives -1,
            // substring throws, and the generic catch returns -1.
            String rootDirName = destPath.substring(0, destPath.lastIndexOf('.', destPath.length()-1));

            byte[] tempBuf = new byte[1024*1];
            int len = 0;
            long numOfEntries;

            measurement.startTime();
            // Timed separately from the extraction so that building the entry map is reported on
            // its own.
            HashMap<String, ZipEntry> entryMap = xZipFile.getEntries();
            measurement.endTime();
            measurement.displayResult("Making Full Entry Map");
            numOfEntries = entryMap.size();
            Log.d(TAG, "EntryMap size: " + numOfEntries);

            measurement.startTime(0);         
            Iterator iter = entryMap.keySet().iterator();
            ZipEntry entry = null;
            InputStream raiss = null;
            int totalWritten = 0;
            FileOutputStream ostream1 = null;
            while(iter.hasNext())
            {
                entry = (ZipEntry)entryMap.get((String)iter.next());
                raiss = xZipFile.getInputStream(entry, this);
                String entryName = entry.getName();


                // Each entry is checked against the root directory, and directories are created in
                // the same way as in fullDecompressZip, because map order is arbitrary.
                File wFile = resolveEntryFile(new File(rootDirName), entryName);
                File parent = wFile.getParentFile();

                while ( ( parent != null ) && ( ! parent.exists() ))
                {
                    parent.mkdirs();
                    parent = parent.getParentFile();
                }

                if(entry.isDirectory())
                {
                    wFile.mkdir();
                    totalWritten = 0;
                    continue;
                }

                wFile.createNewFile();
                ostream1 = new FileOutputStream(wFile);

                totalWritten = 0;
                while( -1 != (len = raiss.read(tempBuf)))
                {
                    ostream1.write(tempBuf, 0, len);
                    totalWritten+= len;
                }
            }
            // As in fullDecompressZip, totalWritten holds only the last entry's byte count.
            measurement.endTime(totalWritten);
            measurement.displayResult("fullDecompression");
            
            Log.d(TAG, "total written: " + totalWritten);
            exitVal = 0;
        } catch (XSyncException e) {
            e.printStackTrace();
            Log.e(TAG, "XSync ERROR CODE :: [" + e.getErrorCode() + "]");
            Log.e(TAG, "XSync ERROR MESSAGE :: [" + e.getMessage() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exitVal;
    }
    
    public int extractZip(String srcPath, String destPath, String deviceKey) {
        return extractZip (srcPath, destPath, deviceKey, 1);
    }
    
    /**
     * Extracts only entries matching the "xhtml" and "css" filter into destPath, reading through
     * the content's InputStream. Every path returns -1, so the listener logs the failure message
     * even after extract() completes.
     */
    public int extractZip(String srcPath, String destPath, String deviceKey, int isNative) {
        Log.d(TAG, "zipExtractTest" + " start " + destPath);

        int exitVal = -1;
        if(isNative == 0) {
            return exitVal;
        }
        
        File srcFile;
        File destDir;
        
        try {
            srcFile = new File(srcPath);
            destDir = new File(destPath);
            XSyncContent xContent = new XSyncContent(srcFile, deviceKey, isNative);
            InputStream is = xContent.getInputStream(this);
            
            final String [] filter = {"xhtml", "css"};
            XSyncZipExtractor extractor = new XSyncZipExtractor(xContent, is, filter, destDir);       
            
            extractor.extract();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

}
