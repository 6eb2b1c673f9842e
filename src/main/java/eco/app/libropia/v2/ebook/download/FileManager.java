package eco.app.libropia.v2.ebook.download;

import java.io.File;

/**
 * 내려받은 전자책 파일/폴더 정리
 */
public class FileManager {

	/**
	 * 파일 또는 폴더를 그 안의 내용과 함께 지운다.
	 * @return 지웠으면 true
	 */
	public static boolean deleteFolder(File file) {
		if (file == null || !file.exists())
			return false;

		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		return file.delete();
	}
}
