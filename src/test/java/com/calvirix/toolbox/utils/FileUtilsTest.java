/*
 * Tests FileUtils.zip and unzip on files in a JUnit temporary folder. Two text files are packed
 * and then unpacked into a new folder with their names and contents intact. An archive whose only
 * entry climbs out of the destination must make unzip throw IOException and must leave nothing
 * outside the destination.
 */
package com.calvirix.toolbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipThenUnzipGivesTheFilesBack() throws IOException {
		File a = tmp.newFile("a.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		File b = tmp.newFile("b.txt");
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "pack.zip");

		FileUtils.zip(new String[] { a.getPath(), b.getPath() }, zip.getPath());
		// The out folder is not created by the test, so unzip has to create the destination itself
		// for the reads below to succeed.
		File dest = new File(tmp.getRoot(), "out");
		FileUtils.unzip(zip.getPath(), dest.getPath());

		assertEquals("first", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("second", new String(Files.readAllBytes(new File(dest, "b.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unzipRefusesAnEntryThatLeavesTheFolder() throws IOException {
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Because the name starts with "../", writing it under dest would land at the
			// temporary root as escaped.txt, which is the exact file the final check looks for.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write(1);
		}
		try {
			FileUtils.unzip(zip.getPath(), new File(tmp.getRoot(), "dest").getPath());
			fail();
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}
}
