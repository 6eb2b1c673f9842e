/*
 * Pairs a caller-chosen tag name with the fixed prefix UnityAds, shared by every instance.
 */
package com.unity3d.ads.log;

public class LogTag {

	private static final String LOG_PREFIX = "UnityAds";

	private String tagName;

	public LogTag(String tagName) {
		this.tagName = tagName;
	}

	public String getPrefix() {
		return LOG_PREFIX;
	}

	public String getTagName() {
		return tagName;
	}
}
