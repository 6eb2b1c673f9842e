/*
 * Holds one log entry's tag, text and call-site stack frame; describe() formats them as
 * Class.method() (line:N) :: message.
 */
package com.unity3d.ads.log;

class LogMessage {

	private LogTag tag;
	private String message;
	private StackTraceElement callSite;

	public LogMessage(LogTag tag, String message, StackTraceElement callSite) {
		this.tag = tag;
		this.message = message;
		this.callSite = callSite;
	}

	public LogTag getTag() {
		return tag;
	}

	public String describe() {

		// Without a call site, these defaults give UnknownClass.unknownMethod() (line:-1); a null
		// or empty message leaves out the " :: " suffix entirely.
		String callSiteMethodName = "unknownMethod";
		String callSiteClassName = "UnknownClass";
		String messageSuffix = "";
		int callSiteLine = -1;

		if (callSite != null) {

			callSiteClassName = callSite.getClassName();
			callSiteMethodName = callSite.getMethodName();
			callSiteLine = callSite.getLineNumber();
		}

		if (message != null && !message.isEmpty()) {

			messageSuffix = " :: " + message;
		}

		return callSiteClassName + "." + callSiteMethodName + "()" +
				" (line:"+ callSiteLine + ")" + messageSuffix;

	}
}
