package kr.co.welletro.eco_epub3_module.Model;

import java.io.Serializable;

/**
 * The viewer's settings of one book: which content it is and where it is unpacked. It is stored
 * with the book as base64 (see EpubViewerParamUtil) and handed to the viewer when the book opens.
 */
public class EpubViewerParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String contentId;
	private final String rootPath;

	public EpubViewerParam(String contentId, String rootPath) {
		this.contentId = contentId;
		this.rootPath = rootPath;
	}
}
