package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The controller stack: presenting links both controllers and makes the new one topmost;
 * dismissing unlinks and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class ViewControllerTest {

    public static class PlainController extends BKViewController {
        @Override
        protected void loadView(Bundle savedInstanceState) {
            setContentView(new BKView(this));
        }
    }

    public static class PresentedController extends PlainController {
    }

    @Test
    public void presentAndDismiss() {
        PlainController root = Robolectric.buildActivity(PlainController.class).setup().get();
        root.presentViewController(new Intent(root, PresentedController.class), false);
        Intent started = shadowOf(root).getNextStartedActivity();
        PresentedController presented = Robolectric.buildActivity(PresentedController.class, started).setup().get();

        assertSame(root, presented.getPresentingViewController());
        assertSame(presented, root.getPresentedViewController());
        assertSame(presented, BKViewController.getTopmostViewController());

        root.dismissViewController(false);
        assertTrue(presented.isFinishing());
        assertTrue(presented.isBeingDismissed());
        assertNull(root.getPresentedViewController());
        assertNull(presented.getPresentingViewController());
    }
}
