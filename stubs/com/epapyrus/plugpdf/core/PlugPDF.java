// Stand-in for the PlugPDF SDK's com.epapyrus.plugpdf.core.PlugPDF (the SDK and its licence server are not served).
// Its licence check always refuses: init throws InvalidLicense for every key, and the caller goes on as its code says.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {
	public static void init(Context context, String licenseKey) {
		throw new PlugPDFException.InvalidLicense("The licence key is not valid: " + licenseKey);
	}

	public static void setUpdateCheckEnabled(boolean enabled) {
	}
}
