/*
 * Launches other screens and system apps for a hosting Activity: the phone dialer, a mail chooser,
 * two in-app web view screens and a library map screen. Each method packs its arguments into an
 * Intent, mostly as string extras in a Bundle, and starts it from the stored activity. The map
 * path first requests location permission and starts the map only from the granted callback.
 */
package eco.app.libropia.v2.web.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gun0912.tedpermission.PermissionListener;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.web.LibropiaWebView;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

import java.util.List;

import kr.co.obrinex.common.map.LibMapActivity;
import permission.PermissionRequest;

public class AndroidExecuter {
	/**
	 * Used both as the Context for every Intent and as the launcher, so it must be non-null before
	 * any method is called.
	 */
	private Activity activity	= null;
	public AndroidExecuter(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Cleans display-style numbers before dialing. For "02)123-4567~9", everything from the first
	 * "~" is dropped, giving "02)123-4567", and then every ")" is removed, giving "02123-4567".
	 * "tel:" is prefixed unless it is already present. A null number does nothing, and DIAL only
	 * opens the dialer pre-filled without placing the call.
	 */
	public void phoneCall(String phoneNum) {
		if (phoneNum != null) {
			if (phoneNum.contains("~"))
				phoneNum = phoneNum.substring(0, phoneNum.indexOf("~"));
			if (phoneNum.contains(")"))
				phoneNum = phoneNum.replace(")", "");
			Intent intent = new Intent("android.intent.action.DIAL",Uri.parse(phoneNum.startsWith("tel:") ? phoneNum : "tel:" + phoneNum));
			activity.startActivity(intent);
		}
	}

	/**
	 * A null address does nothing; otherwise the system chooser lets the user pick a mail app with
	 * the recipient filled in.
	 */
	public void showEmailWindow(String address) {
		if (address != null) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("plain/text");
			it.putExtra(Intent.EXTRA_EMAIL, new String[] { address });

			activity.startActivity(Intent.createChooser(it, "Send Mail"));
		}
	}
	
	
	
	public void showLibHomepage(String pgurl, String title,int pageInt, String libCode) {
		Bundle bundle = new Bundle();
		bundle.putString("webViewUrl", LibropiaUtil.getConvertedString(pgurl));
		bundle.putString("title",LibropiaUtil.getConvertedString(title));
		bundle.putString("libName",libCode);
		// Only a pageInt of exactly 1 adds the flag; any other value leaves the extra absent.
		if(pageInt==1)
			bundle.putBoolean("ebookLendPage", true);

		Intent myIntent = new Intent(activity, LibropiaWebView.class);
		myIntent.putExtras(bundle);
		activity.startActivity(myIntent);
	}
	
	/**
	 * Permission is requested asynchronously, so this method returns before the map opens; a
	 * denial does nothing at all.
	 */
	public void showLibMap(final String positionInfo, final String useGPS,final String position, final String libCode) {
		PermissionRequest.create()
				.setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
				.setPermissionListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						try {
							Bundle bundle = new Bundle();
							bundle.putString("positionInfo", LibropiaUtil.getConvertedString(positionInfo));
							bundle.putString("useGPS", useGPS);
							bundle.putString("position", position);
							bundle.putString("libName",LibropiaUtil.getConvertedString(libCode));
							
							Intent myIntent = new Intent(activity, LibMapActivity.class);
							myIntent.putExtras(bundle);
							activity.startActivity(myIntent);
						} catch (Exception e) {
							LibropiaLog.show(e.getMessage());
						} catch (NoClassDefFoundError e) {
							LibropiaLog.show(e.getMessage());
						}
					}

					@Override
					public void onPermissionDenied(List<String> deniedPermissions) {
					}
				}).check();
	
	
	}
	
	/**
	 * Like showLibHomepage, but it targets a different web view Activity and sends no library code
	 * or page flag.
	 */
	public void showOtherHomepage(String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("webViewUrl", LibropiaUtil.getConvertedString(url));
		bundle.putString("title",LibropiaUtil.getConvertedString(title));

		Intent myIntent = new Intent(activity, HomePageWebView.class);
		myIntent.putExtras(bundle);
		activity.startActivity(myIntent);
	}
	
		
}
