// Stand-in for the XSync SDK's zip exception (not here): the JDK's ZipException under the SDK's name.
package com.talsara.xsync.core;

public class ZipException extends java.util.zip.ZipException {
	public ZipException(String message) {
		super(message);
	}
}
