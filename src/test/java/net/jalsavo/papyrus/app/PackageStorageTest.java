/*
 * Exercises the package store on the shared main storage. Two zips built in a temporary folder are
 * opened as packages, installed, counted by category, sorted by title, and one of them is then
 * uninstalled. One zip nests its files under a poems/ folder and the other keeps package.bon at
 * the root, so both layouts are covered. Catalog files are checked on disk in the library
 * directory after install and after removal.
 */
package net.jalsavo.papyrus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DeviceAppDelegate;

/**
 * Installed packages: a zipped package is unpacked, listed from packages.sqlite, and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class PackageStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Zip entries come from argument pairs: the even index is the entry name and the odd index is
     * its UTF-8 text, so zip("a.zip", "package.bon", "{...}") makes one entry.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = folder.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void installListSortAndUninstall() throws Exception {
        PackageStorage storage = PackageStorage.getMainStorage();
        PapyrusPackage poems = storage.getPackageWithZippedFile(zip("poems.zip",
                "poems/package.bon", "{ id: poems, title: \"Poems\", category: books }",
                "poems/catalogs/poems.main/catalog.bon", "{ id: poems.main }").getPath());
        PapyrusPackage atlas = storage.getPackageWithZippedFile(zip("atlas.zip",
                "package.bon", "{ id: atlas, title: \"Atlas\", category: books }").getPath());
        storage.installPackage(poems);
        storage.installPackage(atlas);

        assertTrue(storage.isPackageInstalled(poems));
        assertEquals(2, storage.getNumberOfPackagesForCategory("books"));
        // The catalog lands at catalogs/<package id>/<catalog id>, without the zip's
        // poems/catalogs prefix.
        assertTrue(new File(BaseKit.getPathForLibraryDirectory(), "catalogs/poems/poems.main/catalog.bon").isFile());
        PackageSortRule byTitle = new PackageSortRule();
        byTitle.sortType = PackageSortRule.PackageSortType.TITLE;
        byTitle.sortOrder = PackageSortRule.PackageSortOrder.ASCENDING;
        // Ascending title order puts Atlas first, although poems was installed first.
        assertEquals("Atlas", storage.getPackageAtIndexWithSortRule(0, byTitle).getTitle());
        assertEquals("Poems", storage.getPackageAtIndexWithSortRule(1, byTitle).getTitle());

        storage.setPasswordForPackage(atlas, "secret");
        // Two packages are installed but the plain count is 1 once atlas has a password, so the
        // test expects this count to leave password-protected packages out.
        assertEquals(1, storage.getNumberOfPackages());

        storage.uninstallPackage(poems);
        assertFalse(storage.isPackageInstalled(poems));
        // Uninstalling removes the package's whole catalogs/poems folder, not only its catalog
        // files.
        assertFalse(new File(BaseKit.getPathForLibraryDirectory(), "catalogs/poems").exists());
        PackageStorage.releaseMainStorage(storage);
    }
}
