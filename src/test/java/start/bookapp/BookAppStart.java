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
        StoreServer server = new StoreServer(new File("target/storeserver"),
                new String(Files.readAllBytes(Paths.get("src/main/assets/Settings.json")), "UTF-8")).start();
        try {
            Launcher.start("net.jalsavo.bookapp.mainview.MainViewController", "target/bookapp.png");
        } finally {
            server.stop();
        }
    }
}
