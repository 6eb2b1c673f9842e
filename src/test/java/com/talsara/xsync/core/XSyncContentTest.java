package com.talsara.xsync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talsara.xsync.XSyncException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

/**
 * Packages are built with the SDK's own packager; the key generator answers only because the test
 * loads a key source of its own (the SDK's native one is absent and answers "expired").
 */
@RunWith(RobolectricTestRunner.class)
public class XSyncContentTest {
	private static final String DEVICE_KEY = "device-0001";
	private static final byte[] CEK = "0123456789abcdef".getBytes();
	private static final String SUBSCRIPTION =
			"<PERMISSION NAME=\"SUBSCRIPTION\" BEGINDATE=\"2020-01-01-00-00-00\" ENDDATE=\"2030-12-31-23-59-59\"/>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void loadTestKeySource() {
		XSyncKeygenNative.load((seed, bits) -> {
			try {
				return bits == 256 ? MessageDigest.getInstance("SHA-256").digest(seed) : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@After
	public void unload() {
		XSyncKeygenNative.load(null);
	}

	private static Date at(String when) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(when);
	}

	private File pack(String permissions, byte[] body) throws Exception {
		String license = "<LICENSE TYPE=\"NORMAL\"><LID>L-1</LID><WHEN>2024-01-01</WHEN><CID>C-9</CID>"
				+ "<PACKKEY>" + com.talsara.xsync.Util.dumpHex(CEK) + "</PACKKEY>" + permissions + "</LICENSE>";
		byte[] encLicense = license.getBytes("euc-kr");
		byte[] licenseKey = new KeyGenerator().generateKey(DEVICE_KEY.getBytes());
		XSyncCipher.cipher(new XSyncCipherState(licenseKey).getState(), encLicense.length, 0, encLicense, 0);

		XSyncSimplePackager packager = new XSyncSimplePackager();
		packager.setDeviceKey(DEVICE_KEY);
		packager.setMeta("<META><TITLE>Book</TITLE></META>");
		packager.setRawEncLicense(encLicense);
		packager.setCek(CEK);
		packager.setDomainName("library.example");
		File file = tmp.newFile();
		packager.xsyncPack(file, new ByteArrayInputStream(body));
		return file;
	}

	private static byte[] body(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 7 + i / 300);
		return b;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[700];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void packageParsesAndDecryptsWithinItsSubscription() throws Exception {
		byte[] body = body(1500);
		File file = pack(SUBSCRIPTION, body);
		assertTrue(XSyncDetector.isXSyncFile(file));
		assertTrue(!new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("TITLE"));

		XSyncContent content = new XSyncContent(file, DEVICE_KEY);
		assertEquals("<META><TITLE>Book</TITLE></META>", content.getMetaData());
		assertEquals("library.example", content.getDomainName());
		assertEquals(Permission.SUBSCRIPTION, content.copyPermission().get(0).getType());

		Date now = at("2025-06-01");
		assertArrayEquals(body, readAll(content.getInputStream(now, context)));

		XSyncRandomAccess raf = content.getRandomAccess(now, context);
		raf.seek(1000);
		byte[] part = new byte[300];
		assertEquals(300, raf.read(part));
		assertArrayEquals(java.util.Arrays.copyOfRange(body, 1000, 1300), part);
		raf.close();
	}

	@Test
	public void licenceRefusesOutsideItsTerms() throws Exception {
		XSyncContent content = new XSyncContent(pack(SUBSCRIPTION, body(10)), DEVICE_KEY);
		assertRefused(content, at("2019-12-31"), "not yet valid");
		assertRefused(content, at("2031-01-01"), "license expired");

		XSyncContent counted = new XSyncContent(pack("<PERMISSION NAME=\"COUNT\" VALUE=\"3\"/>", body(10)), DEVICE_KEY);
		assertRefused(counted, at("2025-06-01"), "not exists subscription");

		XSyncContent unlimited = new XSyncContent(pack("<PERMISSION NAME=\"COUNT\" VALUE=\"-1\"/>", body(10)), DEVICE_KEY);
		assertArrayEquals(body(10), readAll(unlimited.getInputStream(at("2025-06-01"), context)));
	}

	private void assertRefused(XSyncContent content, Date now, String why) {
		try {
			content.getInputStream(now, context);
			fail("opened at " + now);
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
		try {
			content.getRandomAccess(now, context);
			fail("opened at " + now);
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void packageStaysClosedWithoutTheKeyGeneratorOrTheDeviceKey() throws Exception {
		File file = pack(SUBSCRIPTION, body(10));
		try {
			new XSyncContent(file, "device-0002");
			fail("another device opened the package");
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("invalid device key"));
		}
		try {
			new XSyncContent(file, DEVICE_KEY, 0);
			fail("native running mode without the native SDK");
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Key Object is unavailable"));
		}
		try {
			XSyncContent.initializeKeyObj(DEVICE_KEY, 0);
			fail("native key object without the native SDK");
		} catch (XSyncException expected) {
		}

		XSyncKeygenNative.load(null);
		try {
			new XSyncContent(file, DEVICE_KEY);
			fail("opened without the SDK's key generator");
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("xsync api expired"));
		}
	}

	@Test
	public void zipPackageEntriesReadAndExtractRepacksChosenEntries() throws Exception {
		byte[] text = body(2000);
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("OEBPS/ch1.xhtml"));
			zip.write(text);
			zip.closeEntry();
			zip.putNextEntry(new java.util.zip.ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes());
			zip.closeEntry();
		}
		XSyncContent content = new XSyncContent(pack(SUBSCRIPTION, zipBytes.toByteArray()), DEVICE_KEY);
		Date now = at("2025-06-01");

		XSyncZipFile zipFile = new XSyncZipFile(content, now, context);
		assertEquals(2, zipFile.size());
		assertArrayEquals(text, readAll(zipFile.getInputStream(zipFile.getEntry("OEBPS/ch1.xhtml"), now, context)));
		assertEquals("application/epub+zip", new String(readAll(zipFile.getInputStream(zipFile.getEntry("mimetype"), now, context))));
		zipFile.close();

		File out = new File(tmp.getRoot(), "book");
		new XSyncZipExtractor(content, content.getInputStream(now, context), new String[] {"xhtml"}, out).extract();
		assertEquals("application/epub+zip", new String(java.nio.file.Files.readAllBytes(new File(out, "mimetype").toPath())));
		XSyncContent chapter = new XSyncContent(new File(out, "OEBPS/ch1.xhtml"), DEVICE_KEY);
		assertArrayEquals(text, readAll(chapter.getInputStream(now, context)));
	}

	@Test
	public void accessClockMovesForwardAndRefusesRollback() throws Exception {
		XSyncDbManager clock = new XSyncDbManager(DEVICE_KEY);
		clock.updateAccessTime(context, at("2025-06-01"));
		clock.updateAccessTime(context, at("2025-06-02"));
		try {
			clock.updateAccessTime(context, at("2025-06-01"));
			fail("clock set back");
		} catch (XSyncException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("rollback"));
		}
		clock.resetAccessTime(context, at("2025-06-01"));
		clock.updateAccessTime(context, at("2025-06-01"));
	}
}
