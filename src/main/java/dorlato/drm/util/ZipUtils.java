package dorlato.drm.util;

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
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Streaming I/O buffer size
	 */
	public static int BUFFER_SIZE = 8192;
	/**
	 * Streaming I/O Read buffer size
	 */
	public static int R_BUFFER_SIZE = BUFFER_SIZE;
	/**
	 * Streaming I/O Write buffer size
	 */
	public static int W_BUFFER_SIZE = BUFFER_SIZE;
	/**
	 * File separator For ZIP entry.
	 */
	public static final char ZIP_SEPARATOR_CHAR = '/';
	/**
	 * File separator For ZIP entry.
	 */
	public static final String ZSP = "" + ZIP_SEPARATOR_CHAR;

	/**
	 * Copy Stream. Do NOT close input/output stream in this method.
	 */
	static long copyStream(InputStream fin, OutputStream fout) throws IOException {
		long r_size = 0l;
		// BUFFER_SIZE and the other sizes are mutable statics read at each call, so changes apply
		// to later calls.
		byte[] buf = new byte[BUFFER_SIZE];
		int bytesRead = 0;

		// This stops only on -1, so a read returning 0 just loops again.
		while(true) {
			bytesRead = fin.read(buf);
			if(bytesRead < 0)
				break;
			fout.write(buf, 0, bytesRead);
			r_size += bytesRead;
		}

		return r_size;
	}

	/**
	 * Compress the src folder to the zip file.
	 */
	public static void compressFile(File srcFolder, File zipFile) throws IOException {
		compressFile(null, srcFolder, zipFile);
	}

	/**
	 * read bytes from file.
	 */
	static byte[] readFileBytes(File file) throws IOException {
		// read bytes.
		byte[] b = new byte[(int) file.length()];
		FileInputStream fIn = getFileInputStream(file);
		try {
			fIn.read(b);
		} finally {
			fIn.close();
		}
		return b;
	}

	/**
	 * Compress the src folder to the zip file.
	 */
	public static void compressFile(Map zipEntryMethods, File srcFolder, File zipFile) throws IOException {
		// init.
		FileOutputStream fOut = getFileOutputStream(zipFile);
		try {
			// start compressing.
			compressFile(zipEntryMethods, srcFolder, new BufferedOutputStream(fOut, W_BUFFER_SIZE));

			// close.
			fOut.flush();
		} finally {
			fOut.close();
		}
	}

	/**
	 * Compress the src folder to the zip output stream.
	 */
	public static void compressFile(Map zipEntryMethods, File srcFolder, OutputStream fOut) throws IOException {
		// compress.
		ZipOutputStream zipOut = new ZipOutputStream(fOut);
		// If srcFolder is not a directory, this writes an empty archive. Entry names are relative
		// to srcFolder and leave out its own name.
		if(srcFolder.isDirectory()) {
			File[] list = srcFolder.listFiles();
			// Files are written before subdirectories at each level. Order within each group
			// follows listFiles.
			for(int i = 0; i < list.length; i++) {
				if(list[i].isFile()) {
					addToZip(zipEntryMethods, list[i], "", zipOut);
				}
			}
			for(int i = 0; i < list.length; i++) {
				if(list[i].isDirectory()) {
					addToZip(zipEntryMethods, list[i], "", zipOut);
				}
			}
		}

		// flush output stream.
		zipOut.flush();
		zipOut.close();
	}

	/**
	 * add contains/compressed list to zip.
	 */
	private static void addToZip(Map zipEntryMethods, File src, String addPath, ZipOutputStream zipOut) throws IOException {
		// entry name is containing destination directory in ZIP.
		String entryName = addPath + src.getName();
		if(src.isDirectory()) {
			File[] list = src.listFiles();
			for(int i = 0; i < list.length; i++) {
				if(list[i].isFile()) {
					addToZip(zipEntryMethods, list[i], entryName + ZSP, zipOut);
				}
			}
			for(int i = 0; i < list.length; i++) {
				if(list[i].isDirectory()) {
					addToZip(zipEntryMethods, list[i], entryName + ZSP, zipOut);
				}
			}
		} else {
			// new zip entry and copy contents.
			ZipEntry entry = new ZipEntry(entryName);
			entry.setTime(src.lastModified());

			// set method.
			if(zipEntryMethods != null && zipEntryMethods.containsKey(entryName)
					&& ((String) zipEntryMethods.get(entryName)).equalsIgnoreCase("METHOD.STORED")) {
				entry.setMethod(ZipOutputStream.STORED);
				entry.setSize(src.length());
				entry.setCompressedSize(src.length());
				CRC32 crc = new CRC32();
				crc.update(readFileBytes(src));
				entry.setCrc(crc.getValue());
			}

			zipOut.putNextEntry(entry);
			FileInputStream fIn = getFileInputStream(src);
			try {
				long r_size = ZipUtils.copyStream(new BufferedInputStream(fIn, R_BUFFER_SIZE), zipOut);
				// A file that shrank while it was being copied ends the archive with EOFException.
				if(r_size < src.length()) {
					throw new EOFException("reach illegal eof : " + src.getName() + " (idx." + r_size + ")");
				}
			} finally {
				fIn.close();
			}
		}
	}

	/**
	 * unzip zip input stream to destination directory.
	 */
	private static void extractEntries(ZipInputStream zipIn, File dstFolder) throws IOException {
		String dstPath = dstFolder.getCanonicalPath();
		// entries
		ZipEntry entry;
		while((entry = zipIn.getNextEntry()) != null) {
			File tmp = new File(dstFolder, entry.getName());
			// refuse entries that would be written outside the destination folder
			String tmpPath = tmp.getCanonicalPath();
			// A match on dstPath itself lets an entry such as "./" name the destination folder.
			if(!tmpPath.equals(dstPath) && !tmpPath.startsWith(dstPath + File.separator)) {
				throw new IOException("illegal entry path : [ZIP]/" + entry.getName());
			}
			if(entry.isDirectory()) {
				if(!tmp.exists())
					tmp.mkdirs();
			} else {
				if(!tmp.getParentFile().exists())
					tmp.getParentFile().mkdirs();
				FileOutputStream fOut = getFileOutputStream(tmp);
				try {
					long r_size = ZipUtils.copyStream(zipIn, fOut);
					// getSize is -1 when the header does not record a size, and then this check always
					// passes.
					if(r_size < entry.getSize()) {
						throw new EOFException("reach illegal eof : [ZIP]/" + entry.getName() + " (idx." + r_size + ")");
					}
					fOut.flush();
				} finally {
					fOut.close();
				}
			}
		}
	}

	/**
	 * unzip zip input stream as map.
	 */
	private static void extractEntriesToMap(ZipInputStream zipIn, Map dstEntries, boolean checkRequire) throws IOException {
		// entries
		ZipEntry entry;
		while((entry = zipIn.getNextEntry()) != null) {
			// only entries already keyed in the map are wanted when checkRequire is set
			if(checkRequire && !dstEntries.containsKey(entry.getName()))
				continue;

			ByteArrayOutputStream baOut = new ByteArrayOutputStream(W_BUFFER_SIZE);
			long r_size = ZipUtils.copyStream(zipIn, baOut);
			if(r_size < entry.getSize()) {
				throw new EOFException("reach illegal eof : [ZIP]/" + entry.getName() + " (idx." + r_size + ")");
			}

			// save content.
			dstEntries.put(entry.getName(), baOut.toByteArray());
		}
	}

	/**
	 * Decompress from the zipFile to the dstFolder. ex) c:\temp\test.epub ->
	 * decompress( ...., c:\temp\test )
	 */
	public static void decompressFile(File zipFile, File dstFolder) throws IOException {
		FileInputStream fIn = getFileInputStream(zipFile);
		try {
			decompressStream(new BufferedInputStream(fIn, R_BUFFER_SIZE), dstFolder);
		} finally {
			fIn.close();
		}
	}

	/**
	 * Decompress from InputStream to the dstFolder.
	 */
	public static void decompressStream(InputStream fIn, File dstFolder) throws IOException {
		// decompress.
		ZipInputStream zipIn = new ZipInputStream(fIn);
		// Closing the ZipInputStream also closes the stream that was passed in, so callers must
		// not reuse it.
		extractEntries(zipIn, dstFolder);
		zipIn.close();
	}

	public static void decompressStreamAsMap(InputStream fIn, Map dstEntries, boolean checkRequire) throws IOException {
		// decompress.
		ZipInputStream zipIn = new ZipInputStream(fIn);
		extractEntriesToMap(zipIn, dstEntries, checkRequire);
		zipIn.close();
	}

	/**
	 * Opens a FileInputStream for reading the given file.
	 */
	protected static FileInputStream getFileInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Opens a FileOutputStream for writing the given file.
	 */
	protected static FileOutputStream getFileOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		// The suffix is the current ROK time to the second, so two runs within one second share
		// the folder.
		File tmpDir = new File(args[0] + "__" + DateUtils2.currentCompactSecond());
		tmpDir.mkdirs();
		decompressFile(file, tmpDir);
		Map methods = new HashMap();
		// EPUB requires the "mimetype" entry to be stored uncompressed.
		methods.put("mimetype", "METHOD.STORED");
		compressFile(methods, tmpDir, new File(tmpDir + ".zip"));
	}
}
