/*
 * Acts as the delegate for an embedded SBML view and relays its queries and events to this object
 * view's own delegate, giving this view as the source. Queries such as environment, input handler,
 * resource loader and input marks are forwarded without checking the delegate. Event notifications
 * are forwarded only when a delegate is set, and are dropped otherwise. Some callbacks do nothing,
 * and the three object-view lookups return null. No method here uses its sbmlView argument.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlObjectView extends PapyrusObjectView implements PapyrusSbmlView.Delegate {

    public PapyrusSbmlObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Unlike the event callbacks below, there is no null check. A delegate must be set before the
     * SBML view asks, or this throws NullPointerException. The same holds for the other unguarded
     * queries in this class.
     */
    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getEnvironmentForObjectView(this);
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        // The only query that tolerates a missing delegate; it returns null in that case.
        if (getDelegate() != null) {
            return getDelegate().getFullscreenViewForObjectView(this);
        } else {
            return null;
        }
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getInputHandlerForObjectView(this);
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getResourceLoaderForObjectView(this);
    }

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getDelegate().getRootViewControllerForObjectView(this);
    }

    /**
     * Returns a new, empty list on every call, so nothing a caller adds to it is kept.
     */
    public ArrayList<PapyrusSbmlScrollView> getSbmlViews() {
        return new ArrayList<PapyrusSbmlScrollView>();
    }

    /**
     * Without a delegate, the operation is dropped and never run.
     */
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        if (getDelegate() != null) {
            getDelegate().objectViewAddOperation(this, operation);
        }
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The delegate decides which view class backs each object.
        return getDelegate().objectViewCreateViewForObject(this, object, helper);
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects, boolean response) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidChangeStateForControl(this, control, object);
        }
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionName, PapyrusActionParams actionParams) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sourceObjects) {
        // Default implementation is a no-op
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressButton(this, button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidPressCheckBox(this, checkBox, objects);
        }
    }

    /**
     * The nested objectView is passed on instead of this view, so the delegate acts on that view
     * directly. The save and restore requests below do the same.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToBringToTopmost(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String actionName, String actionArgument) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToPerformScript(this, actionName, actionArgument);
        }
    }

    /**
     * Reaches the delegate as objectViewDidRequestToUnfreeze, with this view as the source.
     */
    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToUnfreeze(this);
        }
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToRestoreState(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRequestToSaveState(objectView);
        }
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Input marks are resolved by the delegate, by identifier here and by object in the next
        // method.
        return getDelegate().objectViewGetInputMarkForIdentifier(this, identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return getDelegate().objectViewGetInputMarkForObject(this, object);
    }

    /**
     * This and the next two lookups find nothing at this level. Each returns null, not an empty
     * list, so callers must handle null.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String groupName) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String ownerName) {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Orientation is decided by the delegate, with no null check.
        return getDelegate().objectViewIsInLandscape(this);
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Default implementation is a no-op
    }

}
