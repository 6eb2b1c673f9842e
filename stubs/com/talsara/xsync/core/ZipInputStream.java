// Stand-in for the XSync SDK's zip input stream (not here): reads entries through the JDK's
// ZipInputStream, with the entry-name encoding set after construction, and hands out the SDK's
// ZipEntry.
package com.talsara.xsync.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ZipInputStream extends InputStream {
	private final InputStream in;
	private String encoding = "UTF-8";
	private java.util.zip.ZipInputStream zip;

	public ZipInputStream(InputStream in) {
		this.in = in;
	}

	/** Takes effect for entry names read from here on; only before the first entry is read. */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public ZipEntry getNextEntry() throws IOException {
		if (zip == null) {
			zip = new java.util.zip.ZipInputStream(in, Charset.forName(encoding)) {
				@Override
				protected java.util.zip.ZipEntry createZipEntry(String name) {
					return new ZipEntry(name);
				}
			};
		}
		return (ZipEntry) zip.getNextEntry();
	}

	@Override
	public int read() throws IOException {
		return zip == null ? -1 : zip.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return zip == null ? -1 : zip.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
		} else {
			in.close();
		}
	}
}
