/*
 * Holds one points entry from the store: an identifier, a title and the raw server dictionary it
 * reads its other values from. The type falls back to "normal" when the dictionary has no "type"
 * value. updateWithPoints replaces the title and dictionary in place but keeps the identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StorePoints {
	private String mIdentifier;
	private String mTitle;
	private HashMap<String,Object> mDataDict;

	public StorePoints(String identifier, String title, HashMap<String,Object> dataDict) {
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}

	public HashMap<String,Object> getDataDict() 							{ return mDataDict; }
	public String getIdentifier() 									{ return mIdentifier; }
	public ArrayList<String> getProducts() 							{ return BKHashMap.getArrayForKey(mDataDict, "products"); }
	public String getTitle() 										{ return mTitle; }
	public String getType() {
		String type = BKHashMap.getStringForKey(mDataDict, "type");
		if (type != null)
			return type;
		return "normal";
	}

	public boolean promptsPurchase() {
		// 포인트 아이템의 prompts-purchase 속성이 no 가 아닌 경우에 구매 확인 창을 표시한다.
		String prompts = BKHashMap.getStringForKey(mDataDict, "prompts-purchase");
		// Only the exact string "no" turns the prompt off; a missing key or any other value, such
		// as "No", keeps it on.
		return (prompts == null || !prompts.equals("no"));
	}

	public void updateWithPoints(StorePoints items) {
		mTitle = items.getTitle();
		mDataDict = items.getDataDict();
	}
}
