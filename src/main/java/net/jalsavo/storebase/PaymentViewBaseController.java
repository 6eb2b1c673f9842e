/*
 * Runs a payment flow inside a store view. A "payment" action builds a PaymentRequest from the
 * product identifier, the session key, the app ID and the chosen method. It then slides a
 * PaymentProcessBaseView up over the root view. When that view runs its completion block, the
 * delegate gets the result dictionary, and the process view and the popup are dismissed.
 * mProcessView is the shared state: presentProcessViewForMethod sets it, dismissProcessView clears
 * it, and the back handlers check it to decide whether to show the stop prompt tagged 2001 instead
 * of going back.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

//---------------------------------------------------------------------------
public class PaymentViewBaseController extends StoreViewBaseController {
	
	/**
	 * Gets the dictionary the process view hands to its completion block. It is called once per
	 * finished payment, before the process view and popup are dismissed.
	 */
	public interface Delegate {
		public abstract void paymentControllerDidFinishToProcessWithDataDict(
				PaymentViewBaseController paymentController, 
				HashMap<String, Object> dataDict);
	}
	
	//-----------------------------------------------------------------------
	// Private variables
	//-----------------------------------------------------------------------
	
	private Delegate mDelegate;
	/**
	 * Sent as "product_id" in each request built by getPaymentRequestForMethod, so it must be set
	 * before a payment action fires. If it is unset, null is put.
	 */
	private String mProductIdentifier;
	
	//-----------------------------------------------------------------------
	// Protected variables
	//-----------------------------------------------------------------------
	
	protected PaymentProcessBaseView mProcessView;

	//-----------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------
	
	public PaymentViewBaseController(MainViewBaseController mainController) {
		super(mainController);
	}
	
	/**
	 * Adds no cleanup of its own and only forwards to the superclass.
	 */
	@Override
	public void release() {
		
		super.release();
	}
	
	//-----------------------------------------------------------------------
	// Public methods
	//-----------------------------------------------------------------------
	
	public Delegate getDelegate() {
		return mDelegate;
	}
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public String getProductIdentifier() {
		return mProductIdentifier;
	}
	public void setProductIdentifier(String productIdentifier) {
		mProductIdentifier = productIdentifier;
	}

	/**
	 * Places the view one root-height below the top, so it starts out of sight, then animates it
	 * to y = 0. For a 320x480 root, the frame goes from (0, 480, 320, 480) to (0, 0, 320, 480).
	 * The block is passed to loadRequest and is what the process view runs when it finishes.
	 */
	public void presentProcessViewForMethod(String method, final RunBlock block) {
		final PaymentProcessBaseView processView = PaymentProcessBaseView.loadFromXml();
		processView.setFrame(new Rect(0, BKView.getBounds(getRootView()).height,
				BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
		// Makes this controller the process view's delegate.
		processView.setDelegate(this);
		processView.loadRequest(getPaymentRequestForMethod(method), block);
		getRootView().addView(processView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				processView.setFrame(new Rect(0, 0,
					BKView.getBounds(getRootView()).width, BKView.getBounds(getRootView()).height));
			}
		});
		// Stored after the animation starts, overwriting any earlier reference.
		mProcessView = processView;
	}
	
	/**
	 * Expects a process view to be showing. The view and the bounds are captured in finals so that
	 * the animation and its completion act on this view, even though mProcessView is cleared at
	 * once below.
	 */
	public void dismissProcessView() {
		final PaymentProcessBaseView processView = mProcessView;
		final float y = BKView.getBounds(getRootView()).height;
		final float w = BKView.getBounds(getRootView()).width;
		final float h = BKView.getBounds(getRootView()).height;
		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				processView.setFrame(new Rect(0, y, w, h));
			}
		}, new BKAnimator.AnimationHandler() {
			@Override
			public void onComplete() {
				processView.removeFromSuperview();
			}
		});
		// Cleared right away, so a back press during the slide-out no longer brings up the stop
		// prompt.
		mProcessView = null;
	}
	
	//-----------------------------------------------------------------------
	// Event handlers
	//-----------------------------------------------------------------------
	
	@Override
	protected void didClickButtonAtIndex(int buttonIndex, int tag) {
		// Tag 2001 is the stop prompt shown by page-back and handleBackPressed. Button index 1
		// tears down the process view and the popup, and any other index leaves them in place.
		// Returning here keeps this tag from reaching the superclass.
		if (tag == 2001) {
			if (buttonIndex == 1 && mProcessView != null) {
				dismissProcessView();
				dismissPopupViewController();
			}
			return;
		}
		super.didClickButtonAtIndex(buttonIndex, tag);
	}
	
	@Override
	protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		// A "payment" action with no "method" property does nothing, and it is still kept from the
		// superclass.
		if (action.equals("payment")) {
			final String method = params.valueForProperty("method");
			if (method != null) {
				presentProcessViewForMethod(method, new RunBlock() {					
					@Override
					public void run(Object obj) {
						// The completion block calls the delegate without a null check, so a
						// delegate must be set before a payment can finish.
						HashMap<String, Object> dataDict = (HashMap<String, Object>) obj;
						mDelegate.paymentControllerDidFinishToProcessWithDataDict(
								PaymentViewBaseController.this, dataDict);
						// The delegate is notified before the views are dismissed, so it runs
						// while the process view is still on screen.
						dismissProcessView();
						dismissPopupViewController();
					}
				});
			}
			return;
		} else if (action.equals("page-back")) {
			// Page-back goes to the superclass only when no process view is showing. Otherwise it
			// asks for confirmation first.
			if (mProcessView != null) {
				promptMessageWithNumber(2001,
						BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
						BKResources.getLocalizedString(AppResourceIds.string.msg_payment_001, "중단하시겠습니까?"),
						BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
						BKResources.getLocalizedString(AppResourceIds.string.label_stop, "중단하기"), null);
				return;
			}
		}
		super.didFireAction(action, dispatcher, params);
	}

	//-----------------------------------------------------------------------
	// Overriden methods
	//-----------------------------------------------------------------------
	
	@Override
	protected String getXmlName() {
		// Picks the layout by device class.
		if (BaseKit.isTablet()) {
			return "paymentview_controller_tablet";
		}
		return "paymentview_controller_phone";
	}
	
	@Override
	protected StoreCatalog getDefaultCatalog() {
		// Loads the "MainApp" catalog, and getDefaultSubcatalog selects its "payment" subcatalog.
		return getMainStore().getCatalogForIdentifier("MainApp");
	}
	
	@Override
	protected String getDefaultSubcatalog() {
		return "payment";
	}
	
	@Override
	public boolean handleBackPressed() {
		// Returns true when the stop prompt is shown, which consumes the press. It returns false
		// when no payment is in progress.
		if (mProcessView != null) {
			promptMessageWithNumber(2001,
					BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
					BKResources.getLocalizedString(AppResourceIds.string.msg_payment_001, "중단하시겠습니까?"),
					BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
					BKResources.getLocalizedString(AppResourceIds.string.label_stop, "중단하기"), null);
			return true;
		}
		return false;
	}

	//-----------------------------------------------------------------------
	// Helper methods
	//-----------------------------------------------------------------------
	
	protected PaymentRequest getPaymentRequestForMethod(String method) {		
		PaymentRequest request = new PaymentRequest();
		request.setValueForKey("product_id", mProductIdentifier);
		// The session key is added only when the user is logged in, so requests from guests have
		// none.
		if (getMainCloud().isLoggedIn())
			request.setSessionKey(getMainCloud().getSession().getSessionKey());
		request.setAppID(getAppID());
		request.setPaymentMethod(method);
		return request;
	}
	
}
//---------------------------------------------------------------------------
