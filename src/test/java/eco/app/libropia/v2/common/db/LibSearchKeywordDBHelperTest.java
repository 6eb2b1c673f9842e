/*
 * Stores two recent search keywords with LibSearchKeywordDBHelper.insertKeyword, reads them back
 * with getKeywordList and deletes one with removeData. The list size is checked after each step.
 */
package eco.app.libropia.v2.common.db;

import static org.junit.Assert.assertEquals;

import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibSearchKeywordDBHelperTest {

    @Test
    public void recentKeywordsAreStoredNewestFirstAndRemovable() {
        LibSearchKeywordDBHelper helper = new LibSearchKeywordDBHelper(RuntimeEnvironment.getApplication());
        ArrayList<LibBookSearchKeywordVO> keywords = new ArrayList<>();
        // The older keyword is inserted first, so the newest-first order seen on reading comes
        // from the helper and not from the insertion order.
        keywords.add(keyword("old", "2026-01-02 10:00:00.0"));
        keywords.add(keyword("new", "2026-03-04 10:00:00.0"));
        helper.insertKeyword(keywords);

        ArrayList<LibBookSearchKeywordVO> read = helper.getKeywordList();
        assertEquals(2, read.size());
        assertEquals("new", read.get(0).getKeyword());
        // The stored "2026-03-04 10:00:00.0" reads back as "03-04", so the date is cut to month
        // and day between insert and read.
        assertEquals("03-04", read.get(0).getDateText());

        // Removal is by keyword text, which leaves one of the two.
        helper.removeData("new");
        assertEquals(1, helper.getKeywordList().size());
    }

    private static LibBookSearchKeywordVO keyword(String text, String date) {
        LibBookSearchKeywordVO vo = new LibBookSearchKeywordVO();
        vo.setKeyword(text);
        vo.setDateText(date);
        return vo;
    }
}
