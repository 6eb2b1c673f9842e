/*
 * Wraps a finished fetch's URLResponse and body bytes as a script-facing object. The constructor
 * copies ok, status, statusText, url and headers onto it as properties once, so they reflect the
 * response as it was at construction. The body readers required by the export interface come from
 * BKFetchBody.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import org.liquidplayer.javascript.JSValue;

public class BKFetchResponse extends BKFetchBody implements BKFetchResponseExport {

	protected URLResponse mResponse;

	public BKFetchResponse(BKScriptContext context, URLResponse response, ArrayList<Byte> data) {
		super(context, BKFetchResponseExport.class, data);
		mResponse = response;
		property("ok", new JSValue(context, isOK()));
		property("status", new JSValue(context, getStatusCode()));
		property("statusText", new JSValue(context, getStatusText()));
		property("url", new JSValue(context, getURL().toString()));
		property("headers", new JSValue(context, getHeaders()));
	}

	protected int getStatusCode() {
		return mResponse.getStatusCode();
	}

	protected boolean isOK() {
		int statusCode = getStatusCode();
		// ok covers 200 through 299, so 204 gives true and 304 gives false.
		return (statusCode >= 200 && statusCode < 300);
	}

	protected String getStatusText() {
		return "";
	}

	protected Uri getURL() {
		return mResponse.getURL();
	}

	protected HashMap<String, String> getHeaders() {
		return mResponse.getAllHeaderFields();
	}

	@Override
	public Object error() {
		// A response object never carries an error; failures arrive as a BKFetchError instead.
		return null;
	}

}
