/*
 * A plain holder of nine string values, each set and read through a matching accessor with no
 * checks or conversion. Every getter returns null until its setter runs, and a setter overwrites
 * the earlier value, null included.
 */
package eco.app.libropia.v2.model;

public class LibropiaNoticeVO {
	private String enable;
	private String id;
	private String type;
	private String title;
	private String content;
	/**
	 * Kept as text, so any comparison of versions is up to the caller; nothing here parses it.
	 */
	private String androidVersion;
	private String androidUrl;
	private String runApp;
	private String dontShowAgain;

	public String getAndroidUrl() {
		return androidUrl;
	}
	public String getAndroidVersion() {
		return androidVersion;
	}
	public String getContent() {
		return content;
	}

	public String getDontShowAgain() {
		return dontShowAgain;
	}

	public String getEnable() {
		return enable;
	}

	public String getId() {
		return id;
	}

	public String getRunApp() {
		return runApp;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setAndroidUrl(String androidUrl) {
		this.androidUrl = androidUrl;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDontShowAgain(String dontShowAgain) {
		this.dontShowAgain = dontShowAgain;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRunApp(String runApp) {
		this.runApp = runApp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}
}
