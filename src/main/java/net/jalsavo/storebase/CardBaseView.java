package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 카드 오브젝트 뷰의 기본 동작을 구현한다.
 *
 * <p><b>지원하는 기능들:</b></p>
 * <ul>
 *     <li>오너(owner) 오브젝트에 대한 액션 전달</li>
 *     <li>환경변수 전달</li>
 *     <li>템플릿 변수 전달</li>
 * </ul>
 */
public class CardBaseView extends StoreBaseView
{
    private CardObjectView mOwner;

    public CardBaseView(Context context, Rect bounds)
	{
		super(context, bounds);
	}

	public CardBaseView(Context context)
	{
		super(context);
	}

    public CardBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CardBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public CardObjectView getOwner()
    {
        return mOwner;
    }

    @Override
    protected void didFireAction(String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");

        // Only actions targeted at the owner are handled here. Everything else goes through the
        // normal dispatch.
        if(target != null && target.equals("owner"))
        {
            String ownerName = params.valueForProperty("owner");
            // A named owner other than "self" is resolved by the superclass. A missing owner or
            // "self" means this card's own owner.
            if(ownerName != null && ownerName.equals("self") == false)
            {
                super.didFireAction(name, dispatcher, params);
            }
            else
            {
                // setOwner must have been called first, since mOwner is only set there.
                mOwner.performAction(name, params);
            }
        }
        else
        {
            super.didFireAction(name, dispatcher, params);
        }
    }

    /**
     * 상위 클래스의 환경변수에 오너의 환경변수와 현재 디스플레이 유닛에 대한 오너의 환경변수를 더해 반환한다.
     *
     * @return 환경변수 목록
     */
    @Override
    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> env = super.getEnvironment();

        // The owner's values overwrite same-named keys from the superclass, and unit-specific
        // values are applied last so they win.
        env.putAll(mOwner.getEnvironment());

        if(getDisplayUnit() != null)
        {
            env.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
        }

        return env;
    }

    /**
     * 상위 클래스의 템플릿 변수에 오너의 템플릿 변수와 현재 디스플레이 유닛에 대한 오너의 템플릿 변수를 더해 반환한다.
     *
     * @return 템플릿 변수 목록
     */
    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> vars = super.getTemplateVariables();

        vars.putAll(mOwner.getTemplateVariables());

        if(getDisplayUnit() != null)
        {
            vars.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
        }

        return vars;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView view)
    {
        super.sbmlViewDidFinishLoading(view);
        // Showcase views are sorted only once loading has finished.
        sortShowcaseViews();
    }

    public void setOwner(CardObjectView owner)
    {
        super.setOwner(owner);
        // The typed reference is kept so getOwner can return a CardObjectView.
        mOwner = owner;
    }
}
