/*
 * Per-section record of an answer: points, question text, whether it was right, and a map from
 * control identifier to that control's saved state params. setStatesDict replaces the map's
 * contents, while getStatesDict returns a shallow copy. Edits to the returned map therefore leave
 * the mark unchanged, but nested maps are shared.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusInputMark extends PapyrusMark {

	private int mPoints;
	private String mQuestion;
	private boolean mRightAnswer;
	private HashMap<String, Object> mStatesDict = new HashMap<String, Object>();
	
	public PapyrusInputMark(String section) {
		super(section);
    }

    public int getPoints() {
		return mPoints;
    }
    
	public String getQuestion() {
		return mQuestion;
    }

	/**
	 * PapyrusInputControl.updateStatus calls this with its own identifier.
	 */
	public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
		return BKHashMap.getDictionaryForKey(mStatesDict, identifier);
    }
    

	public HashMap<String, Object> getStatesDict() {
		return new HashMap<String, Object>(mStatesDict);
    }
    
	public boolean isRightAnswer() {
		return mRightAnswer;
    }

	public void setPoints(int points) { mPoints = points; }
    
	public void setQuestion(String question) {
		mQuestion = question;
    }

	public void setRightAnswer(boolean rightAnswer) {
		mRightAnswer = rightAnswer;
    }
    
	/**
	 * Overwrites any params already stored for the same identifier.
	 */
	public void setStateParamsForIdentifier(HashMap<String, Object> stateParams, String identifier) {
        mStatesDict.put(identifier, stateParams);
    }

	public void setStatesDict(HashMap<String, Object> stateDict) {
		mStatesDict.clear();
		mStatesDict.putAll(stateDict);
    }

}
