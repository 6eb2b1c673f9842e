package start.libropia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import start.Launcher;

/** Starts eco.app.libropia.v2.LibropiaApplication (robolectric.properties beside) and its launcher eco.app.libropia.v2.LibropiaActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibropiaStart {

    @Test
    public void start() throws Exception {
        Launcher.start("eco.app.libropia.v2.LibropiaActivity", "target/libropia.png");
    }
}
