/*
 * Settings screen built from the "settings" subcatalog of the "MainApp" catalog. When views are
 * created, each checkbox is pre-selected to match the stored user settings. When the screen
 * disappears, the "settings" form is read and each value present is written both to user settings
 * and to the main view controller. The three choice groups handled are remote notifications,
 * maximum storage size and screen locker, and the passcode is only ever saved.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SettingsViewBaseController extends StoreViewBaseController {
    public SettingsViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "settings";
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "settingsview_controller_tablet" : "settingsview_controller_phone";
    }

    /**
     * Decides whether a checkbox matches the current setting. The boolean groups use the values
     * "yes" and "no", and storage size compares the parsed integer, e.g. value "500" is selected
     * when the stored maximum is 500. Any other group is never selected.
     */
    protected boolean isSelectedObject(PapyrusObject object) {
        if (object.getGroup().equals("RemoteNotificationEnabled")) {
            boolean isEnabled = getUserSettings().isRemoteNotificationEnabled();
            if (isEnabled == true && object.getValue().equals("yes")) {
                return true;
            }
            else if (isEnabled == false && object.getValue().equals("no")) {
                return true;
            }
        }
        else if (object.getGroup().equals("MaximumStorageSize")) {
            int value = getUserSettings().getMaximumStorageSize();
            if (BKString.getIntegerValue(object.getValue()) == value) {
                return true;
            }
        }
        else if (object.getGroup().equals("ScreenLockerEnabled")) {
            boolean isEnabled = getUserSettings().isScreenLockerEnabled();
            if (isEnabled == true && object.getValue().equals("yes")) {
                return true;
            }
            else if (isEnabled == false && object.getValue().equals("no")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
    }

    protected void saveUserSettings() {
        // Only keys present in the form are written, and settings whose key is absent keep their
        // stored value. Each value goes to user settings first and then to the main view
        // controller so the change takes effect right away.
        HashMap<String,Object> formData = getCatalogView().getFormDataForIdentifier("settings");
        if (formData != null) {
            // プッシュ通知
            if (formData.get("RemoteNotificationEnabled") != null) {
                boolean newValue = BKHashMap.getBoolForKey(formData, "RemoteNotificationEnabled");
                getUserSettings().setRemoteNotificationEnabled(newValue);
                getMainViewController().setRemoteNotificationEnabled(newValue);
            }
            // 保存ストレージの上限
            if (formData.get("MaximumStorageSize") != null) {
                // The form value must be numeric, because intValue is called directly on
                // getNumberForKey's result.
                int newValue = BKHashMap.getNumberForKey(formData, "MaximumStorageSize").intValue();
                getUserSettings().setMaximumStorageSize(newValue);
                getMainViewController().setMaximumStorageSize(newValue);
            }
            // スクリーンロック
            if (formData.get("ScreenLockerEnabled") != null) {
                boolean newValue = BKHashMap.getBoolForKey(formData, "ScreenLockerEnabled");
                getUserSettings().setScreenLockerEnabled(newValue);
                getMainViewController().setScreenLockerEnabled(newValue);
            }
            // Passcode: an empty one clears it
            if (formData.get("Passcode") != null) {
                String newValue = BKHashMap.getStringForKey(formData, "Passcode");
                if (newValue.length() > 0) {
                    getUserSettings().setPasscode(newValue);
                } else {
                    getUserSettings().clearPasscode();
                }
            }
        }
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView catalogView, PapyrusObjectHelper objectHelper) {
        // Only checkboxes are built here, and the cast requires the stock view for such an object
        // to be a PapyrusCheckBox. For any other type this method returns null.
        if (object.getType().equals("checkbox")) {
            PapyrusCheckBox view = (PapyrusCheckBox) catalogView.createViewForStockObject(object, storeView, objectHelper);

            if (isSelectedObject(object)) {
                view.setSelected(true);
            }
            return view;
        }
        return null;
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // Saving happens after the base teardown, each time the screen leaves view, so the
        // settings are stored without a separate save action.
        saveUserSettings();
    }
}
