/*
 * Robolectric tests of presenting and dismissing controllers, and of promptMessageWithNumber as
 * offered by controllers, views, the app delegate and the payment agent. The presentation test
 * links a root controller and the one its intent starts, then checks that both links are cleared
 * when it is dismissed. The prompt tests pass a cancel title plus three titles ended by null, find
 * the latest AlertDialog through its shadow and expect its custom list view to hold two rows.
 * Clicking list position 1 must report button index 3.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.jalsavo.papyrus.payment.PaymentAgent;

/**
 * The controller stack: presenting links both controllers and makes the new one topmost;
 * dismissing unlinks and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class ViewControllerTest {

    /**
     * Its loadView sets an empty BKView as content, so Robolectric's setup can complete.
     */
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
        // Robolectric records the started intent instead of launching it. The test takes that
        // intent from the root's shadow and builds the presented controller from it, and only then
        // checks both links and the topmost controller.
        root.presentViewController(new Intent(root, PresentedController.class), false);
        Intent started = shadowOf(root).getNextStartedActivity();
        PresentedController presented = Robolectric.buildActivity(PresentedController.class, started).setup().get();

        assertSame(root, presented.getPresentingViewController());
        assertSame(presented, root.getPresentedViewController());
        assertSame(presented, BKViewController.getTopmostViewController());

        // Dismissing without animation must finish the presented controller, mark it as being
        // dismissed and clear the links in both directions.
        root.dismissViewController(false);
        assertTrue(presented.isFinishing());
        assertTrue(presented.isBeingDismissed());
        assertNull(root.getPresentedViewController());
        assertNull(presented.getPresentingViewController());
    }

    @Test
    public void promptWithThreeTitlesReportsEachIndex() {
        // An activity is set up first. The anonymous controller is then made with new, not through
        // Robolectric, and its loadView and runOnGlobalLayout overrides do nothing.
        Robolectric.buildActivity(PlainController.class).setup();
        final ArrayList<Integer> clicks = new ArrayList<>();
        BKSimpleViewController controller = new BKSimpleViewController() {
            @Override
            protected void loadView(Bundle savedState) {}
            @Override
            protected void runOnGlobalLayout(RunBlock run) {}
            @Override
            protected void didClickButtonAtIndex(int buttonIndex, int number) { clicks.add(buttonIndex); }
        };
        // Passes number 7, title "t", message "m", "Cancel", then "A", "B" and "C", with null
        // ending the titles.
        controller.promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", "C", null);
        ListView extra = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, extra.getCount());
        // Clicking list position 1, with id 1, must report button index 3 and nothing else.
        extra.performItemClick(null, 1, 1);
        assertEquals("[3]", clicks.toString());
    }

    @Test
    public void viewPromptWithThreeTitlesReportsEachIndex() {
        PlainController root = Robolectric.buildActivity(PlainController.class).setup().get();
        final ArrayList<Integer> clicks = new ArrayList<>();
        // The view only overrides the click hook; it is created in a started controller.
        BKView view = new BKView(root) {
            @Override
            protected void didClickButtonAtIndex(int buttonIndex, int tag) { clicks.add(buttonIndex); }
        };
        view.promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", "C", null);
        ListView extra = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, extra.getCount());
        extra.performItemClick(null, 1, 1);
        assertEquals("[3]", clicks.toString());
    }

    @Test
    public void otherPromptsListThreeTitlesAndKeepTwo() {
        PlainController root = Robolectric.buildActivity(PlainController.class).setup().get();
        // The same prompt is given to a controller, the shared app delegate and a payment agent,
        // and each time the latest dialog must list two rows.
        root.promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", "C", null);
        assertEquals(2, ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getCount());
        BKAppDelegate.getSharedDelegate().promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", "C", null);
        assertEquals(2, ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getCount());
        new PaymentAgent("standalone", "app").promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", "C", null);
        assertEquals(2, ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getCount());
        // Two titles and the closing null keep the second title as the neutral button.
        new BKSimpleViewController() {
            @Override
            protected void loadView(Bundle savedState) {}
            @Override
            protected void runOnGlobalLayout(RunBlock run) {}
        }.promptMessageWithNumber(7, "t", "m", "Cancel", "A", "B", null);
        // The prompt with two titles shows "B" as the dialog's neutral button.
        assertEquals("B", ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
