/*
 * Builds XSync inputs by hand and checks that two paths both fail with "xsync api expired.". The
 * first path opens a package file through the XSyncContent constructor. The second extracts a zip
 * through XSyncZipExtractor, using a content object made without a file whose header and license
 * are set directly. The extractor test also checks that entries copied before the failure are gone
 * from the target folder.
 */
package com.talsara.xsync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talsara.xsync.Util;
import com.talsara.xsync.XSyncException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

/**
 * The SDK's key generator is absent and makes no key ("xsync api expired."), so no package opens or is built.
 */
@RunWith(RobolectricTestRunner.class)
public class XSyncContentTest {
	private static final String DEVICE_KEY = "device-0001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packageIsRefusedAtOpenWithoutTheKeyGenerator() throws Exception {
		byte[] meta = "<MADRMCONTENT><META/></MADRMCONTENT>".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The layout is the prefix and current version, one byte set to 1, eight zero bytes, the
		// metadata length as four little-endian bytes, and then the metadata XML itself.
		out.write((XSyncHeader.XSYNC_PREFIX + XSyncHeader.CURRENT_VERSION).getBytes());
		out.write(1);
		out.write(new byte[8]);
		out.write(Util.longToLittleEndian(meta.length, 4));
		out.write(meta);
		File file = tmp.newFile();
		Files.write(file.toPath(), out.toByteArray());
		try {
			new XSyncContent(file, DEVICE_KEY);
			fail("opened without the SDK's key generator");
		} catch (XSyncException e) {
			assertEquals("xsync api expired.", e.getMessage());
		}
	}

	@Test
	public void extractorRollsBackCopiedEntriesWhenRepackingIsRefused() throws Exception {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes());
			zip.putNextEntry(new java.util.zip.ZipEntry("OEBPS/ch1.xhtml"));
			zip.write("<html/>".getBytes());
		}
		XSyncContent content = new XSyncContent(null, DEVICE_KEY);
		XSyncHeader header = new XSyncHeader();
		// Thirteen characters follow the prefix and version, a 1 and then twelve zeros. This is
		// the same size as the flag, the eight bytes and the four-byte length of the first test,
		// but here the length is zero.
		header.parseHeaderSign((XSyncHeader.XSYNC_PREFIX + XSyncHeader.CURRENT_VERSION + "\1\0\0\0\0\0\0\0\0\0\0\0\0").getBytes());
		content.setHeader(header);
		content.setLicense(new XSyncLicense());

		File book = new File(tmp.getRoot(), "book");
		try {
			new XSyncZipExtractor(content, new ByteArrayInputStream(zipBytes.toByteArray()), new String[] {"xhtml"}, book).extract();
			fail("repacked without the SDK's key generator");
		} catch (XSyncException e) {
			assertEquals("xsync api expired.", e.getMessage());
		}
		assertFalse(new File(book, "mimetype").exists());
		assertFalse(new File(book, "OEBPS/ch1.xhtml").exists());
	}
}
