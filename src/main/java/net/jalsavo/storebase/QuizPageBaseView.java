/*
 * Shows a quiz in a store page view: it resolves the SBML file for a display unit by subtype,
 * trying unit-specific names, then owner-based names, then a default, and merges the delegate's
 * entries into the environment those files load with. SBML answer and pairing events and swipes in
 * four directions all go to the quiz delegate, which must be set before they arrive. When told a
 * result it centers a right- or wrong-answer overlay, built on first use, and schedules its
 * removal.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class QuizPageBaseView
		extends StorePageBaseView
		implements QuizBaseView.Impl {

	/**
	 * Created lazily by the two getters and reused on later answers; they stay null until first
	 * shown, which release allows for.
	 */
	protected PapyrusSbmlView mRightAnswerView;
	protected PapyrusSbmlView mWrongAnswerView;
	// Latest pending removal per answer view; an older removal is skipped.
	private Runnable mRightAnswerRemoval;
	private Runnable mWrongAnswerRemoval;

	/* Constructors */
	public QuizPageBaseView(Context context) {
		super(context);
	}

	public QuizPageBaseView(Context context, Rect frame) {
		super(context, frame);
	}

	public QuizPageBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuizPageBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	// Views

	private PapyrusSbmlView getRightAnswerView() {
		if (mRightAnswerView==null) {
			String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "right_answer");
			// Sized to this view's bounds with autoresizing off; this view is set as delegate so
			// the overlay's answer events reach the handlers below.
			mRightAnswerView = new PapyrusSbmlView(getContext(), getBounds());
			mRightAnswerView.setAutoresizingMask(0);
			mRightAnswerView.setDelegate(this);
			mRightAnswerView.loadContentsOfFileNamed(sbmlName,
					getEnvironment(),
					BKHashMap.toVariables(getDisplayUnit().getDataDict()));
			// Fits the overlay to its loaded content; showInstantAnswer centers it from these
			// bounds.
			mRightAnswerView.sizeToFit();
		}
		return mRightAnswerView;
	}

	private PapyrusSbmlView getWrongAnswerView() {
		if (mWrongAnswerView==null) {
			String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "wrong_answer");
			mWrongAnswerView = new PapyrusSbmlView(getContext(), getBounds());
			mWrongAnswerView.setAutoresizingMask(0);
			mWrongAnswerView.setDelegate(this);
			mWrongAnswerView.loadContentsOfFileNamed(sbmlName,
					getEnvironment(),
					BKHashMap.toVariables(getDisplayUnit().getDataDict()));
			mWrongAnswerView.sizeToFit();
		}
		return mWrongAnswerView;
	}


	/* Gesture Recognizer */

	private void initSwipeRecognizer() {
		// SWIPE
		SwipeGestureRecognizer swipeGestureLeft = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeGestureRight = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeGestureUp = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeGestureDown = new SwipeGestureRecognizer();

		// The action is a method name given as a string and must match
		// didSwipeWithGestureRecognizer; every direction uses that one handler.
		swipeGestureLeft.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeGestureRight.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeGestureUp.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeGestureDown.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

		swipeGestureLeft.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
		swipeGestureRight.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
		swipeGestureUp.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.UP);
		swipeGestureDown.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.DOWN);

		this.addGestureRecognizer(swipeGestureLeft);
		this.addGestureRecognizer(swipeGestureRight);
		this.addGestureRecognizer(swipeGestureUp);
		this.addGestureRecognizer(swipeGestureDown);
	}


	/* Factory */

	public static QuizPageBaseView loadFromXml() {
		boolean isPad = BaseKit.isTablet();
		return (QuizPageBaseView) (isPad ? BaseKit.loadFromXml("quiz_pageview_tablet") :
				BaseKit.loadFromXml("quiz_pageview_phone"));
	}


	/* Gesture Recognizer */
	public void didSwipeWithGestureRecognizer(GestureRecognizer recognizer) {
		getDelegate().quizViewDidSwipeWithGestureRecognizer(this, recognizer);
	}

	@Override
	public HashMap<String, String> getEnvironment() {
		// Keys from the delegate's map replace matching superclass keys; when the delegate returns
		// null the base environment is returned unchanged.
		HashMap<String, String> env = super.getEnvironment();
		HashMap<String, String> env2 = getDelegate().getEnvironmentForQuizView(this);
		if (env2!=null) {
			env.putAll(env2);
		}
		return env;
	}

	@Override
	protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
		// With a SUBTYPE entry the quiz naming chain is used; otherwise the superclass chooses the
		// file.
		String subtype = BKHashMap.getStringForKey(unit.getDataDict(), "SUBTYPE", null);
		if (subtype!=null) {
			return getSbmlNameForDisplayUnitWithSubtype(unit, subtype);
		}
		return super.getSbmlNameForDisplayUnit(unit);
	}

	protected String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit unit, String subtype) {
		PapyrusResourceLoader resources = getResourceLoader();

		// An "alternate-name" entry stands in for the unit's owner in the quiz_ names below.
		String owner = BKHashMap.getStringForKey(unit.getDataDict(), "alternate-name");
		if (owner==null) {
			owner = unit.getOwner();
		}

		String template = BKHashMap.getStringForKey(unit.getDataDict(), "template");

		// The first name that resolves to a resource is used: identifier_template_subtype and
		// identifier_subtype when the unit has its own SBML, then quiz_owner_template_subtype and
		// quiz_owner_subtype; template forms need a "template" entry. With owner "math" and
		// subtype "wrong_answer", the last lookup is quiz_math_wrong_answer.sbml.
		if (unit.hasOwnSbml()) {
			if (template!=null) {
				String title = String.format("%s_%s_%s.sbml",
						unit.getIdentifier(),
						template,
						subtype);
				if (resources.getResourcePathWithName(title)!=null) {
					return title;
				}
			}

			String title = String.format("%s_%s.sbml",
					unit.getIdentifier(),
					subtype);
			if (resources.getResourcePathWithName(title)!=null) {
				return title;
			}
		}

		if (template!=null) {
			String title = String.format("quiz_%s_%s_%s.sbml",
					owner,
					template,
					subtype);
			if (resources.getResourcePathWithName(title)!=null) {
				return title;
			}
		}

		String title = String.format("quiz_%s_%s.sbml",
				owner,
				subtype);
		if (resources.getResourcePathWithName(title)!=null) {
			return title;
		}

		// Returned as the fallback without checking that such a resource exists.
		return String.format("quiz_default_%s.sbml", subtype);
	}

	/* Initialization */
	@Override
	protected void initAttributes() {
		super.initAttributes();

		initSwipeRecognizer();
	}


	/* Implementation: Updating Views */

	public void setDelegate(QuizBaseView.Delegate delegate) {
		super.setDelegate(delegate);
	}

	@Override
	public QuizBaseView.Delegate getDelegate() {
		// The setDelegate overload takes a QuizBaseView.Delegate, so delegates set through it
		// satisfy this cast.
		return (QuizBaseView.Delegate) mDelegate;
	}

	@Override
	public void release() {
		super.release();

		if (mRightAnswerView!=null) {
			mRightAnswerView.release();
		}

		if (mWrongAnswerView!=null) {
			mWrongAnswerView.release();
		}
	}

	/* Implementation: SbmlView delegate */

	@Override
	public void sbmlViewDidAnswerForObjects(PapyrusSbmlView view,
											ArrayList<PapyrusObject> objects,
											boolean correct) {
		getDelegate().quizViewDidAnswerForObjects(this, objects, correct);
	}

	@Override
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView view,
												ArrayList<PapyrusObject> objects) {
		// Failed pairing is reported as a wrong answer and successful pairing as a right one, so
		// the delegate gets both through quizViewDidAnswerForObjects.
		getDelegate().quizViewDidAnswerForObjects(this, objects, false);
	}

	@Override
	public void sbmlViewDidPairForObjects(PapyrusSbmlView view,
										  ArrayList<PapyrusObject> objects) {
		getDelegate().quizViewDidAnswerForObjects(this, objects, true);
	}

	@Override
	public void showInstantAnswer(boolean correct) {
		PapyrusSbmlView instantAnswerView = correct ? getRightAnswerView() : getWrongAnswerView();

		Rect mainBounds = getBounds();
		Rect answerBounds = instantAnswerView.getBounds();

		// Centers the overlay: with bounds 1024 by 768 and an overlay of 400 by 300, x = 312, y =
		// 234, size unchanged.
		float x = (mainBounds.width - answerBounds.width) / 2.0F;
		float y = (mainBounds.height - answerBounds.height) / 2.0F;
		float w = instantAnswerView.getBounds().width;
		float h = instantAnswerView.getBounds().height;

		instantAnswerView.setFrame(new Rect(x, y, w, h));

		this.addView(instantAnswerView);

		final PapyrusSbmlView answerView = instantAnswerView;
		final boolean rightAnswer = correct;
		// Remove the answer view again after one second
		Runnable removal = new Runnable() {
			@Override
			public void run() {
				// Runs only if this is still the newest removal for its kind: a wrong answer at 0
				// s and another at 0.4 s make the first removal a no-op, and the overlay goes at
				// 1.4 s.
				if (this != (rightAnswer ? mRightAnswerRemoval : mWrongAnswerRemoval)) {
					return;
				}
				answerView.deactivateObjects();
				answerView.removeFromSuperview();
			}
		};
		// Recorded before scheduling so the identity check in run sees this removal as current.
		if (correct) {
			mRightAnswerRemoval = removal;
		} else {
			mWrongAnswerRemoval = removal;
		}
		BaseKit.performBlockAfterDelay(1000L, removal);
	}

}
