/*
 * GET request to logs/purchases for purchase history, sending the filter and optional paging as
 * query parameters.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.Range;

public class JalsavoPaymentPurchaseHistoryRequest extends JalsavoPaymentDataRequest {
	
	private String mFilter;
	private Range mRange;

	public JalsavoPaymentPurchaseHistoryRequest(String filter, Range range) {
		mFilter = filter;
		mRange = range;
		
		// The filter is always set; a null filter is sent as the text "null", because
		// getQueryString uses String.valueOf.
		setValueForKey("filter", filter);
		// Only a range with a positive length adds location and length.
		if ( range.length > 0 ) {
			setValueForKey("location", range.location);
			setValueForKey("length", range.length);
		}
	}
	
	public String getFilter() {
		return mFilter;
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}

	@Override
	public String getPathForURL() {
		return "logs/purchases";
	}
	
	public Range getRange() {
		return mRange;
	}
	
}
