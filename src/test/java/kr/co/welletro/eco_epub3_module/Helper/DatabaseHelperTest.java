/*
 * Exercises the book table behind DatabaseHelper on Robolectric's application context. Two rows
 * are inserted with no book data, and one is read back. That row is given viewer settings encoded
 * as Base64 text and read again, then rows are removed one at a time and all at once. Each check
 * reads through getBookById, which yields null for a row no longer stored.
 */
package kr.co.welletro.eco_epub3_module.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;


import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import kr.co.welletro.eco_epub3_module.Model.Book;
import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;
import kr.co.welletro.eco_epub3_module.Util.EpubViewerParamUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void bookRowsAreStoredUpdatedAndRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper db = DatabaseHelper.getInstance(context);

		db.insertOrUpdateBook("B1", "/files/ebook/B1/B1", null);
		db.insertOrUpdateBook("B2", "/files/ebook/B2/B2", null);
		Book book = db.getBookById("B1");
		assertEquals("/files/ebook/B1/B1", book.getRootPath());
		assertNull(book.getBookData());

		// the default viewer settings are stored the way MyLibManager does it
		EpubViewerParam param = EpubViewerParamUtil.createNewObject(String.valueOf(book.getContentId()), book.getRootPath());
		String data = EpubViewerParamUtil.createNewBase64FromObject(param);
		// updateBookById returns the number of rows it changed, so 1 means only the row B1 took
		// the new data.
		assertEquals(1, db.updateBookById("B1", data));
		assertEquals(data, db.getBookById("B1").getBookData());
		// The stored text is NO_WRAP Base64 of a Java-serialized object, so decoding and reading
		// it gives back an EpubViewerParam.
		Object back = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP))).readObject();
		assertEquals(EpubViewerParam.class, back.getClass());

		db.deleteBook("B1");
		assertNull(db.getBookById("B1"));
		// clearBook on a second helper instance also empties the rows the singleton wrote, as the
		// null for B2 shows.
		new DatabaseHelper(context).clearBook();
		assertNull(db.getBookById("B2"));
	}
}
