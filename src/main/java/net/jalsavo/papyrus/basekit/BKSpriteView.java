/*
 * Holds flags and an ordered list of motions for a sprite; play hands each motion in list order to
 * playMotion through playMotions, and animateViewForMotionWithReverse picks a branch by motion
 * type.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKSpriteView {

    // ==============================
    // Private Members
    // ==============================

    private boolean mMovable;
    private boolean mRotatable;
    private boolean mScalable;
    private boolean mTouchable;

    /**
     * Traversed in insertion order by playMotions.
     */
    private ArrayList<BKSpriteViewMotion> mMotions = new ArrayList<BKSpriteViewMotion>();

    // ==============================
    // Public Methods
    // ==============================

    public void play() {
        playMotions();
    }

    public void stop() {

    }

    public void pause() {

    }

    public void resume() {

    }

    public void playMotions() {
        for (BKSpriteViewMotion motion : mMotions)
            playMotion(motion);
    }

    public void stopMotions() {

    }

    public void pauseMotions() {

    }

    public void resumeMotions() {

    }

    public void playMotion(BKSpriteViewMotion motion) {

    }

    public void playReverseMotion(BKSpriteViewMotion motion) {

    }

    public void animateViewForMotionWithReverse(BKSpriteViewMotion motion, boolean reverse) {
        // No animation is applied yet for any motion type.
        if ("scale".equals(motion.getType())) {
            return;
        }
        if ("move".equals(motion.getType())) {
            return;
        }
        if ("rotate".equals(motion.getType())) {
            return;
        }
        "fade".equals(motion.getType());
    }

}
