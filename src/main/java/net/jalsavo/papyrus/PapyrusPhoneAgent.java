/*
 * Asks the user to confirm a phone call, then opens the dialer. callTo shows a two-button alert
 * tagged 9001 and remembers the number. A click on button index 1 of that alert starts a dial
 * intent for the number; clicks on alerts with other tags go to the base agent.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusPhoneAgent extends PapyrusServiceAgent {
    public void callTo(String phoneNumber) {
        promptMessageWithNumber(9001,
                BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림"),
                BKResources.getLocalizedString(AppResourceIds.string.msg_phone_001, "전화를 거시겠습니까?"),
                BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소"),
                BKResources.getLocalizedString(AppResourceIds.string.label_call, "전화 걸기"),
                null);

        // Read later by the click handler; a second callTo before the answer replaces it.
        mNumberToPrompt = phoneNumber;
    }

    @Override
    protected void didClickButtonAtIndex(int index, int alertTag) {
        if (alertTag == 9001) {
            if (index == 1) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mNumberToPrompt, null));
                // Needed because the activity is started from the application, not from an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseKit.getApplication().startActivity(intent);
            }
        } else {
            super.didClickButtonAtIndex(index, alertTag);
        }
    }

    private String mNumberToPrompt;
}
