/*
 * Scroll view that recognizes swipes in all four directions and reports the direction of each to
 * its delegate. The delegate interface extends the parent's, and getDelegate casts whatever the
 * parent stores to it.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer.SwipeGestureDirection;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusVideoControlView extends PapyrusSbmlScrollView {
    //----------------------------------------------------------------
    public interface Delegate extends PapyrusSbmlView.Delegate {
        public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView controlView,
                                                        SwipeGestureDirection direction);
    }

    @Override
    public Delegate getDelegate() {
        // The cast holds as long as the delegate was set through this class's setDelegate, which
        // accepts only this Delegate type.
        return (Delegate) super.getDelegate();
    }

    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    //----------------------------------------------------------------
    public PapyrusVideoControlView(Context context, Rect frame) {
        super(context, frame);
    }

    //----------------------------------------------------------------
    private void initSwipeRecognizer() {
        // One recognizer per direction, all routed to the same handler, which reads the direction
        // from the recognizer that fired.
        SwipeGestureRecognizer leftSwipe = new SwipeGestureRecognizer();
        SwipeGestureRecognizer rightSwipe = new SwipeGestureRecognizer();
        SwipeGestureRecognizer upSwipe = new SwipeGestureRecognizer();
        SwipeGestureRecognizer downSwipe = new SwipeGestureRecognizer();

        leftSwipe.setDirection(SwipeGestureDirection.LEFT);
        rightSwipe.setDirection(SwipeGestureDirection.RIGHT);
        upSwipe.setDirection(SwipeGestureDirection.UP);
        downSwipe.setDirection(SwipeGestureDirection.DOWN);

        // The handler is named by a string, so renaming didSwipeWithGestureRecognizer means
        // changing these four names too.
        leftSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        upSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        downSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

        this.addGestureRecognizer(leftSwipe);
        this.addGestureRecognizer(rightSwipe);
        this.addGestureRecognizer(upSwipe);
        this.addGestureRecognizer(downSwipe);
    }

    //----------------------------------------------------------------
    public void didSwipeWithGestureRecognizer(GestureRecognizer reg) {
        // The cast holds for the recognizers added in initSwipeRecognizer, all of which are swipe
        // recognizers; with no delegate the swipe is dropped.
        SwipeGestureRecognizer swipeReg = (SwipeGestureRecognizer) reg;
        if (getDelegate() != null) {
            this.getDelegate().videoControlViewDidSwipeToDirection(this, swipeReg.getDirection());
        }
    }

    //----------------------------------------------------------------
    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Recognizers are installed during attribute initialization, after the parent's attributes
        // are set up.
        initSwipeRecognizer();
    }
}
