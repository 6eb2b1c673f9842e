package start.bookapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import start.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import papyrus.storeserver.StoreServer;

/** Starts net.jalsavo.bookapp.BookAppDelegate (as start.bookapp.DeviceBookAppDelegate, see robolectric.properties beside) and its launcher net.jalsavo.bookapp.mainview.MainViewController. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookAppStart {

    @Test
    public void start() throws Exception {
        // the store, payment and cloud hosts of Settings.json answer from the loopback stand-in
        StoreServer.trust();
        // the store's "new" showcase (catalog "Default", its main page) as the server sends it
        // with the products and items of its books (a free one and a paid one), which their detail shows
        new File("target/storeserver").mkdirs();
        Files.write(Paths.get("target/storeserver/store.json"), ("{\"showcases\": {\"Default\": {\"new\": ["
                + "{\"id\": \"B0001\", \"item\": \"B0001\", \"product\": \"P0001\", \"title\": \"봄날의 책\"},"
                + "{\"id\": \"B0002\", \"item\": \"B0002\", \"product\": \"P0002\", \"title\": \"여름 바다\"}]}},"
                + "\"products\": {\"P0001\": {\"stores\": [\"jalsavo\"], \"free-of-charge\": \"yes\", \"items\": [\"B0001\"], \"title\": \"봄날의 책\"},"
                + "\"P0002\": {\"stores\": [\"jalsavo\"], \"free-of-charge\": \"no\", \"items\": [\"B0002\"], \"title\": \"여름 바다\", \"price\": 3000}},"
                + "\"items\": {\"B0001\": {\"title\": \"봄날의 책\", \"file\": \"files/B0001.bxp\"},"
                + " \"B0002\": {\"title\": \"여름 바다\", \"file\": \"files/B0002.bxp\"}}}").getBytes("UTF-8"));
        // the files of its books (without them a bought book's download was answered 404, which the app
        // takes for a purchase it does not know, and asked to restore the purchases)
        new File("target/storeserver/files").mkdirs();
        for (String item : new String[] { "B0001", "B0002" })
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("target/storeserver/files/" + item + ".bxp"))) {
                zip.putNextEntry(new ZipEntry("book.bon"));
                zip.write(("{ title: \"" + item + "\", author: \"A\", version: \"1.0\", sbml-version: \"2.0\", type: \"normal\","
                        + " layouts: { portrait: { page-width: 320, page-height: 480, files: [ a.sbml ] } } }").getBytes("UTF-8"));
                zip.putNextEntry(new ZipEntry("a.sbml"));
                zip.write("<sbml><p>alpha</p></sbml>".getBytes("UTF-8"));
            }
        // a newer catalog "Default" (version 1.1, the heading of its page changed), fetched at the start
        new File("target/storeserver/catalogs").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("target/storeserver/catalogs/Default.google.zip"))) {
            for (String name : new File("src/main/assets/catalogs/Default").list()) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new String(Files.readAllBytes(Paths.get("src/main/assets/catalogs/Default", name)), "UTF-8")
                        .replace("\"version\": \"1.0\"", "\"version\": \"1.1\"").replace("새로 나온 책", "이번 주 새로 나온 책").getBytes("UTF-8"));
            }
        }
        StoreServer server = new StoreServer(new File("target/storeserver"),
                new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), "UTF-8")).start();
        try {
            Launcher.start("net.jalsavo.bookapp.mainview.MainViewController", "target/bookapp.png");
        } finally {
            server.stop();
        }
    }
}
