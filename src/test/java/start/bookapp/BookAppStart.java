package start.bookapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import start.Launcher;

/** Starts net.jalsavo.bookapp.BookAppDelegate (robolectric.properties beside) and its launcher net.jalsavo.bookapp.mainview.MainViewController. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookAppStart {

    @Test
    public void start() throws Exception {
        Launcher.start("net.jalsavo.bookapp.mainview.MainViewController", "target/bookapp.png");
    }
}
