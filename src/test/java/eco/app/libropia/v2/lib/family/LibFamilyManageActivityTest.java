/*
 * Drives the family management screen and the family card screen end to end against a gateway
 * seeded with two members of library 111042. The test stores a certified sync record and the
 * default database, then waits for the list to show the signed-in member alone. It signs a second
 * account in through the screen and checks both the list and the gateway's stored family array.
 * Next it opens the card screen, collects the card names through namesOn and taps the first card.
 * Finally it deletes the second member and checks that the family array is empty.
 */
package eco.app.libropia.v2.lib.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.TestGateway;
import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibMainMemberCardActivity;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivity;
import java.util.ArrayList;
import java.util.List;
import libropia.gateway.GatewayServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Family members: another member of the library, signed in with their library account, joins the member's family cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibFamilyManageActivityTest {

    private GatewayServer gateway;

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void memberSignedInJoinsTheFamily() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two accounts of the same library: the owner (reader/pw, A0001) and the one that will
        // join (kid/kid1234, A0002).
        gateway = TestGateway.start(TestGateway.DATA.replace("\"notice\":", "\"libMembers\":[{\"libCode\":\"111042\",\"libUserId\":\"reader\","
                + "\"libUserPw\":\"pw\",\"libUserNo\":\"A0001\",\"name\":\"김독자\"},{\"libCode\":\"111042\",\"libUserId\":\"kid\","
                + "\"libUserPw\":\"kid1234\",\"libUserNo\":\"A0002\",\"name\":\"김어린\"}],\"notice\":"));
        LibropiaUtil.setUserId(app, "reader@libropia.test");
        LibropiaUtil.setSharedData(app, app.getString(AppResources.string.last_user_use_lib_code), "111042");
        // the member's certified library with its information menu, and the default database, as the start leaves them
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserSyncDataVO lib = new UserSyncDataVO();
        lib.setLibName("중앙도서관");
        lib.setLibCode("111042");
        lib.setCertifyKindId("IDPW");
        lib.setCertifyYn("Y");
        lib.setLibUserNo("A0001");
        LibIconsVO info = new LibIconsVO();
        info.setMenuId("LIB_INFO");
        ArrayList<LibIconsVO> menus = new ArrayList<>();
        menus.add(info);
        lib.setLibIconList(menus);
        ArrayList<UserSyncDataVO> list = new ArrayList<>();
        list.add(lib);
        new LibManageListDBHelper(activity).setSyncData(activity, list);
        // The login fields on the management screen depend on this default database, the same as
        // in the library login test.
        new LibDefaultDBHelper(activity).initCreateDataBase();

        Activity manage = Robolectric.buildActivity(LibFamilyManageActivity.class).setup().get();
        ListView family = manage.findViewById(AppResources.id.listUser);
        // A count of 1 is the owner's own row, before anyone has joined.
        TestGateway.waitFor(() -> family.getAdapter() != null && family.getAdapter().getCount() == 1);
        ((TextView) manage.findViewById(AppResources.id.editId)).setText("kid");
        ((TextView) manage.findViewById(AppResources.id.editPw)).setText("kid1234");
        manage.findViewById(AppResources.id.btnLogin).performClick();
        TestGateway.waitForDialog("인증 되었습니다.");

        // The join shows up as a second row only after the gateway answers, so this polls rather
        // than asserting at once.
        TestGateway.waitFor(() -> family.getAdapter().getCount() == 2);
        // The path users[0].libraries[0].family[0] must hold the joined account's number A0002,
        // not the owner's A0001.
        assertEquals("A0002", gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").get(0)
                .getAsJsonObject().getAsJsonArray("family").get(0).getAsString());

        // the family cards show both members
        Activity cards = Robolectric.buildActivity(LibCardFamilyActivity.class).setup().get();
        List<String> names = new ArrayList<>();
        TestGateway.waitFor(() -> {
            // namesOn appends to the list, so it is cleared on every poll; without this, a
            // repeated walk would double the names and the size would never equal 2.
            names.clear();
            return namesOn(cards.findViewById(AppResources.id.slideLayout), names).size() == 2;
        });
        // The owner's card comes first and the joined member's second.
        assertEquals(List.of("김독자", "김어린"), names);
        // the card area shows the first card's name and number lines whole, and a tap on the card opens the member's card
        TestGateway.assertShown(cards.findViewById(AppResources.id.textId));
        TestGateway.assertShown(cards.findViewById(AppResources.id.textPw));
        // The first child of slideLayout's first child is the first card, which is the owner's.
        TestGateway.tap(((ViewGroup) ((ViewGroup) cards.findViewById(AppResources.id.slideLayout)).getChildAt(0)).getChildAt(0));
        Intent card = shadowOf(cards).getNextStartedActivity();
        assertEquals(LibMainMemberCardActivity.class.getName(), card.getComponent().getClassName());
        // The started card gets the owner's number A0001 because the tapped card is the first one.
        assertEquals("A0001", card.getStringExtra("libUserNo"));

        // the family member's delete mark (the member's own row has none) asks, then takes them out of the family
        assertEquals(View.GONE, family.getChildAt(0).findViewById(AppResources.id.imageDelete).getVisibility());
        assertEquals("삭제", TestGateway.wordOn(family.getChildAt(1).findViewById(AppResources.id.imageDelete)));
        TestGateway.tap(family.getChildAt(1).findViewById(AppResources.id.imageDelete));
        // The deletion runs only after the confirm dialog naming the member is accepted.
        TestGateway.confirm(TestGateway.waitForDialog("김어린 님의 회원인증을 삭제하시겠습니까?"));
        TestGateway.waitFor(() -> family.getAdapter().getCount() == 1);
        // After the deletion the gateway's family array is empty, not merely the list row gone.
        assertTrue(gateway.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("libraries").get(0)
                .getAsJsonObject().getAsJsonArray("family").isEmpty());
    }

    /** The names on the cards under the view. */
    private static List<String> namesOn(View view, List<String> names) {
        // Walks the view tree depth first in child order. It adds the text of each view whose id
        // is textId to the given list and returns that same list. A null view, which findViewById
        // gives when the id is absent, adds nothing. For example, a slideLayout holding two cards
        // that each contain one textId yields two names in layout order.
        if (view == null) {
            return names;
        }
        if (view.getId() == AppResources.id.textId) {
            names.add(((TextView) view).getText().toString());
        }
        // The recursion runs only for ViewGroups, so a matched TextView ends its own branch.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                namesOn(((ViewGroup) view).getChildAt(i), names);
            }
        }
        return names;
    }
}
