/*
 * Judges input from controls and reports each outcome to a Delegate. Non-checkbox controls and
 * ungrouped check boxes are judged alone by isRightAnswer. Check boxes in a group are judged
 * together and fail if any member is a wrong answer. Check boxes with a pair join matching, where
 * mCurrentPair and mObjectsToPair carry the pair being built across calls. Selecting a box from a
 * different pair fails the match and schedules both pairs to be deselected after a delay. While
 * that reset is pending, further pair input is deferred.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusInputHandler {
    
    public interface Delegate {
        ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String group);
        ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pair);
        void inputHandlerDidAnswerForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objects, boolean success);
        void inputHandlerDidPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objects);
        void inputHandlerDidFailToPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> objects);
    }
    
    private Delegate mDelegate;
    /**
     * Names of pairs waiting to be deselected, kept free of duplicates by scheduleToResetPair and
     * emptied by resetScheduledPairs.
     */
    protected ArrayList<String> mPairsToReset = new ArrayList<String>();
    /**
     * Pair being built, together with mObjectsToPair; both are null between matches.
     */
    protected String mCurrentPair;
    protected ArrayList<PapyrusObject> mObjectsToPair;
    
    /**
     * Marks only check boxes as paired; other views in the list are ignored.
     */
    private void commitPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)object.getView();
                checkBox.setPaired(true);
            }
        }
    }
    
    private int getNumberOfPairForObjects(ArrayList<PapyrusObject> objects) {
        int count = 0;
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)object.getView();
                if (checkBox.isSelected()) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    private void handleInputForCheckBox(PapyrusCheckBox checkBox) {
        String pair = checkBox.valueForProperty("pair", null);
        if (pair != null) {
            // Mismatch case. For example, with pair "A" in progress and a box of pair "B"
            // selected, both are scheduled for reset, failure is reported with A's objects, and
            // matching restarts from nothing.
            if (mCurrentPair != null && !mCurrentPair.equals(pair)) {
                scheduleToResetPair(mCurrentPair);
                scheduleToResetPair(pair);
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        resetScheduledPairs();
                    }
                });
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidFailToPairForObjects(this, mObjectsToPair);
                }
                mCurrentPair = null;
                mObjectsToPair = null;
                
            } else {
                // While a reset is pending, this box's pair is added to the reset list and nothing
                // else happens, so its selection is undone too.
                if (hasScheduledPairsToReset()) {
                    scheduleToResetPair(pair);
                    return;
                }
                
                // The first box of a pair fetches that pair's objects. The delegate must be set
                // here, because it is dereferenced without a check.
                if (mCurrentPair == null || mObjectsToPair == null) {
                    ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForPair(this, pair);
                    mCurrentPair = pair;
                    mObjectsToPair = objects;
                }
                
                // Commit once the required number of check boxes in the pair are selected
                int numberOfPair = checkBox.intValueForProperty("number-of-pair", mObjectsToPair.size());
                // The required count defaults to the pair's size. A three-object pair without
                // number-of-pair commits when all three are selected; with number-of-pair 2 it
                // commits at two.
                if (getNumberOfPairForObjects(mObjectsToPair) == numberOfPair) {
                    commitPairForObjects(mObjectsToPair);
                    if (mDelegate != null) {
                        mDelegate.inputHandlerDidPairForObjects(this, mObjectsToPair);
                    }
                    mCurrentPair = null;
                    mObjectsToPair = null;
                }
            }
        } else {
            // The delegate must be set here, and each object's view must be a PapyrusObjectView,
            // because the cast is unchecked.
            String group = checkBox.valueForProperty("group", null);
            if (group != null) {
                ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForGroup(this, group);
                boolean result = true;
                for (PapyrusObject object : objects) {
                    PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                    if (objectView.isWrongAnswer()) {
                        result = false;
                    }
                }
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, objects, result);
                }
            } else {
                if (mDelegate != null) {
                    ArrayList<PapyrusObject> objects = BKArrayList.getArrayWithObjects(new PapyrusObject[]{checkBox.getObject()});
                    mDelegate.inputHandlerDidAnswerForObjects(this, objects, checkBox.isRightAnswer());
                }
            }
        }
    }
    
    private boolean hasScheduledPairsToReset() {
        return mPairsToReset.size() > 0;
    }
    
    private void resetPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object : objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)object.getView();
                checkBox.setSelected(false);
            }
        }
    }
    
    /**
     * Skips pairs the delegate returns null for, then empties the list so the next pair input is
     * no longer deferred.
     */
    private void resetScheduledPairs() {
        for (String pair: mPairsToReset) {
            ArrayList<PapyrusObject> objects= mDelegate.inputHandlerGetObjectsForPair(this, pair);
            if (objects != null) {
                resetPairForObjects(objects);
            }
        }
        mPairsToReset.clear();
    }
    
    private void scheduleToResetPair(String pair) {
        if (!mPairsToReset.contains(pair)) {
            mPairsToReset.add(pair);
        }
    }
    
    /**
     * Entry point reached from PapyrusInputControl.handleInput.
     */
    public void handleInputForControl(PapyrusInputControl control) {
        if (control instanceof PapyrusCheckBox) {
            handleInputForCheckBox((PapyrusCheckBox)control);
        } else {
            if (mDelegate != null) {
                ArrayList<PapyrusObject> objects = BKArrayList.getArrayWithObjects(new PapyrusObject[]{control.getObject()});
                mDelegate.inputHandlerDidAnswerForObjects(this, objects, control.isRightAnswer());
            }
        }
    }
    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    
}
