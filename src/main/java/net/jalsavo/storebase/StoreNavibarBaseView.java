/*
 * Holds a navigation bar that sorts the controls created by the superclass's
 * sbmlViewCreateViewForObject into title, sidebar, close, back and edit lists, using each
 * control's "type" property. Two flags, popup mode and back-buttons-hidden, decide which buttons
 * are visible. The flags are applied when each control is created and again whenever a setter
 * changes them, so controls match the current flags whether they are built before or after
 * setPopupMode. updateStatus sets each title from its owner view's navibar title, or from the
 * stored title when there is no owner, and sets each edit checkbox's selection from its owner's
 * editing state.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class StoreNavibarBaseView extends StoreBaseView {

    /**
     * Title controls can be buttons, checkboxes or labels, so the list uses their common view
     * type.
     */
    protected ArrayList<PapyrusObjectView> mTitleViews;
    protected ArrayList<PapyrusButton> mSidebarButtons;
    protected ArrayList<PapyrusButton> mCloseButtons;
    protected ArrayList<PapyrusButton> mBackButtons;
    protected ArrayList<PapyrusCheckBox> mEditButtons;
    /**
     * When true, sidebar buttons are hidden and close buttons are shown; back buttons are shown
     * only when this is true and mBackButtonsHidden is false.
     */
    private boolean mPopupMode;
    private boolean mBackButtonsHidden;
    /**
     * Title used for any title view whose owner cannot be resolved.
     */
    private String mTitle;

    public StoreNavibarBaseView(Context context) {
        super(context);
    }

    public StoreNavibarBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreNavibarBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreNavibarBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------

    public StoreObjectView getOwnerViewForObjectView(PapyrusObjectView objectView) {
        // The "owner" property is checked first and "showcase" is the fallback; null is returned
        // when neither is set or when the identifier resolves to a view that is not a
        // StoreObjectView.
        String ownerIdentifier = objectView.valueForProperty("owner", null);
        if (ownerIdentifier == null) {
            ownerIdentifier = objectView.valueForProperty("showcase", null);
        }
        if (ownerIdentifier != null) {
            // The identifier is looked up from the topmost store view, so an owner can sit outside
            // this navibar.
            PapyrusObjectView topObjectView = getTopmostStoreView().getObjectViewForIdentifier(ownerIdentifier);
            if (topObjectView instanceof StoreObjectView) {
                return (StoreObjectView)topObjectView;
            }
        }
        return null;
    }

    public String getTitle() {
        return mTitle;
    }

    // ---------------------------------------------------------------------------------------------
    // Overridden Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // These lists must exist before sbmlViewCreateViewForObject adds controls to them.
        mTitleViews = new ArrayList<PapyrusObjectView>();
        mSidebarButtons = new ArrayList<PapyrusButton>();
        mCloseButtons = new ArrayList<PapyrusButton>();
        mBackButtons = new ArrayList<PapyrusButton>();
        mEditButtons = new ArrayList<PapyrusCheckBox>();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject sbmlObject, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, sbmlObject, objectHelper);
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)objectView;
            // A control whose type matches none of the branches is not tracked, so this class
            // never hides or relabels it.
            String type = button.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(button);
            } else if (type.equals("sidebar")) {
                mSidebarButtons.add(button);
                // Visibility is set from the current mode at creation, because later mode changes
                // only reach controls already in these lists.
                button.setHidden(mPopupMode);
            } else if (type.equals("close")) {
                mCloseButtons.add(button);
                button.setHidden(!mPopupMode);
            } else if (type.equals("back")) {
                mBackButtons.add(button);
                // Example: with popup mode true and back buttons not hidden, the expression is
                // false, so the button shows; any other combination hides it.
                button.setHidden(mBackButtonsHidden || !mPopupMode);
            }
        } else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox button = (PapyrusCheckBox)objectView;
            String type = button.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(button);
            } else if (type.equals("edit")) {
                mEditButtons.add(button);
            }
        } else if (objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)objectView;
            String type = label.valueForProperty("type");
            if (type.equals("title")) {
                mTitleViews.add(label);
            }
        }
        return objectView;
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------

    public void setBackButtonsHidden(boolean backButtonsHidden) {
        // Only the back buttons are refreshed here, using the stored popup mode.
        mBackButtonsHidden = backButtonsHidden;
        for (PapyrusButton button : mBackButtons) {
            button.setHidden(mBackButtonsHidden || !mPopupMode);
        }
    }

    public void setPopupMode(boolean popupMode) {
        mPopupMode = popupMode;
        for (PapyrusButton button : mSidebarButtons) {
            button.setHidden(popupMode);
        }
        for (PapyrusButton button : mCloseButtons) {
            button.setHidden(!popupMode);
        }
        for (PapyrusButton button : mBackButtons) {
            // This is the same rule used at creation, with the operands in the other order.
            button.setHidden(!popupMode || mBackButtonsHidden);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        // Setting the title relabels every title view at once, but a title view that has an owner
        // keeps its owner's title.
        updateStatus();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        for (PapyrusObjectView titleView : mTitleViews) {
            StoreObjectView ownerView = getOwnerViewForObjectView(titleView);
            // An owner's title takes priority even when it is null; in that case title is null,
            // and the view keeps its old label rather than falling back to mTitle.
            String title = (ownerView != null) ? ownerView.getNavibarTitle() : mTitle;
            if (title != null) {
                if (titleView instanceof PapyrusButton) {
                    ((PapyrusButton)titleView).setLabel(title);
                } else if (titleView instanceof PapyrusCheckBox) {
                    ((PapyrusCheckBox)titleView).setLabel(title);
                } else if (titleView instanceof PapyrusLabel) {
                    ((PapyrusLabel)titleView).setText(title);
                }
            }
        }
        for (PapyrusCheckBox editButton : mEditButtons) {
            StoreObjectView ownerView = getOwnerViewForObjectView(editButton);
            // An edit checkbox with no owner keeps its current selection.
            if (ownerView != null) {
                editButton.setSelected(ownerView.isEditing());
            }
        }
    }

}
