package eco.app.libropia.v2.ebook.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 전자책 라이선스 파일 읽기/쓰기 (IDS 전자책 다운로드에서 쓴다)
 */
public class FileManager2 {

	/**
	 * 앱의 files 폴더에 파일을 쓴다 (사용자 프로파일 등).
	 * @return 쓴 파일
	 */
	public static File writeXmlFile(Context context, byte[] data, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		writeFile(data, file.getPath());
		return file;
	}

	/**
	 * 파일 내용 전체를 읽는다.
	 */
	public static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int read = in.read(data, off, data.length - off);
				if (read < 0)
					break;
				off += read;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * 파일을 새 내용으로 덮어쓴다.
	 */
	public static void writeFile(byte[] data, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 폴더를 그 안의 내용과 함께 지운다.
	 */
	public static boolean deleteFiles(File dir) {
		return FileManager.deleteFolder(dir);
	}
}
