/*
 * Runs a quiz over catalog display units. The "quiz" action presents a page, detail or popup view,
 * builds a question list from one or more catalog sources, and steps through it one page of
 * countPerPage questions at a time. Answers, scores and form data for each question live in three
 * lists that run parallel to the question list; each starts with a null per question and is filled
 * by the view delegate callbacks or by actions that mark skipped questions wrong. Each question,
 * answer and result screen is a new "quiz" DisplayUnit that merges the quiz unit's data, the
 * current content and the live counters, and saveQuizStatus writes those counters back into the
 * quiz unit. A start timestamp plus the limit-time option drives the expiry work in the date timer
 * and the remaining-time queries.
 */
package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayGroup;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Acts as both the handler for the quiz-* actions and the delegate of the quiz view. Apart from
 * the retry fields, the state fields below hold meaningful values only after
 * startQuizForDisplayUnitWithParams has run with a non-empty question list, because the navigation
 * and answer paths read the lists it creates.
 */
public class QuizViewBaseController extends StoreViewBaseController implements QuizBaseView.Delegate
{
    /**
     * UpDown lets the user answer by a vertical swipe in quizViewDidSwipeWithGestureRecognizer,
     * where up counts as right. Normal leaves answering to quizViewDidAnswerForObjects.
     */
    public enum QuizPlayType {
        Normal,
        UpDown
    }

    /**
     * One question source. A null categories list means the whole collection, maxCount is
     * Integer.MAX_VALUE when unlimited, and sortRule is null when the source is unsorted.
     */
    private class QuizSource {
        public ArrayList<String> categories;
        public int maxCount;
        public CatalogSortRule sortRule;
    }

    /**
     * Snapshot of the action parameters read by getQuizOptionsForParams. Each successful start
     * replaces it as a whole.
     */
    private class QuizOptions {
        public String alternateName;
        public boolean continuousMode;
        public boolean instantAnswer;
        public boolean allowsRetry;
        public int countPerPage;
        public boolean autoplay;
        /**
         * Compared directly with Date millisecond differences in handleDateTimer and
         * storeViewGetExpireTimeForTimeSource. A value of zero or less disables expiry.
         */
        public double limitTime;
        public QuizPlayType playType;
        /**
         * The catalog categories attached to a question when it is scored right or wrong. The
         * reset methods strip both of them again.
         */
        public String rightCategory;
        public String wrongCategory;
        public String formIdentifier;
        /**
         * This field and the three after it are used only once the time limit expires, by
         * performActionWhenExpired and performScriptWhenExpired.
         */
        public String actionWhenExpired;
        public HashMap<String,Object> paramsWhenExpired;
        public String scriptWhenExpired;
        public String formWhenExpired;
    }

    /**
     * Its data seeds every question, answer and result screen, and it receives the status counters
     * on each save. getEnvironmentForQuizView also tests it for null to tell whether a quiz has
     * started.
     */
    protected DisplayUnit mQuizDisplayUnit;
    protected String mQuizTarget;
    protected QuizOptions mQuizOptions;
    /**
     * Form data captured when the quiz action fired. getTotalFormData layers the per-question
     * forms over it.
     */
    protected HashMap<String,Object> mFirstFormData;
    /**
     * Index i of this list and of the three lists below refers to the same question. Every slot
     * starts null and means nothing has been recorded yet.
     */
    protected ArrayList<DisplayUnit> mQuestionList;
    protected ArrayList<HashMap<String,Object>> mFormDataList;
    /**
     * null means unanswered, TRUE means right and FALSE means wrong.
     */
    protected ArrayList<Boolean> mAnswerList;
    /**
     * null means unscored and -1 means wrong. Any other value is the points for a right answer,
     * taken from the question's "point" value or 1 if it has none.
     */
    protected ArrayList<Number> mScoreList;
    /**
     * Set when a quiz starts and cleared after a finish or an expiry. While it is null,
     * handleDateTimer skips the expiry check, so expiry fires at most once per start.
     */
    protected Date mQuizDate;

    /**
     * Holds the question units of the current page. Its capacity is countPerPage.
     */
    protected DisplayGroup mCurrentGroup;
    /**
     * Index of the first question on the current page. It is a boxed value that gets unboxed in
     * arithmetic, so loadQuestionAtIndex must have set it before any navigation or answer path
     * runs.
     */
    protected Integer mCurrentIndex;
    /**
     * True while the result screen is shown. While it is true, swipe answers are ignored.
     */
    protected boolean mShowsResult;
    /**
     * Set by showAnswer and cleared by loadQuestionAtIndex. While it is true, next, finish and
     * submit may proceed even when the page has unscored questions.
     */
    protected boolean mAnswerRevealed;

    /**
     * Parameters of the last "quiz" action. They are reused by quiz-retry and by the delayed
     * start.
     */
    protected PapyrusActionParams mParamsToRetry;
    protected HashMap<String,Object> mFormDataToRetry;

    public QuizViewBaseController(MainViewBaseController controller)
    {
        super(controller);
    }

    // ArrayList<String>
    protected ArrayList<String> categoriesForValue(String value)
    {
        // Splits on commas, trims each piece and drops the empty ones. For example, " a, ,b "
        // gives [a, b].
        ArrayList<String> categories = new ArrayList<String>();
        String[] temp = value.split(",");
        for (String category: temp) {
            String trimmed = category.trim();
            if (trimmed.length() > 0) {
                categories.add(trimmed);
            }
        }
        // Returns null rather than an empty list, so an empty or all-blank value means no category
        // filter and getDisplayUnitsForParams reads the whole collection.
        return categories.size() > 0 ? categories : null;
    }

    /**
     * Dispatches the quiz-* actions by exact name and passes any other action to the superclass.
     */
    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        // Kept for later use, because the up/down transitions find their host view through this
        // dispatcher.
        mActionDispatcher = dispatcher;

        if (action.equals("quiz")) {
            HashMap<String,Object> firstFormData = null;
            String formIdentifier = params.valueForProperty("form");
            // When a form is named, a failed validation aborts the whole action before anything is
            // presented or stored.
            if (formIdentifier != null) {
                StoreBaseView view = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());
                if (!view.validateFormDataForIdentifier(formIdentifier))
                {
                    return;
                }
                firstFormData = view.getFormDataForIdentifier(formIdentifier);
            }
            final StoreCatalog catalog = getCatalogForParams(params);
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            // Defaults to "detail". presentQuizViewForDisplayUnit handles only "page", "detail"
            // and "popup"; any other value presents nothing.
            final String quizTarget = params.valueForProperty("target", "detail");

            String requestingMessage = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
            // The UI stays frozen while extendDisplayUnit runs. Its callback presents the view,
            // then freezes the UI again with the loading message until the delayed start has
            // finished.
            freezeWithMessage(requestingMessage);
            getCatalogView().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object object) {
                    presentQuizViewForDisplayUnit(displayUnit, catalog, quizTarget);

                    String loadingMessage = BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중...");
                    freezeWithMessage(loadingMessage);
                    // The start runs 10 ms later in a separate block, after the view has been
                    // presented. unfreeze comes only after startQuizForDisplayUnitWithParams has
                    // returned.
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            // Reads the retry fields rather than the locals. Those fields are
                            // assigned right after extendDisplayUnit returns, and the delayed
                            // block runs later still, so it sees this action's parameters and form
                            // data.
                            startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                            unfreeze();
                        }
                    });
                }
            });
            // Stored for quiz-retry and for the delayed start above. They are stored even though
            // the quiz itself starts asynchronously.
            mParamsToRetry = params;
            mFormDataToRetry = firstFormData;
            mQuizTarget = quizTarget;
        }
        else if (action.equals("quiz-next")) {
            // With "force" set, the check that every question is answered is skipped.
            boolean ignoreQuestionState = params.boolValueForProperty("force", false);
            // Blocks moving on while any question on the current page has no score, unless the
            // answer has already been revealed.
            if (!ignoreQuestionState && !canGotoNextQuestion() && !mAnswerRevealed) {
                // A custom "alert-message" parameter overrides the built-in fallback text.
                String alertMessage = params.valueForProperty("alert-message", null);
                if (alertMessage == null) {
                    alertMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(alertMessage);
                return;
            }
            else {
                // Only the first question of the page is tested. If it has no answer, every
                // question on the page is marked wrong. For example, with 10 questions, 3 per page
                // and the current index at 9, the count is min(1, 3) = 1, so only index 9 is
                // marked.
                if (!hasAnswerAtIndex(mCurrentIndex)) {
                    int count = Math.min(mQuestionList.size() - this.mCurrentIndex, mQuizOptions.countPerPage);
                    for (int index = mCurrentIndex; index < mCurrentIndex + count; index++)
                    {
                        recordAnswerAtIndex(index, false);
                        recordScoreAtIndex(index, false);
                    }
                }
                // Saved before moving on, so the stored counters include the marks just made.
                // gotoNextQuestion does nothing on the last page.
                saveQuizStatus();
                gotoNextQuestion();
            }
        }
        else if (action.equals("quiz-prev")) {
            // Going back has no answer check and does not change anything already recorded.
            gotoPrevQuestion();
        }
        else if (action.equals("quiz-question")) {
            // Redraws the question screen, for example after the answer was shown. It does not
            // clear mAnswerRevealed; only loadQuestionAtIndex does that.
            showQuestion();
        }
        else if (action.equals("quiz-answer")) {
            // Revealing the answer to an unanswered page first marks every question on that page
            // wrong, in the same way as quiz-next.
            if (!hasAnswerAtIndex(mCurrentIndex)) {
                int count = Math.min(mQuestionList.size() - this.mCurrentIndex, mQuizOptions.countPerPage);
                for (int index = mCurrentIndex; index < mCurrentIndex + count; index++)
                {
                    recordAnswerAtIndex(index, false);
                    recordScoreAtIndex(index, false);
                }
            }
            saveQuizStatus();
            showAnswer();
        }
        else if (action.equals("quiz-finish")) {
            boolean ignoreQuestionState = params.boolValueForProperty("force", false);
            if (!ignoreQuestionState && !canGotoNextQuestion() && !mAnswerRevealed) {
                String alertMessage = params.valueForProperty("alert-message", null);
                if (alertMessage == null) {
                    alertMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(alertMessage);
                return;
            }
            else {
                // Outside continuous mode, finishing marks as wrong every question from the first
                // unhandled one to the end, overwriting whatever was recorded there. For example,
                // with 10 questions, 2 per page and the current page at 4 answered, marking starts
                // at 6 and covers 6 to 9. On an answered last page getNextQuestion returns the
                // no-index marker, so nothing is marked.
                if (!mQuizOptions.continuousMode) {
                    int index = hasAnswerAtIndex(mCurrentIndex) ? getNextQuestion() : mCurrentIndex;
                    if (index != Integer.MAX_VALUE - 1) {
                        for (int i = index; i < mQuestionList.size(); i++) {
                            recordAnswerAtIndex(i, false);
                            recordScoreAtIndex(i, false);
                        }
                    }
                }
                // The result screen uses the unit resolved from this action's parameters when
                // there is one, and falls back to the quiz unit otherwise.
                DisplayUnit finishedDisplayUnit = null;
                StoreCatalog finishedCatalog = getCatalogForParams(params);
                DisplayUnit finishedUnit = getDisplayUnitForParams(params, finishedCatalog);
                if (finishedUnit != null) {
                    finishedDisplayUnit = finishedUnit;
                } else {
                    finishedDisplayUnit = mQuizDisplayUnit;
                }
                saveQuizStatus();
                showResultWithDisplayUnit(finishedDisplayUnit);
                // Clearing the start time stops the expiry check for this quiz.
                mQuizDate = null;
            }
        }
        else if (action.equals("quiz-submit")) {
            boolean ignoreQuestionState = params.boolValueForProperty("force", false);
            if (!ignoreQuestionState && !canGotoNextQuestion() && !mAnswerRevealed) {
                String alertMessage = params.valueForProperty("alert-message", null);
                if (alertMessage == null) {
                    alertMessage = BKResources.getLocalizedString(AppResourceIds.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(alertMessage);
                return;
            }
            else {
                // Posts the merged form data only when a "url" is given. The done-action and
                // done-script are scheduled only in that case too.
                Uri url = params.URLForProperty("url");
                if (url != null) {
                    submitFormDataToURLWithParams(getTotalFormData(), url, params);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("quiz-retry")) {
            // Restarts with the parameters and form data stored by the last "quiz" action, in the
            // view that is already presented. That action must have run first, because
            // mParamsToRetry is read here without a check.
            StoreCatalog catalog = getCatalogForParams(mParamsToRetry);
            final DisplayUnit displayUnit = getDisplayUnitForParams(mParamsToRetry, catalog);
            String loadingMessage = BKResources.getLocalizedString(AppResourceIds.string.info_loading, "불러오는 중...");
            freezeWithMessage(loadingMessage);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                    unfreeze();
                }
            });
        }
        else if (action.equals("quiz-close")) {
            // A "detail" target dismisses the detail view. Any other target, popup included,
            // dismisses the page view.
            if (mQuizTarget.equals("detail")) {
                dismissDetailView();
            } else {
                dismissPageView();
            }
        }
        else {
            // Unknown actions go to the superclass together with the stored dispatcher.
            super.didFireAction(action, mActionDispatcher, params);
        }
    }

    // boolean
    protected boolean canGotoNextQuestion()
    {
        // Returns true only when every question on the current page has a score. For example, with
        // 5 questions, 2 per page and the current index at 4, the count is 1, so only index 4 is
        // checked.
        int count = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
        for (int index = mCurrentIndex; index < mCurrentIndex + count; index++) {
            if (mScoreList.get(index) == null) {
                return false;
            }
        }
        return true;
    }

    // DisplayUnit
    protected DisplayUnit getAnswerForDisplayGroup(DisplayGroup group)
    {
        // Works on a copy, so the quiz unit's own map stays untouched. The layers go on in this
        // order: quiz unit data, alternate-name, group data, status counters and SUBTYPE. A later
        // layer wins on a key clash, so the live counters override any stale copies saved in the
        // unit.
        HashMap<String,Object> dataDict = new HashMap<String,Object>(this.mQuizDisplayUnit.getDataDict());
        String alternateName = mQuizOptions.alternateName;
        if (alternateName != null) {
            dataDict.put("alternate-name", alternateName);
        }
        dataDict.putAll(group.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "answer");
        // The new unit shares the quiz unit's identifier and owner, with the type "quiz".
        return new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
    }

    // Class
    @Override
    public Class getClassForDetailView()
    {
        // Used both when a detail view is presented and by the up/down transition, which loads a
        // fresh view of this class.
        return QuizDetailBaseView.class;
    }

    // Class
    @Override
    public Class getClassForPageView()
    {
        // Used both when a page view is presented and by the up/down page transition.
        return QuizPageBaseView.class;
    }

    /**
     * Returns null when there is no "collection" parameter, which makes
     * startQuizForDisplayUnitWithParams do nothing. Otherwise it joins the units of each source in
     * order, so a unit matched by two sources appears twice.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsForParams(PapyrusActionParams params)
    {
        ArrayList<DisplayUnit> displayUnits = null;
        String source = params.valueForProperty("collection", null);
        if (source != null) {
            displayUnits = new ArrayList<DisplayUnit>();
            for (QuizSource quizSource: getQuizSourcesForParams(params)) {
                if (quizSource.categories != null) {
                    // Queries the controller's own mCatalog, not the catalog resolved from the
                    // action parameters.
                    int count = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategories(source, quizSource.categories);
                    // Requests only the first min(maxCount, available) units. For example, with 30
                    // matching units and a maxCount of 10, the range built from 0 and 10 yields 10
                    // units; an unlimited source yields all 30.
                    count = Math.min(quizSource.maxCount, count);
                    if (quizSource.sortRule != null) {
                        displayUnits.addAll(
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(
                                        new Range(0, count), source, quizSource.categories, quizSource.sortRule));
                    }
                    else {
                        displayUnits.addAll(
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategories(
                                        new Range(0, count), source, quizSource.categories));
                    }
                }
                else {
                    int count = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(source);
                    count = Math.min(quizSource.maxCount, count);
                    if (quizSource.sortRule != null) {
                        displayUnits.addAll(
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(
                                        new Range(0, count), source, quizSource.sortRule));
                    }
                    else {
                        displayUnits.addAll(
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfName(
                                        new Range(0, count), source));
                    }
                }
            }
        }
        return displayUnits;
    }

    /**
     * Returns the live status counters once a quiz unit is set, and null before the first start.
     */
    @Override
    public HashMap<String,String> getEnvironmentForQuizView(StoreBaseView quizView)
    {
        return mQuizDisplayUnit != null
                ? getQuizStatus()
                : null;
    }

    // int
    protected int getIndexOfQuestionForObjects(ArrayList<PapyrusObject> answerObjects)
    {
        // Matches the "question" property of the first answer object against the questions on the
        // current page only. The list must not be empty. The method returns Integer.MAX_VALUE - 1,
        // the no-index marker used across this class, when there is no match.
        String questionIdentifier = answerObjects.get(0).valueForProperty("question");
        for (int i = 0; i < mQuizOptions.countPerPage; i++) {
            if (mCurrentIndex + i < mQuestionList.size()) {
                DisplayUnit displayUnit = mQuestionList.get(mCurrentIndex + i);
                if (displayUnit.getIdentifier().equals(questionIdentifier)) {
                    return mCurrentIndex + i;
                }
            }
        }
        return Integer.MAX_VALUE - 1;
    }

    // int
    protected int getLastQuestionForDisplayUnit(DisplayUnit displayUnit)
    {
        // Reads the value that saveQuizStatus stores, which is the 1-based start of the current
        // page. It defaults to 0 when the value is missing.
        Number value = BKHashMap.getNumberForKey(displayUnit.getDataDict(), "LAST_QUESTION");
        return value != null ? value.intValue() : 0;
    }

    // int
    protected int getNextQuestion()
    {
        // Returns the start of the next page, or the no-index marker on the last page. For
        // example, with 7 questions and 3 per page, index 3 gives 6, but index 6 gives the marker
        // because 9 is not less than 7.
        int countPerPage = mQuizOptions.countPerPage;
        boolean hasNextQuestions = mCurrentIndex + countPerPage < mQuestionList.size();
        return hasNextQuestions ? (mCurrentIndex + countPerPage) : (Integer.MAX_VALUE - 1);
    }

    // int
    protected int getPrevQuestion()
    {
        // Steps back one page whenever the current index is above 0. For example, index 6 with 3
        // per page gives 3, and index 0 gives the no-index marker.
        int countPerPage = mQuizOptions.countPerPage;
        boolean hasPrevQuestions = mCurrentIndex > 0;
        return hasPrevQuestions ? (mCurrentIndex - countPerPage) : (Integer.MAX_VALUE - 1);
    }

    // DisplayUnit
    protected DisplayUnit getQuestionForDisplayGroup(DisplayGroup group)
    {
        // Uses the same layering as the answer screen, but with SUBTYPE "question".
        HashMap<String,Object> dataDict = new HashMap<String,Object>(this.mQuizDisplayUnit.getDataDict());
        String alternateName = mQuizOptions.alternateName;
        if (alternateName != null) {
            dataDict.put("alternate-name", alternateName);
        }
        dataDict.putAll(group.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "question");
        return new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
    }

    // QuizOptions
    protected QuizOptions getQuizOptionsForParams(PapyrusActionParams params)
    {
        // Absent options fall back to false, to 1 question per page, or to null for the strings.
        QuizOptions options = new QuizOptions();
        options.alternateName = params.valueForProperty("alternate-name");
        options.continuousMode = params.boolValueForProperty("continuous-mode", false);
        options.instantAnswer = params.boolValueForProperty("instant-answer", false);
        options.allowsRetry = params.boolValueForProperty("allows-retry", false);
        options.countPerPage = params.intValueForProperty("count-per-page", 1);
        options.autoplay = params.boolValueForProperty("autoplay", false);
        options.limitTime = params.timeIntervalForProperty("limit-time");
        options.playType = getQuizPlayTypeForParams(params);
        options.rightCategory = params.valueForProperty("right-category");
        options.wrongCategory = params.valueForProperty("wrong-category");
        options.formIdentifier = params.valueForProperty("form");
        options.actionWhenExpired = params.valueForProperty("action-when-expired");
        options.paramsWhenExpired = params.paramsForProperty("params-when-expired");
        options.scriptWhenExpired = params.valueForProperty("script-when-expired");
        options.formWhenExpired = params.valueForProperty("form-when-expired");
        return options;
    }

    // QuizPlayType
    protected QuizPlayType getQuizPlayTypeForParams(PapyrusActionParams params)
    {
        // Only the exact value "updown" selects UpDown; anything else, a missing value included,
        // selects Normal.
        String type = params.valueForProperty("play-type");
        return (type != null && type.equals("updown")) ? QuizPlayType.UpDown : QuizPlayType.Normal;
    }

    // ArrayList<QuizSource>
    protected ArrayList<QuizSource> getQuizSourcesForParams(PapyrusActionParams params)
    {
        // Reads source-1, source-2 and so on, stopping at the first missing one, so a gap hides
        // every later source. Each value must split on ";" into exactly four fields: categories,
        // max count, sort key and sort order. A value with a different field count is skipped, and
        // the scan goes on. For example, "a,b;5;title;ascending" gives the categories [a, b], at
        // most 5 units, sorted by title in ascending order.
        ArrayList<QuizSource> sources = new ArrayList<QuizSource>();
        for (int i = 1; true; i++) {
            String property = "source-" + i;
            String value = params.valueForProperty(property);
            if (value == null) {
                break;
            }
            ArrayList<String> tokens = BKString.getComponentsSeparatedByString(value, ";");
            if (tokens.size() == 4) {
                QuizSource source = new QuizSource();
                source.categories = categoriesForValue(tokens.get(0).trim());
                source.maxCount = maxCountForValue(tokens.get(1).trim());
                source.sortRule = getSortRuleForValues(new ArrayList<String>(tokens.subList(2, 4)));
                sources.add(source);
            }
        }
        // When no valid numbered source exists, one source is built from the plain categories,
        // max-count and sort parameters.
        if (sources.size() == 0) {
            QuizSource source = new QuizSource();
            source.categories = categoriesForValue(params.valueForProperty("categories", ""));
            source.maxCount = maxCountForValue(params.valueForProperty("max-count", "0"));
            source.sortRule = getSortRuleForParams(params);
            sources.add(source);
        }
        return sources;
    }

    // HashMap<String,String>
    protected HashMap<String,String> getQuizStatus()
    {
        // Returns every counter as a string. QUESTION_NUMBER and LAST_QUESTION both hold the
        // 1-based start of the current page, and INCOMPLETE_COUNT is the question count minus the
        // right answers. For example, with 10 questions, index 4 and the scores [2, -1, 1, null,
        // ...], the total is 3, right is 2, wrong is 1 and incomplete is 8.
        HashMap<String,String> dataDict = new HashMap<String,String>();
        int totalScore = getTotalScore();
        int rightAnswerCount = getRightAnswerCount();
        int wrongAnswerCount = getWrongAnswerCount();
        dataDict.put("QUESTION_COUNT", String.valueOf(mQuestionList.size()));
        dataDict.put("QUESTION_NUMBER", String.valueOf(mCurrentIndex + 1));
        dataDict.put("LAST_QUESTION", String.valueOf(mCurrentIndex + 1));
        dataDict.put("TOTAL_SCORE", String.valueOf(totalScore));
        dataDict.put("RIGHT_ANSWER_COUNT", String.valueOf(rightAnswerCount));
        dataDict.put("WRONG_ANSWER_COUNT", String.valueOf(wrongAnswerCount));
        dataDict.put("INCOMPLETE_COUNT", String.valueOf(mQuestionList.size() - rightAnswerCount));
        return dataDict;
    }

    // DisplayUnit
    protected DisplayUnit getResultForDisplayUnit(DisplayUnit displayUnit)
    {
        // Layers the given unit's data over the quiz unit's data, then the counters, then SUBTYPE
        // "result". It also carries over the given unit's environment.
        HashMap<String,Object> dataDict = new HashMap<String,Object>(this.mQuizDisplayUnit.getDataDict());
        String alternateName = mQuizOptions.alternateName;
        if (alternateName != null) {
            dataDict.put("alternate-name", alternateName);
        }
        dataDict.putAll(displayUnit.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "result");
        DisplayUnit resultUnit = new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
        resultUnit.setEnvironment(displayUnit.getEnvironment());
        return resultUnit;
    }

    // int
    protected int getRightAnswerCount()
    {
        // Counts every recorded score other than -1, so a question whose "point" is 0 still counts
        // as right.
        int count = 0;
        for (Number score: mScoreList) {
            if (score != null && score.intValue() != -1) {
                count++;
            }
        }
        return count;
    }

    // CatalogSortRule
    protected CatalogSortRule getSortRuleForParams(PapyrusActionParams params)
    {
        // Setting "random" forces RANDOM whatever sortorder says. A rule is built only when there
        // is a sort key or the order is RANDOM. For example, an empty key with "ascending" gives
        // null, so the source stays unsorted.
        String sortKey = params.valueForProperty("sortkey", "");
        StoreCatalog.ShowcaseSortOrder sortOrder = sortOrderForValue(params.valueForProperty("sortorder", ""));
        boolean random = params.boolValueForProperty("random", false);
        if (random) {
            sortOrder = StoreCatalog.ShowcaseSortOrder.RANDOM;
        }
        if (sortKey.length() > 0 || sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            CatalogSortRule sortRule = new CatalogSortRule();
            sortRule.sortKey = sortKey;
            sortRule.sortOrder = sortOrder;
            return sortRule;
        }
        return null;
    }

    // CatalogSortRule
    protected CatalogSortRule getSortRuleForValues(ArrayList<String> values)
    {
        // Uses the same rule as getSortRuleForParams, but on the third and fourth fields of a
        // source value. There is no separate random flag here, so randomness comes only from the
        // order value "random".
        String sortKey = (values.get(0)).trim();
        StoreCatalog.ShowcaseSortOrder sortOrder = sortOrderForValue((values.get(1)).trim());
        if (sortKey.length() > 0 || sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            CatalogSortRule sortRule = new CatalogSortRule();
            sortRule.sortKey = sortKey;
            sortRule.sortOrder = sortOrder;
            return sortRule;
        }
        return null;
    }

    // HashMap<String,Object>
    protected HashMap<String,Object> getTotalFormData()
    {
        // Later question forms overwrite earlier keys, and all of them overwrite the first form.
        // Null slots are skipped.
        HashMap<String,Object> dataDict = new HashMap<String,Object>(mFirstFormData);
        for (HashMap<String,Object> formData: mFormDataList) {
            if (formData != null) {
                dataDict.putAll(formData);
            }
        }
        return dataDict;
    }

    // int
    protected int getTotalScore()
    {
        // Wrong answers add 0 here, not -1. For example, the scores [2, -1, 1] give a total of 3.
        int count = 0;
        for (Number score: mScoreList) {
            if (score != null && score.intValue() != -1) {
                count += score.intValue();
            }
        }
        return count;
    }

    // int
    protected int getWrongAnswerCount()
    {
        // Counts only the scores recorded as -1.
        int count = 0;
        for (Number score: mScoreList) {
            if (score != null && score.intValue() == -1) {
                count++;
            }
        }
        return count;
    }

    // String
    @Override
    protected String getXmlName()
    {
        // Picks the layout name by whether the device is a tablet.
        return BaseKit.isTablet() ? "quizview_controller_tablet" : "quizview_controller_phone";
    }

    // void
    protected void gotoNextQuestion()
    {
        // Does nothing on the last page, so the screen stays as it is.
        int nextQuestion = getNextQuestion();
        if (nextQuestion != Integer.MAX_VALUE - 1) {
            loadQuestionAtIndex(nextQuestion);
            showQuestion();
        }
    }

    // void
    protected void gotoPrevQuestion()
    {
        int prevQuestion = getPrevQuestion();
        if (prevQuestion != Integer.MAX_VALUE - 1) {
            loadQuestionAtIndex(prevQuestion);
            showQuestion();
        }
    }

    // void
    @Override
    protected void handleDateTimer()
    {
        // Runs the superclass timer work first. Expiry fires once the elapsed milliseconds exceed
        // the limit; for example, with a limit of 60000 it fires 61000 ms after the start.
        // Clearing the start time keeps it from firing again.
        super.handleDateTimer();

        if (mQuizDate != null && mQuizOptions.limitTime > 0
                && (new Date().getTime() - mQuizDate.getTime()) > mQuizOptions.limitTime) {
            performActionWhenExpired();
            performScriptWhenExpired();
            mQuizDate = null;
        }
    }

    // boolean
    protected boolean hasAnswerAtIndex(int index)
    {
        // A null slot means no answer has been recorded at this index.
        return mAnswerList.get(index) != null;
    }

    // boolean
    protected boolean hasFormDataAtIndex(int index)
    {
        return mFormDataList.get(index) != null;
    }

    // boolean
    protected boolean hasMoreQuestions()
    {
        // Uses the same test as getNextQuestion: true while another page starts before the end of
        // the list.
        return mCurrentIndex + mQuizOptions.countPerPage < mQuestionList.size();
    }

    // boolean
    protected boolean hasScoreAtIndex(int index)
    {
        return mScoreList.get(index) != null;
    }

    // boolean
    protected boolean isQuestionAnswered()
    {
        // Returns false as soon as any question on the page has no answer. For example, with 2 per
        // page and the answers [TRUE, FALSE], the result is false with allowsRetry and true
        // without it.
        int count = Math.min(this.mQuizOptions.countPerPage, mQuestionList.size() - mCurrentIndex);
        int rightCount = 0;
        for (int i = 0; i < count; i++) {
            Boolean answer = mAnswerList.get(mCurrentIndex + i);
            if (answer == null) {
                return false;
            }
            rightCount += (answer == true ? 1 : 0);
        }
        // With allowsRetry a page counts as answered only when every question on it is answered
        // right; without it, any recorded answer on every question is enough.
        return mQuizOptions.allowsRetry ? rightCount >= count : true;
    }

    // void
    protected void loadQuestionAtIndex(int index)
    {
        // Fills the group with up to countPerPage questions starting at index. For example, with 7
        // questions, index 6 and 3 per page, it holds 1 unit. It then moves the current index and
        // hides the revealed answer.
        ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
        int count = Math.min(mQuestionList.size() - index, mQuizOptions.countPerPage);
        for (int i = 0; i < count; i++) {
            units.add(mQuestionList.get(index + i));
        }
        mCurrentGroup.setDisplayUnits(units);
        mCurrentIndex = index;
        mAnswerRevealed = false;
    }

    // int
    protected int maxCountForValue(String value)
    {
        // An empty value is read as 0, and 0 means unlimited. It becomes Integer.MAX_VALUE so that
        // Math.min in getDisplayUnitsForParams keeps the full count.
        String stringValue = value.length() > 0 ? value : "0";
        int count = BKString.getIntegerValue(stringValue);
        return (count == 0) ? Integer.MAX_VALUE : count;
    }

    // void
    protected void performActionWhenExpired()
    {
        // Builds the parameters from paramsWhenExpired through safeDictionary. The action is fired
        // 10 ms later with a null dispatcher and can close a popup, while the post-action and
        // post-script run at once, before it.
        if (mQuizOptions.actionWhenExpired != null) {
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(BKHashMap.safeDictionary(mQuizOptions.paramsWhenExpired));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(mQuizOptions.actionWhenExpired, null, actionParams);
                    boolean closePopup = actionParams.boolValueForProperty("close-popup", false);
                    if (closePopup) {
                        dismissPopupView();
                    }
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    // void
    protected void performScriptWhenExpired()
    {
        // When a form is named, the script runs only if that form validates on the view that is
        // topmost now. The script is queued on mOperationQueue, together with the form data
        // captured at this moment.
        if (mQuizOptions.scriptWhenExpired != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            boolean validated = true;
            if (mQuizOptions.formWhenExpired != null) {
                validated = topmostView.validateFormDataForIdentifier(mQuizOptions.formWhenExpired);
            }
            if (validated) {
                HashMap<String,Object> formData = null;
                if (mQuizOptions.formWhenExpired != null) {
                    formData = topmostView.getFormDataForIdentifier(mQuizOptions.formWhenExpired);
                }
                final HashMap<String,Object> finalFormData = formData;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(mQuizOptions.scriptWhenExpired, finalFormData);
                    }
                };
                mOperationQueue.addOperation(operation);
            }
        }
    }

    // void
    protected void presentQuizViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, String quizTarget)
    {
        // Presents a view only when one of the requested kind is not already showing. A page is
        // presented if the topmost view is not a page, a detail view if the detail stack is empty,
        // and a popup if the topmost view is not a popup. Otherwise the existing view is reused
        // and showQuestion swaps in the content.
        if (quizTarget.equals("page")) {
            StoreBaseView view = getTopmostStoreView();
            if (!(view instanceof StorePageBaseView)) {
                presentPageViewForDisplayUnit(displayUnit, catalog);
            }
        }
        else if (quizTarget.equals("detail")) {
            StoreContainerView view = getTopmostContainerView();
            if (view.getDetailStack().size() == 0) {
                presentDetailViewForDisplayUnit(displayUnit, catalog, null);
            }
        }
        else if (quizTarget.equals("popup")) {
            StoreBaseView view = getTopmostStoreView();
            if (!(view instanceof StorePopupBaseView)) {
                presentPopupViewForDisplayUnit(displayUnit, catalog);
            }
        }
    }

    // void
    // QuizBaseView.Delegate
    @Override
    public void quizViewDidAnswerForObjects(StoreBaseView quizView, ArrayList<PapyrusObject> answerObjects, boolean right)
    {
        // When the question is not on the current page, nothing is recorded, but the autoplay
        // check and the save still run.
        int index = getIndexOfQuestionForObjects(answerObjects);
        if (index != Integer.MAX_VALUE - 1) {
            String formIdentifier = mQuizOptions.formIdentifier;
            if (formIdentifier != null) {
                HashMap<String,Object> formData = quizView.getFormDataForIdentifier(formIdentifier);
                // Form data is recorded on the first answer. With allowsRetry it is replaced on
                // every answer, so a null form leaves the slot cleared.
                if (!hasFormDataAtIndex(index) || mQuizOptions.allowsRetry) {
                    if (hasFormDataAtIndex(index)) {
                        resetFormDataAtIndex(index);
                    }
                    if (formData != null) {
                        recordFormDataAtIndex(index, formData);
                    }
                }
            }
            // The answer follows the same first-time-or-retry rule as the form data.
            if (!hasAnswerAtIndex(index) || mQuizOptions.allowsRetry) {
                if (hasAnswerAtIndex(index)) {
                    resetAnswerAtIndex(index);
                }
                recordAnswerAtIndex(index, right);
            }
            // The score follows the opposite rule. With instantAnswer only the first answer
            // scores. Without it, every answer replaces the score and its category; for example,
            // wrong and then right ends with the question's points.
            if (!hasScoreAtIndex(index) || !mQuizOptions.instantAnswer) {
                if (hasScoreAtIndex(index)) {
                    resetScoreAtIndex(index);
                }
                recordScoreAtIndex(index, right);
            }
            if (mQuizOptions.instantAnswer) {
                // With instantAnswer the view must also implement QuizBaseView.Impl, because of
                // this cast.
                QuizBaseView.Impl quizView2 = (QuizBaseView.Impl)quizView;
                quizView2.showInstantAnswer(right);
            }
        }
        // Once the page counts as answered, autoplay either shows the result on the last page or
        // moves to the next page after 200 ms. Both branches save the status before the delayed
        // step runs.
        if (mQuizOptions.autoplay) {
            if (isQuestionAnswered()) {
                if (!hasMoreQuestions()) {
                    BaseKit.performBlockAfterDelay(200, new Runnable() {
                        @Override
                        public void run() {
                            showResultWithDisplayUnit(mQuizDisplayUnit);
                        }
                    });
                    saveQuizStatus();
                    return;
                }
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        gotoNextQuestion();
                    }
                });
            }
        }
        saveQuizStatus();
    }

    // void
    // QuizBaseView.Delegate
    @Override
    public void quizViewDidSwipeWithGestureRecognizer(StoreBaseView quizView, GestureRecognizer gesture)
    {
        // Answers only in UpDown mode while no result is shown. An up swipe counts as right and
        // any other direction as wrong.
        final SwipeGestureRecognizer swipeGesture = (SwipeGestureRecognizer) gesture;
        if (mQuizOptions.playType == QuizPlayType.UpDown && !mShowsResult) {
            final boolean right = (swipeGesture.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.UP);
            // Always records at the first question of the page and overwrites earlier values,
            // whatever allowsRetry and instantAnswer say. The status is saved here only in the
            // last-page branch.
            int index = mCurrentIndex;
            String formIdentifier = mQuizOptions.formIdentifier;
            if (formIdentifier != null) {
                HashMap<String, Object> formData = quizView.getFormDataForIdentifier(formIdentifier);
                if (formData != null) {
                    recordFormDataAtIndex(index, formData);
                }
            }
            recordAnswerAtIndex(index, right);
            recordScoreAtIndex(index, right);
            if (mQuizOptions.autoplay) {
                if (isQuestionAnswered()) {
                    if (!hasMoreQuestions()) {
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            @Override
                            public void run() {
                                showResultWithDisplayUnit(mQuizDisplayUnit);
                            }
                        });
                        saveQuizStatus();
                        return;
                    }
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            // The detail version is used for the up/down transition with the
                            // detail target, and the page version otherwise.
                            if (mQuizTarget.equals("detail")) {
                                updownDetailViewForNextQuestion(right);
                            } else {
                                updownPageViewForNextQuestion(right);
                            }
                        }
                    });
                }
            }
        }
    }

    // void
    protected void recordAnswerAtIndex(int index, boolean right)
    {
        // Overwrites the slot without touching the score or the categories.
        mAnswerList.set(index, right);
    }

    // void
    protected void recordFormDataAtIndex(int index, HashMap<String,Object> formData)
    {
        mFormDataList.set(index, formData);
    }

    // void
    protected void recordScoreAtIndex(int index, boolean right)
    {
        // A right answer scores the question's "point" value, or 1 when it has none. A wrong
        // answer scores -1.
        DisplayUnit displayUnit = mQuestionList.get(index);
        String category = right ? mQuizOptions.rightCategory : mQuizOptions.wrongCategory;
        Number score = right ? BKHashMap.getNumberForKey(displayUnit.getDataDict(), "point") : -1;
        if (score == null && right) {
            score = 1;
        }
        // Adds the right or wrong category to the question, but does not remove the other one.
        // Callers that allow changes call resetScoreAtIndex first.
        if (category != null) {
            mCatalog.addCategoriesInCollectionsForDisplayUnit(BKArrayList.getArrayWithObjects(new String[]{category}), displayUnit);
        }
        mScoreList.set(index, score);
    }

    /**
     * Adds nothing to the superclass release.
     */
    @Override
    public void release()
    {
        super.release();
    }

    // void
    protected void resetAnswerAtIndex(int index)
    {
        mAnswerList.set(index, null);
    }

    // void
    protected void resetCategoriesForQuestions()
    {
        // Strips both result categories from every question. It runs only on a fresh start, that
        // is when lastQuestion is 0.
        ArrayList<String> categories = new ArrayList<String>();
        String rightCategory = mQuizOptions.rightCategory;
        if (rightCategory != null) {
            categories.add(rightCategory);
        }
        String wrongCategory = mQuizOptions.wrongCategory;
        if (wrongCategory != null) {
            categories.add(wrongCategory);
        }
        if (categories.size() > 0) {
            Iterator<DisplayUnit> iterate = mQuestionList.iterator();
            while (iterate.hasNext()) {
                DisplayUnit displayUnit = iterate.next();
                mCatalog.removeCategoriesInCollectionsForDisplayUnit(
                        categories, displayUnit);
            }
        }
    }

    // void
    protected void resetFormDataAtIndex(int index)
    {
        mFormDataList.set(index, null);
    }

    // void
    protected void resetScoreAtIndex(int index)
    {
        // Removes both result categories from this question before clearing its score, so that a
        // later recordScoreAtIndex leaves only one category attached.
        DisplayUnit displayUnit = mQuestionList.get(index);
        ArrayList<String> categories = new ArrayList<String>();
        String rightCategory = mQuizOptions.rightCategory;
        if (rightCategory != null) {
            categories.add(rightCategory);
        }
        String wrongCategory = mQuizOptions.wrongCategory;
        if (wrongCategory != null) {
            categories.add(wrongCategory);
        }
        if (categories.size() > 0) {
            mCatalog.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
        mScoreList.set(index, null);
    }

    // void
    protected void saveQuizStatus()
    {
        // The cast through a wildcard lets the map of strings pass as a map of objects under
        // erasure. The saved LAST_QUESTION is read again on the next start in continuous mode.
        HashMap<String,String> isbnStatus = getQuizStatus();
        mQuizDisplayUnit.appendDataDict((HashMap<String,Object>)(HashMap<String,?>)isbnStatus);
        saveDisplayUnit(mQuizDisplayUnit);
    }

    // void
    protected void showAnswer()
    {
        // Swaps the unit of the topmost content view between didDisappear and didAppear so that
        // the view's lifecycle hooks run around the change.
        DisplayUnit displayUnit = getAnswerForDisplayGroup(mCurrentGroup);
        StoreBaseView contentView = getTopmostContentView();
        contentView.didDisappear();
        contentView.setDisplayUnit(displayUnit, mCatalog);
        contentView.didAppear();
        mAnswerRevealed = true;
    }

    // void
    protected void showQuestion()
    {
        // Uses the same swap as showAnswer. Showing a question also ends the result state, so
        // swipes work again.
        DisplayUnit displayUnit = getQuestionForDisplayGroup(mCurrentGroup);
        StoreBaseView contentView = getTopmostContentView();
        contentView.didDisappear();
        contentView.setDisplayUnit(displayUnit, mCatalog);
        contentView.didAppear();
        mShowsResult = false;
    }

    // void
    protected void showResultWithDisplayUnit(DisplayUnit displayUnit)
    {
        // Uses the same swap again. Setting the result flag stops any further swipe answers.
        DisplayUnit resultUnit = getResultForDisplayUnit(displayUnit);
        StoreBaseView contentView = getTopmostContentView();
        contentView.didDisappear();
        contentView.setDisplayUnit(resultUnit, mCatalog);
        contentView.didAppear();
        mShowsResult = true;
    }

    // StoreCatalog.ShowcaseSortOrder
    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value)
    {
        // Matches only the exact lower-case words. Anything else, the empty string included, gives
        // NOORDER.
        if (value.equals("ascending")) {
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        }
        else if (value.equals("descending")) {
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        }
        else if (value.equals("random")) {
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    // void
    protected void startQuizForDisplayUnitWithParams(
            DisplayUnit displayUnit,
            HashMap<String,Object> firstFormData,
            PapyrusActionParams params)
    {
        // When the list is null or empty, nothing changes and any earlier quiz state stays in
        // place.
        ArrayList<DisplayUnit> questionList = getDisplayUnitsForParams(params);
        QuizOptions options = getQuizOptionsForParams(params);
        if (questionList != null && questionList.size() > 0) {
            int lastQuestion = 0;
            // In continuous mode the saved page start is read. A value past the end is reset to 0;
            // for example, 12 saved with 10 questions gives 0.
            if (options.continuousMode) {
                lastQuestion = getLastQuestionForDisplayUnit(displayUnit);
            }
            if (lastQuestion >= questionList.size()) {
                lastQuestion = 0;
            }
            mQuizDisplayUnit = displayUnit;
            mQuizOptions = options;
            mFirstFormData = firstFormData;
            mQuestionList = new ArrayList<DisplayUnit>(questionList);
            // Each list is filled with one null per question. Capacity alone creates no slots, so
            // without this every later set(index, ...) would throw IndexOutOfBoundsException.
            mFormDataList = new ArrayList<HashMap<String,Object>>(mQuestionList.size());
            for (int index = 0; index < mQuestionList.size(); index++) {
                mFormDataList.add(null);
            }
            mAnswerList = new ArrayList<Boolean>(mQuestionList.size());
            for (int index = 0; index < mQuestionList.size(); index++) {
                mAnswerList.add(null);
            }
            mScoreList = new ArrayList<Number>(mQuestionList.size());
            for (int index = 0; index < mQuestionList.size(); index++) {
                mScoreList.add(null);
            }
            mCurrentGroup = new DisplayGroup(options.countPerPage);
            // Starts the time limit clock.
            mQuizDate = new Date();
            // lastQuestion decides only whether the result categories are cleared. Loading always
            // begins at index 0.
            if (lastQuestion == 0) {
                resetCategoriesForQuestions();
            }
            loadQuestionAtIndex(0);
            showQuestion();
        }
    }

    // double
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource)
    {
        // Reports the limit as the duration, or 0 before any quiz options exist.
        return (mQuizOptions != null) ? mQuizOptions.limitTime : 0.0;
    }

    // double
    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource)
    {
        // Only the "quiz" time source gets a value. It is the limit minus the elapsed
        // milliseconds, or 0 once that runs out; for example, a limit of 30000 after 12000 ms
        // gives 18000. With no start time, the full limit is returned.
        if (timeSource.equals("quiz")) {
            double quizInterval = 0.0;
            if (mQuizDate != null) {
                quizInterval = (new Date().getTime() - mQuizDate.getTime());
            }
            if (mQuizOptions != null && mQuizOptions.limitTime > quizInterval) {
                return mQuizOptions.limitTime - quizInterval;
            }
        }
        return 0.0;
    }

    // void
    protected void updownDetailViewForNextQuestion(final boolean up)
    {
        // Slides a fresh detail view in for the next question. The view is built off-screen, joins
        // the container and the detail stack, the question advances, and a second 300 ms animation
        // moves the view into place.
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView nextDetailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreDetailBaseView currentDetailView = (StoreDetailBaseView) BKArrayList.getLastObject(containerView.getDetailStack());
        final StoreBaseView hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float offset = containerView.getDetailContainer().getBounds().height;
                float width = containerView.getDetailContainer().getBounds().width;
                float height = containerView.getDetailContainer().getBounds().height;
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // When the first animation completes, the old view is removed, along with the
                // first entry of the detail stack.
                currentDetailView.removeFromSuperview();
                containerView.getDetailStack().remove(0);
            }
        });
            currentDetailView.didDisappear();

            // Starts one container height below the screen for an up swipe and above it otherwise.
            // For example, with a height of 800 the view starts at y = 800 or y = -800.
            nextDetailView.setFrame(new Rect(
                    0,
                    (up ? 1.0f : -1.0f) * containerView.getDetailContainer().getBounds().height,
                    containerView.getDetailContainer().getBounds().width,
                    containerView.getDetailContainer().getBounds().height));
            // With this controller as the delegate, the new view's answer and swipe callbacks come
            // back here. It shows the quiz unit until gotoNextQuestion swaps in the question.
            nextDetailView.setDelegate(this);
            nextDetailView.setHostView(hostView);
            nextDetailView.setLayout(mCatalogView.getLayout());
            nextDetailView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
            nextDetailView.didAppear();
            containerView.getDetailContainer().addView(nextDetailView);
            containerView.getDetailStack().add(nextDetailView);

        // Runs after the new view has joined the detail stack and the container.
        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                // Moves the new view to the container origin at full container size.
                nextDetailView.setFrame(new Rect(0, 0, containerView.getDetailContainer().getBounds().width,
                        containerView.getDetailContainer().getBounds().height));
            }
        });
    }

    // void
    protected void updownPageViewForNextQuestion(final boolean up)
    {
        // Does the same as the detail transition, but uses the root view's bounds and
        // mContainerStack instead of the detail container.
        final StorePageBaseView nextPageView = (StorePageBaseView) BaseKit.loadFromXmlForClass(getClassForPageView());
        final StorePageBaseView currentPageView = (StorePageBaseView) getTopmostContentView();
        final StoreBaseView hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float offset = BKView.getBounds(getRootView()).height;
                float width = BKView.getBounds(getRootView()).width;
                float height = BKView.getBounds(getRootView()).height;
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                currentPageView.removeFromSuperview();
                // When the first animation completes, the old page is removed, along with the
                // first entry of mContainerStack.
                mContainerStack.remove(0);
            }
        });
        currentPageView.didDisappear();

        // Starts one root-view height below the screen for an up swipe and above it otherwise.
        nextPageView.setFrame(new Rect(0,
                (up ? 1.0f : -1.0f) * BKView.getBounds(getRootView()).height,
                BKView.getBounds(getRootView()).width,
                BKView.getBounds(getRootView()).height));
        nextPageView.setDelegate(this);
        nextPageView.setHostView(hostView);
        nextPageView.setLayout(mCatalogView.getLayout());
        nextPageView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
        nextPageView.didAppear();
        getRootView().addView(nextPageView);
        mContainerStack.add(nextPageView);

        // Runs after the new page has joined the root view and mContainerStack.
        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                // Moves the new page to the origin of the root view at full size.
                nextPageView.setFrame(new Rect(0, 0, BKView.getBounds(getRootView()).width,
                        BKView.getBounds(getRootView()).height));
            }
        });
    }
}
