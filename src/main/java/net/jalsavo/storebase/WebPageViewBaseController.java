/*
 * Routes web navigation actions to a web view shown on the current top-most store view. Each
 * handled action reads the target's identifier from the "object" parameter, resolves it to a view,
 * and acts only when that view is a StoreWebView. Action names it does not recognise fall through
 * to the parent controller's handler.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusWebView;

public class WebPageViewBaseController extends StoreViewBaseController
{

	///////////////////////////////////////////////////
	// 인스턴스 변수
	///////////////////////////////////////////////////

	protected ArrayList<PapyrusButton> mBackwardButtons;
	protected ArrayList<PapyrusButton> mForwardButtons;
	protected ArrayList<PapyrusButton> mReloadButtons;
	protected ArrayList<PapyrusButton> mStopButtons;
	

	//////////////////////////////////////////////////
	// 생성자
	//////////////////////////////////////////////////

	public WebPageViewBaseController(MainViewBaseController parentController)
	{
		super(parentController);
	}



	//////////////////////////////////////////////////
	// 초기화 & 해제
	//////////////////////////////////////////////////

	@Override
	protected void initAttributes()

	{
		super.initAttributes();
	}
	
	@Override
	public void release()
	{
		super.release();
	}



	//////////////////////////////////////////////////
	// 액션 처리
	//////////////////////////////////////////////////

    @Override
    protected void didFireAction(String actionName, PapyrusActionDispatcher dispatcher, PapyrusActionParams actionParams)
    {
    	// The top-most store view is fetched once and is the only place where identifiers are
    	// looked up, for every branch below.
    	StoreBaseView storeView = this.getTopmostStoreView();
    	
        // Action names are matched exactly and case-sensitively, so for example "Backward" matches
        // no branch and is passed to the superclass.
        if (actionName.equals("backward"))
        {
        	PapyrusObjectView objectView = null;
        	String objectId = actionParams.valueForProperty("object");
        	// A missing "object" parameter leaves objectView null, and instanceof is false for
        	// null, so the action does nothing; the same holds for an identifier that names a view
        	// of another type.
        	if ( objectId != null )
        		objectView = storeView.getObjectViewForIdentifier(objectId);
        	if ( objectView instanceof StoreWebView )
        	{
        		PapyrusWebView webView = (PapyrusWebView) objectView;
        		// Guarded by canGoBack, so with an empty back history the action is a no-op
        		// instead of a navigation call.
        		if ( webView.canGoBack() )
        			webView.goBack();	
        	}
        }
        else if (actionName.equals("forward"))
        {
        	PapyrusObjectView objectView = null;
        	String objectId = actionParams.valueForProperty("object");
        	if ( objectId != null )
        		objectView = storeView.getObjectViewForIdentifier(objectId);
        	if ( objectView instanceof StoreWebView )
        	{
        		PapyrusWebView webView = (PapyrusWebView) objectView;
        		// Same guard for the forward history: with nothing to go forward to, nothing
        		// happens.
        		if ( webView.canGoForward() )
        			webView.goForward();
	        }
        }
        else if (actionName.equals("reload"))
        {
        	PapyrusObjectView objectView = null;
        	String objectId = actionParams.valueForProperty("object");
        	if ( objectId != null )
        		objectView = storeView.getObjectViewForIdentifier(objectId);
        	// Reload, stop and home call StoreWebView directly with no state check; whether they
        	// have any effect is decided inside those methods.
        	if ( objectView instanceof StoreWebView )
        	{
        		((StoreWebView) objectView).reload();
        	}
        }
        else if (actionName.equals("stop"))
        {
        	PapyrusObjectView objectView = null;
        	String objectId = actionParams.valueForProperty("object");
        	if ( objectId != null )
        		objectView = storeView.getObjectViewForIdentifier(objectId);
        	if ( objectView instanceof StoreWebView )
        	{
        		((StoreWebView) objectView).stopLoading();
        	}
        }
        else if (actionName.equals("home"))
        {
        	PapyrusObjectView objectView = null;
        	String objectId = actionParams.valueForProperty("object");
        	if ( objectId != null )
        		objectView = storeView.getObjectViewForIdentifier(objectId);
        	if ( objectView instanceof StoreWebView )
        	{
        		((StoreWebView) objectView).goHome();
        	}
        }
        else
        	super.didFireAction(actionName, dispatcher, actionParams);
    }
}
