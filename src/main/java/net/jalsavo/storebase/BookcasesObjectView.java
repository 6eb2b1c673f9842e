/*
 * Presents the stored bookcases as showcase cells, using the inherited mBookcaseStorage, and
 * handles removing and renaming them. When the has-default-bookcase property is set, the first
 * stored bookcase is hidden: each view index is shifted up by one before a storage lookup, and the
 * cell count is one less. A display unit is built for each bookcase and cached under a
 * BOOKCASES-prefixed key. The unit's bare bookcase identifier is later used to find the bookcase
 * again for its item count. Removal takes two steps: performAction shows a prompt and remembers
 * the bookcase in mBookcaseToPrompt, then didClickButtonAtIndex, called with the same prompt
 * number 1001, either deletes the bookcase and runs the scheduled action and script, or cancels
 * them.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class BookcasesObjectView extends ShowcaseObjectView {
    /**
     * Set only in setObject; when true, every view index is shifted up by one and the count
     * shrinks by one.
     */
    private boolean mHasDefaultBookcase;
    /**
     * Bookcase waiting for the user's answer to the removal prompt; set once the prompt is shown
     * and cleared after any answer to prompt 1001.
     */
    protected MyBooksItemList mBookcaseToPrompt;

    public BookcasesObjectView(Context context, Rect rectOfFrame) {
        super(context, rectOfFrame);
    }

    @Override
    public void didClickButtonAtIndex(int index, int actionId) {
        // 1001 is the number given to the removal prompt in promptToRemoveBookcase; answers to
        // other prompts are ignored here.
        if (actionId == 1001) {
            // Index 1 is taken as confirmation; removal goes through removeCellForIdentifier, so
            // both storage and cell are dropped before the scheduled action and script run with a
            // null result.
            if (index == 1) {
                removeCellForIdentifier(mBookcaseToPrompt.getIdentifier());
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
                // The title is read here, before mBookcaseToPrompt is cleared below.
                showMessage(String.format(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_020, "‘%s’ 책장이 삭제되었습니다."),
                        mBookcaseToPrompt.getTitle()));
            } else {
                // Any other button cancels what performAction scheduled, so nothing runs for a
                // removal that was not confirmed.
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            mBookcaseToPrompt = null;
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The default bookcase occupies the first slot and is not displayed.
        if (mHasDefaultBookcase) ++index;
        // For example, view index 0 reads storage index 1 when the flag is set, and storage index
        // 0 otherwise.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
        return getDisplayUnitForBookcase(bookcase);
    }

    protected DisplayUnit getDisplayUnitForBookcase(MyBooksItemList bookcase) {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // The cache key carries a BOOKCASES: prefix, while the unit's own identifier is the bare
        // bookcase identifier, which later lookups through getIdentifier rely on.
        String identifier = String.format("BOOKCASES:%s", bookcase.getIdentifier());
        DisplayUnit du = getCachedDisplayUnitForIdentifier(identifier);
        // A cached unit is returned as it is, with the title it was built with.
        if (du != null) return du;
        attributes.put("id", identifier);
        attributes.put("bookcase", bookcase.getIdentifier());
        attributes.put("value", bookcase.getIdentifier());
        attributes.put("title", bookcase.getTitle());
        du = new DisplayUnit(bookcase.getIdentifier(), "showcase", "bookcases", attributes);
        cacheDisplayUnit(du);
        return du;
    }

    @Override
    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        // The identifier is a bookcase identifier, not the prefixed cache key; an unknown one
        // yields null.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase != null) {
            return getDisplayUnitForBookcase(bookcase);
        } else {
            return null;
        }
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                // Same one-slot shift as getDisplayUnitAtIndex; units are added in index order, so
                // view indexes 0 to 2 with the flag set yield storage bookcases 1, 2 and 3.
                if (mHasDefaultBookcase) ++index;
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
                DisplayUnit displayUnit = getDisplayUnitForBookcase(bookcase);
                displayUnits.add(displayUnit);
            }
        });
        return displayUnits;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Adds nothing; the superclass map, or null, is passed through.
        HashMap<String, String> environment = super.getEnvironment();
        if (environment != null) return environment;
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        // The unit's identifier is the bare bookcase identifier set in getDisplayUnitForBookcase.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
        // A missing superclass map is replaced so that ITEM_COUNT can still be added.
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        // Template values are strings, so the item count is converted. A row scrolled in fast holds
        // the showcase's placeholder unit, no bookcase, until its bookcase is loaded.
        if (bookcase != null)
            environment.put("ITEM_COUNT", String.valueOf(bookcase.getNumberOfItems()));
        return environment;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        if (mHasDefaultBookcase) {
            // For example, five stored bookcases with the flag set give four cells.
            return mBookcaseStorage.getNumberOfBookcases() - 1;
        } else {
            return mBookcaseStorage.getNumberOfBookcases();
        }
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        // Adds nothing; the superclass variables, or null, are passed through.
        if (templateVariables != null) return templateVariables;
        return null;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
        // Mirrors getEnvironmentForDisplayUnit: a bookcase holding 12 items adds ITEM_COUNT "12",
        // and a null superclass map is replaced with an empty one.
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }
        if (bookcase != null)
            templateVariables.put("ITEM_COUNT", String.valueOf(bookcase.getNumberOfItems()));
        return templateVariables;
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams actionParams) {
        // remove expects a bookcase property holding a bookcase identifier; a missing or unknown
        // identifier does nothing.
        if (actionName.equals("remove")) {
            String bookcaseName = actionParams.valueForProperty("bookcase");
            if (bookcaseName != null) {
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(bookcaseName);
                if (bookcase != null) {
                    // Compared by reference with the storage's default bookcase, which is refused
                    // with an alert and never prompted for.
                    if (bookcase == mBookcaseStorage.getDefaultBookcase()) {
                        alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다."));
                    } else {
                        promptToRemoveBookcase(bookcase);
                        // The action and script are only scheduled here; they run or are cancelled
                        // in didClickButtonAtIndex once the prompt is answered.
                        scheduleActionWhenDoneWithParams(actionParams);
                        scheduleScriptWhenDoneWithParams(actionParams);
                    }
                }
            }
        } else if (actionName.equals("update")) {
            // update reads the named form; an invalid form or an unknown bookcase ends with no
            // change and no message.
            String formName = actionParams.valueForProperty("form");
            if (formName != null) {
                if (validateFormDataForIdentifier(formName)) {
                    HashMap<String, Object> formData = getFormDataForIdentifier(formName);
                    MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(
                            BKHashMap.getStringForKey(formData, "bookcase"));
                    if (bookcase != null) {
                        bookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
                        // The new title is synchronized before the confirmation message; the
                        // action and script are then scheduled and run at once with a null result.
                        bookcase.synchronize();
                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_021, "책장 정보가 갱신되었습니다."));
                        scheduleActionWhenDoneWithParams(actionParams);
                        performActionWhenDoneWithResult(null);
                        scheduleScriptWhenDoneWithParams(actionParams);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        } else {
            // Other action names go to the superclass.
            super.performAction(actionName, actionParams);
        }
    }

    protected void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String message = String.format(
                BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_018, "‘%s’ 책장을 삭제하시겠습니까?"),
                bookcase.getTitle());
        // Number 1001 routes the answer back to didClickButtonAtIndex; the no label is passed
        // before the yes label.
        promptMessageWithNumber(1001,
                BKResources.getLocalizedString(AppResourceIds.string.alert_delete_bookcase, "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);
        // Remembered for didClickButtonAtIndex, which removes this bookcase and reads its title.
        mBookcaseToPrompt = bookcase;
    }

    @Override
    public void removeCellForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase != null) {
            // Storage removal comes first, then the superclass drops the cell; an identifier with
            // no bookcase reaches only the superclass.
            mBookcaseStorage.removeBookcase(bookcase);
        }
        super.removeCellForIdentifier(identifier);
    }

    @Override
    public void removeSelectedCells() {
        // Walks from the last index down, so each removal can only affect storage slots already
        // handled; a null entry marks a cell that is not selected.
        for (int i = mSelectedArray.size() - 1; i >= 0; i--) {
            if (mSelectedArray.get(i) == null) continue;
            // getDisplayUnitAtIndex applies the default-bookcase shift, so i is treated as a view
            // index.
            DisplayUnit displayUnit = getDisplayUnitAtIndex(i);
            MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
            if (bookcase != null) {
                mBookcaseStorage.removeBookcase(bookcase);
            }
        }
        // The bookcases are gone from storage before the superclass removes the selected cells.
        super.removeSelectedCells();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper delegate) {
        super.setObject(object, delegate);
        // Read after the superclass has taken the object, with false as the fallback.
        mHasDefaultBookcase = boolValueForProperty("has-default-bookcase", false);
    }
}
