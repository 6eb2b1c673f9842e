/*
 * Checks that menus stored for a library through LibManageListDBHelper.setSyncData come back from
 * LibDefaultDBHelper.getIconList with the descriptions and icon images of the default database.
 * The sync data has to be written before initCreateDataBase and the query, because the query reads
 * the menus the sync stored.
 */
package eco.app.libropia.v2.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library menu icons: the synced menus of a library joined with the shipped default DB. */
@RunWith(RobolectricTestRunner.class)
public class LibDefaultDBHelperTest {

    @Test
    public void syncedMenusGetTheDefaultDbDescriptionsAndIconsInMenuOrder() {
        // A bare Robolectric activity supplies the Context that both helpers take.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        ArrayList<LibIconsVO> menus = new ArrayList<>();
        // The menus are added out of sequence order, seq 2 before seq 1, so the assertions below
        // pass only if getIconList orders by menu sequence and not by insertion.
        menus.add(menu("2", "APP_MARK"));
        menus.add(menu("1", "NEW_BOOK"));
        lib.setLibIconList(menus);
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);

        LibDefaultDBHelper defaultDB = new LibDefaultDBHelper(activity);
        defaultDB.initCreateDataBase();
        // Both synced menus are expected back. NEW_BOOK has seq 1, so it comes first.
        ArrayList<LibIconsVO> icons = defaultDB.getIconList("111042", "Y");

        assertEquals(2, icons.size());
        assertEquals("신착도서", icons.get(0).getMenuDesc());
        assertEquals("청구기호알림", icons.get(1).getMenuDesc());
        assertNotNull(icons.get(1).getIconImage());
    }

    /**
     * Builds a menu whose icon id is "ICON_" plus the menu id, for example APP_MARK gives
     * ICON_APP_MARK.
     */
    private static LibIconsVO menu(String seq, String id) {
        LibIconsVO vo = new LibIconsVO();
        vo.setMenuSeq(seq);
        vo.setMenuId(id);
        vo.setMenuIconId("ICON_" + id);
        return vo;
    }
}
