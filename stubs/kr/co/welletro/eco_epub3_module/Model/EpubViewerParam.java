// Stand-in for the welletro epub3 viewer module (not served): the viewer's settings for one book.
package kr.co.welletro.eco_epub3_module.Model;

public class EpubViewerParam {

	public String contentId;
	public String rootPath;
	public int fontSize = 100;
	public String theme = "default";
	public String lastPosition = "";
}
