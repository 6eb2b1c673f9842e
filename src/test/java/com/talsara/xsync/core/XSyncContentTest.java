package com.talsara.xsync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsara.xsync.Util;
import com.talsara.xsync.XSyncException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;

/**
 * The SDK's key generator is absent and makes no key ("xsync api expired."), so no package opens or is built.
 */
@RunWith(RobolectricTestRunner.class)
public class XSyncContentTest {
	private static final String DEVICE_KEY = "device-0001";
	private static final byte[] CEK = "0123456789abcdef".getBytes();
	private static final int HEADER = 40;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** HEADER plain bytes, then the body enciphered in 512-byte blocks, each from a fresh state (as xsyncPack does). */
	private File encrypted(byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[HEADER]);
		XSyncCipherState state = new XSyncCipherState(CEK);
		for (int off = 0; off < body.length; off += 512) {
			byte[] block = Arrays.copyOfRange(body, off, Math.min(body.length, off + 512));
			XSyncCipher.cipher(state.getState(), block.length, 0, block, 0);
			state.reset();
			out.write(block);
		}
		File file = tmp.newFile();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	private static XSyncInputStream open(File file) throws XSyncException {
		return new XSyncInputStream(file, CEK, HEADER, 0, (byte) 1, 1);
	}

	private static byte[] body(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 7 + i / 300);
		return b;
	}

	@Test
	public void packageIsRefusedAtOpenWithoutTheKeyGenerator() throws Exception {
		byte[] meta = "<MADRMCONTENT><META/></MADRMCONTENT>".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
	public void extractorCopiesPlainEntriesAndRollsBackWhenRepackingIsRefused() throws Exception {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes());
			zip.putNextEntry(new java.util.zip.ZipEntry("OEBPS/ch1.xhtml"));
			zip.write(body(2000));
		}
		File zip = encrypted(zipBytes.toByteArray());
		XSyncContent content = new XSyncContent(null, DEVICE_KEY);
		XSyncHeader header = new XSyncHeader();
		header.parseHeaderSign((XSyncHeader.XSYNC_PREFIX + XSyncHeader.CURRENT_VERSION + "\1\0\0\0\0\0\0\0\0\0\0\0\0").getBytes());
		content.setHeader(header);
		content.setLicense(new XSyncLicense());

		File plain = new File(tmp.getRoot(), "plain");
		new XSyncZipExtractor(content, open(zip), new String[] {"css"}, plain).extract();
		assertEquals("application/epub+zip", new String(Files.readAllBytes(new File(plain, "mimetype").toPath())));
		assertArrayEquals(body(2000), Files.readAllBytes(new File(plain, "OEBPS/ch1.xhtml").toPath()));

		File book = new File(tmp.getRoot(), "book");
		try {
			new XSyncZipExtractor(content, open(zip), new String[] {"xhtml"}, book).extract();
			fail("repacked without the SDK's key generator");
		} catch (XSyncException e) {
			assertEquals("xsync api expired.", e.getMessage());
		}
		assertFalse(new File(book, "mimetype").exists());
		assertFalse(new File(book, "OEBPS/ch1.xhtml").exists());
	}
}
