/*
 * Manages the user's bookcases in response to view actions: "bookcase-add" and "bookcase-update"
 * read a validated form and finish at once, while "bookcase-remove" shows a confirmation prompt
 * numbered 2001 and finishes only when the user answers it. mBookcaseToPrompt carries the chosen
 * bookcase from promptToRemoveBookcase to didClickButtonAtIndex. Follow-up actions and scripts are
 * recorded with the schedule calls and run by the perform calls. For removal, the scheduling
 * happens when the action fires and the performing happens on the click.
 */
package net.jalsavo.storebase;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MyBooksViewBaseController extends StoreViewBaseController {

    /**
     * Bookcase awaiting the delete confirmation; set when the prompt is shown and cleared on any
     * answer to prompt 2001.
     */
    protected MyBooksItemList mBookcaseToPrompt;

    public MyBooksViewBaseController(MainViewBaseController parent) {
        super(parent);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "mybooksview_controller_tablet";
        }
        else {
            return "mybooksview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "mybooks";
    }

    /**
     * Whole seconds since the epoch, e.g. 1700000000123 ms gives "1700000000", so the value
     * changes only once per second.
     */
    public String getIdentifierForNewBookcase() {
        return Long.toString(new Date().getTime() / 1000);
    }

    /**
     * Returns null when the "bookcase" property is absent; otherwise whatever bookcase storage
     * returns for that identifier.
     */
    public MyBooksItemList getBookcaseForParams(PapyrusActionParams params) {
        String bookcaseId = params.valueForProperty("bookcase");
        if (bookcaseId != null) {
            return getBookcaseStorage().getBookcaseForIdentifier(bookcaseId);
        }
        return null;
    }

    /**
     * The title is substituted into the localized format, with a Korean fallback. The labels are
     * passed no first, then yes, and didClickButtonAtIndex treats index 1 as the confirmation.
     */
    public void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String messageFormat = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_018,
                "'%s' 책장을 삭제하시겠습니까?");
        String message = String.format(messageFormat, bookcase.getTitle());
        // 2001: 책장 삭제 확인 알림 번호
        promptMessageWithNumber(2001,
                BKResources.getLocalizedString(AppResourceIds.string.alert_delete_bookcase, "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(AppResourceIds.string.label_no, "아니오"),
                BKResources.getLocalizedString(AppResourceIds.string.label_yes, "예"),
                null);

        // Stored so the click handler knows which bookcase the answer applies to.
        mBookcaseToPrompt = bookcase;
    }

    /**
     * The base class records the params first, then mParamsWhenDone is rebuilt with "bookcase" set
     * to this bookcase's identifier. putAll runs after that put, so a "bookcase" key already in
     * mParamsWhenDone wins over the new one.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params, MyBooksItemList bookcase) {
        super.scheduleActionWhenDoneWithParams(params);

        HashMap<String, Object> modifiedParams = new HashMap<>();
        modifiedParams.put("bookcase", bookcase.getIdentifier());

        // With no recorded params, the map holds only the bookcase identifier.
        if (mParamsWhenDone != null) {
            modifiedParams.putAll(mParamsWhenDone);
        }

        mParamsWhenDone = modifiedParams;
    }

    /**
     * Each handled action name is matched in turn; any other name is passed to the base
     * controller.
     */
    @Override
    protected void didFireAction(String actionName, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (actionName.equals("bookcase-add")) {
            // Nothing happens unless the action names a form and that form's data validates.
            String formName = params.valueForProperty("form");
            if (formName != null) {
                StoreBaseView formStoreView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (formStoreView.validateFormDataForIdentifier(formName)) {
                    HashMap<String, Object> formData = formStoreView.getFormDataForIdentifier(formName);

                    // 중복 검사는 하지 않는다.
                    MyBooksItemList newBookcase = new MyBooksItemList(getIdentifierForNewBookcase(), getBooksStorage());
                    newBookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
                    newBookcase.synchronize();

                    getBookcaseStorage().addBookcase(newBookcase);

                    // This overload passes the new bookcase's identifier to the follow-up action,
                    // which runs immediately, before the script.
                    scheduleActionWhenDoneWithParams(params, newBookcase);
                    performActionWhenDoneWithResult(null);

                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (actionName.equals("bookcase-remove")) {
            // The target bookcase comes from the action's own "bookcase" property.
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                // 기본 책장을 삭제하려 하면 메시지를 표시하고 중단한다.
                if (bookcase == getBookcaseStorage().getDefaultBookcase()) {
                    alertMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_019,
                            "기본 책장은 삭제할 수 없습니다."));
                    return;
                }

                // No deletion happens here; the action and script scheduled below run only if the
                // user confirms in didClickButtonAtIndex.
                promptToRemoveBookcase(bookcase);

                scheduleActionWhenDoneWithParams(params, bookcase);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (actionName.equals("bookcase-update")) {
            String formName = params.valueForProperty("form");
            if (formName != null) {
                StoreBaseView formStoreView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (formStoreView.validateFormDataForIdentifier(formName)) {
                    HashMap<String, Object> formData = formStoreView.getFormDataForIdentifier(formName);

                    // Unlike removal, the bookcase identifier is read from the form data, not from
                    // the action params.
                    String bookcaseIdentifier = BKHashMap.getStringForKey(formData, "bookcase");
                    MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(bookcaseIdentifier);
                    // An unknown identifier ends the action silently, with no message and no
                    // follow-ups.
                    if (bookcase != null) {
                        bookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
                        bookcase.synchronize();

                        showMessage(BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_021,
                                "책장 정보가 갱신되었습니다."));

                        // The plain overload is used, so no "bookcase" key is added to the
                        // follow-up params.
                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);

                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else {
            super.didFireAction(actionName, dispatcher, params);
        }
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int buttonNumber) {
        // Only prompt 2001 is handled here; other prompt numbers go to the base controller.
        if (buttonNumber == 2001) {
            // Index 1 is the yes button. Any other answer leaves the scheduled action and script
            // unperformed.
            if (buttonIndex == 1) {
                // 책장을 삭제한다.
                getBookcaseStorage().removeBookcase(mBookcaseToPrompt);

                performActionWhenDoneWithResult(null);

                performScriptWhenDoneWithResult(null);

                String msgFmt = BKResources.getLocalizedString(AppResourceIds.string.msg_mybooks_020,
                        "'%s' 책장이 삭제되었습니다.");
                // The title is read from the reference still held after removal from storage.
                showMessage(String.format(msgFmt, mBookcaseToPrompt.getTitle()));
            }

            // Cleared for every answer, so a later prompt starts fresh.
            mBookcaseToPrompt = null;
        }
        else {
            super.didClickButtonAtIndex(buttonIndex, buttonNumber);
        }
    }
}
