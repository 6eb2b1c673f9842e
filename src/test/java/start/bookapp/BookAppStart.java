package start.bookapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import start.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import papyrus.storeserver.StoreServer;

/** Starts net.jalsavo.bookapp.BookAppDelegate (as start.bookapp.DeviceBookAppDelegate, see robolectric.properties beside) and its launcher net.jalsavo.bookapp.mainview.MainViewController. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookAppStart {

    @Test
    public void start() throws Exception {
        // [store] the store, payment and cloud hosts of Settings.json answer from the loopback stand-in
        StoreServer.trust();
        // [bookapp] the store's "new" showcase (catalog "Default", its main page) as the server sends it
        new File("target/storeserver").mkdirs();
        Files.write(Paths.get("target/storeserver/store.json"), ("{\"showcases\": {\"Default\": {\"new\": ["
                + "{\"id\": \"B0001\", \"item\": \"B0001\", \"title\": \"봄날의 책\"},"
                + "{\"id\": \"B0002\", \"item\": \"B0002\", \"title\": \"여름 바다\"}]}}}").getBytes("UTF-8"));
        StoreServer server = new StoreServer(new File("target/storeserver"),
                new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), "UTF-8")).start();
        try {
            Launcher.start("net.jalsavo.bookapp.mainview.MainViewController", "target/bookapp.png");
        } finally {
            server.stop();
        }
    }
}
