package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host's side of the reader screen (the store's main controller in the app): records what the
 * reader tells it.
 */
public class RecordingDelegate implements PapyrusBookViewController.Delegate {
    public final ArrayList<PapyrusMark> savedMarks = new ArrayList<PapyrusMark>();
    public final ArrayList<Long> movedTo = new ArrayList<Long>();
    public final ArrayList<String> purchaseRequests = new ArrayList<String>();
    public String pointsType;

    public String getPointsTypeForBookViewController(PapyrusBookViewController c) { return pointsType; }
    public long getTotalPointsForBookViewController(PapyrusBookViewController c) { return 0; }
    public void bookViewControllerDidConsumePoints(PapyrusBookViewController c, long points) { }
    public void bookViewControllerDidExhaustPoints(PapyrusBookViewController c) { }
    public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController c) { }
    public boolean hasPrevItemForBookViewController(PapyrusBookViewController c) { return false; }
    public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController c) { return false; }
    public boolean hasNextItemForBookViewController(PapyrusBookViewController c) { return false; }
    public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController c) { return false; }
    public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController c, String itemId, String episode) { }
    public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController c) { }
    public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController c) { }
    public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController c, String itemId) { purchaseRequests.add(itemId); }
    public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController c, long location) { }
    public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController c, long location) { }
    public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController c, long duration) { }
    public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController c) { }
    public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController c) { }
    public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController c) { return false; }
    public void bookViewControllerDidFireAction(PapyrusBookViewController c, String action, PapyrusActionParams params) { }
    public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController c, long location) { return null; }
    public void bookViewControllerDidMoveToLocation(PapyrusBookViewController c, long location) { movedTo.add(location); }
    public void bookViewControllerDidSaveMark(PapyrusBookViewController c, PapyrusMark mark) { savedMarks.add(mark); }
}
