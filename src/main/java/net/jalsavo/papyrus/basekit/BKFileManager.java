/*
 * Static file-system helpers built on java.io.File: copy, move, remove, create, query existence,
 * size and modification time, and read bundled assets through BaseKit's asset manager. Copying,
 * moving, removing and sizing a directory recurse through its children. A file is moved with a
 * rename, and a directory is moved by moving each child and then removing the source. I/O errors
 * in copying, file creation and asset reading are printed and returned as false or null rather
 * than thrown.
 */
package net.jalsavo.papyrus.basekit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class BKFileManager {

	/**
	 * For a directory the results of the child copies are not checked, so the directory branch
	 * returns true; false comes only from a failed single-file copy.
	 */
	public static boolean copyItemAtPath(String srcPath, String dstPath) {

		File src = new File(srcPath);
		File dst = new File(dstPath);

		if (src.isDirectory()) { // Copy directory

			if (!dst.exists()) {
				dst.mkdirs();
			}

			String[] files = src.list();

			for (int i = 0; i < files.length; i++) {
				String src1 = (new File(src, files[i])).getPath();
				String dst1 = (new File(dst, files[i])).getPath();
				copyItemAtPath(src1, dst1);
			}

		} else { // Copy file

			try {
				// Missing parent directories are created first so that FileOutputStream can open
				// the target.
				if (!dst.getParentFile().exists()) {
					dst.getParentFile().mkdirs();
				}

				try (InputStream in = new FileInputStream(srcPath);
						OutputStream out = new FileOutputStream(dstPath)) {
					// copyStream closes both streams itself; the try block closes them again on
					// exit.
					copyStream(in, out);
				}

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks and writes only the bytes actually read, so a 2500-byte file
		// goes as 1024, 1024 and 452.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
	}

	public static boolean createDirectoryAtPath(String path,
			boolean withIntermediateDirectories) {
		// mkdirs also creates missing parents, while mkdir fails when the parent is absent; both
		// return false if the directory already exists.
		if (withIntermediateDirectories) {
			return (new File(path)).mkdirs();
		} else {
			return (new File(path)).mkdir();
		}
	}

	// Only creates an empty file; the contents are not written
	public static boolean createFileAtPath(String path, InputStream contents) {
		try {
			return (new File(path)).createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean directoryExistsAtPath(String path) {
		return (new File(path)).isDirectory();
	}

	public static boolean fileExistsAtPath(String path) {
		return (new File(path)).exists();
	}

	public static String[] getContentsOfDirectoryAtPath(String path) {
		// File.list returns null when the path is not a directory or cannot be read.
		return (new File(path)).list();
	}

	public static long getDirectorySizeAtPath(String path) {
		long size = 0;
		// Sums file lengths recursively; the sizes of directory entries themselves are not
		// counted.
		File[] files = new File(path).listFiles();
		for (File file: files) {
			if (file.isDirectory()) {
				size += getDirectorySizeAtPath(file.getPath());
			} else {
				size += file.length();
			}
		}
		return size;
	}

	public static long getFileSizeAtPath(String path) {
		return (new File(path)).length();
	}

	public static long getLastModifiedAtPath(String path) {
		File file = new File(path);
		// A missing path gives 0.
		if (!file.exists()) {
			return 0;
		}
		return file.lastModified();
	}

	public static InputStream getResourceStreamWithName(String name) {
		try {
			return BaseKit.getAssetManager().open(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getResourceStringWithName(String name) {

		InputStream inputStream = getResourceStreamWithName(name);

		if (inputStream == null) {
			return null;
		}

		try {
			// Reads the asset as UTF-8 line by line and appends "\n" after each line, so "a\r\nb"
			// becomes "a\nb\n": line endings become "\n" and a final newline is always added.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}

			return builder.toString();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Recursively lists the files below basePath, as paths relative to basePath
	private static ArrayList<String> listFiles(String basePath, String path, String[] files) {

		ArrayList<String> list = new ArrayList<>();

		// A null path means the top level; otherwise path is relative to basePath and is joined
		// onto it to reach the actual directory.
		String currentPath = (path != null) ? (new File(basePath, path).getPath()) : basePath;

		for (String file : files) {
			boolean processed = false;

			String filePath = (new File(currentPath, file)).getPath();

			// Non-empty directories are recursed into, while empty directories and files are
			// listed as entries. A base holding a/x.txt and an empty b yields "a/x.txt" and "b".
			if (directoryExistsAtPath(filePath)) {
				String[] files1 = getContentsOfDirectoryAtPath(filePath);
				if (files1 != null && files1.length > 0) {
					// With a null path, new File(null, file) is just the file name, so results
					// stay relative to basePath.
					list.addAll(listFiles(basePath, (new File(path, file)).getPath(), files1));
					processed = true;
				}
			}

			if (!processed) {
				if (path != null) {
					list.add((new File(path, file)).getPath());
				} else {
					list.add(file);
				}
			}
		}

		return list;
	}

	public static boolean moveItemAtPath(String srcPath, String dstPath) {

		File src = new File(srcPath);
		File dst = new File(dstPath);

		if (src.isDirectory()) { // Move directory

			if (!dst.exists()) {
				dst.mkdirs();
			}

			String[] files = src.list();

			// Holds the combined result of all children, so an empty directory returns true. The
			// source directory is removed only when every child was moved.
			boolean f = true;

			for (int i = 0; i < files.length; i++) {
				String src1 = (new File(src, files[i])).getPath();
				String dst1 = (new File(dst, files[i])).getPath();
				// Placing f after the call makes every child be attempted even after an earlier
				// one failed.
				f = moveItemAtPath(src1, dst1) && f;
			}

			if (f) {
				removeItemAtPath(srcPath);
			}

			return f;

		} else { // Move file

			if (!dst.getParentFile().exists()) {
				dst.getParentFile().mkdirs();
			}
			// renameTo returns false instead of throwing, for example when the target is on
			// another file system.
			return src.renameTo(dst);

		}
	}

	/**
	 * Moves the contents of srcPath into dstPath but keeps srcPath itself, and stops at the first
	 * failure with earlier items already moved.
	 */
	public static boolean moveItemsAtPath(String srcPath, String dstPath) {
		String[] files = getContentsOfDirectoryAtPath(srcPath);
		for (String file : files) {
			String srcPath_ = BKString.getStringByAppendingPathComponent(srcPath, file);
			String dstPath_ = BKString.getStringByAppendingPathComponent(dstPath, file);
			boolean f = moveItemAtPath(srcPath_, dstPath_);
			if (!f) {
				return false;
			}
		}
		return true;
	}

	public static void removeItemAtPath(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			// Children are deleted depth-first so the directory is empty before its own delete;
			// the delete result is not reported.
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				removeItemAtPath((new File(file, files[i])).getPath());
			}
		}

		file.delete();
	}

}
