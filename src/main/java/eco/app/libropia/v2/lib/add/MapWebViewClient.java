/*
 * Routes links from the map page to native screens: an "open:||" link opens another
 * LibCountryMapActivity on the given asset URL, and an "address:||" link opens
 * LibSearchListActivity in serviceMode 2 with the decoded address. All other URLs load normally.
 */
package eco.app.libropia.v2.lib.add;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MapWebViewClient extends WebViewClient {
	private Activity activity;

	public MapWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.contains("open:||")) {
			// Drops the first 7 characters, the length of "open:||", so this assumes the URL
			// starts with that marker.
			String libCode = url.substring(7);

			Intent intent = new Intent(this.activity, LibCountryMapActivity.class);
			intent.putExtra("url", libCode);
			this.activity.startActivity(intent);
			return true;
		}else if(url.contains("address:||")) {
			String address = url.substring(10);
			try {
				// Percent-decoded as UTF-8; if the exception is thrown, the raw text is kept.
				address = URLDecoder.decode(address, "utf-8");
			}catch(UnsupportedEncodingException e) {
			}
			Intent intent = new Intent(this.activity, LibSearchListActivity.class);
			intent.putExtra("serviceMode", 2);
			intent.putExtra("address", address);
			this.activity.startActivity(intent);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
