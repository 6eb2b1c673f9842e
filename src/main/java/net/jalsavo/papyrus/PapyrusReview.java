/*
 * Holds a review's source, text and last update time as plain mutable fields with no checks.
 */
package net.jalsavo.papyrus;

import java.util.Date;

public class PapyrusReview {
	private String mSource;
	private String mText;
	private Date mUpdatedTime;

	public String getSource() {
		return mSource;
	}
	
	public void setSource(String source) {
		mSource = source;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String content) {
		mText = content;
	}
	
	public Date getUpdatedDate() {
		return mUpdatedTime;
	}
	
	public void setUpdatedDate(Date updatedTime) {
		mUpdatedTime = updatedTime;
	}
}
