// Stand-in for the PlugPDF SDK's com.epapyrus.plugpdf.core.PlugPDFException (the SDK is not served).
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends RuntimeException {
	public PlugPDFException(String message) {
		super(message);
	}

	public static class InvalidLicense extends PlugPDFException {
		public InvalidLicense(String message) {
			super(message);
		}
	}
}
