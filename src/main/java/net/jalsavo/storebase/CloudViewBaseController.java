/*
 * Runs the account screens of the store. It turns store-view actions such as login, authorize,
 * register, verify, password reset, e-mail and name updates, device unregistering and logout into
 * requests on the main cloud, then reacts to the cloud's and the store's observer callbacks. Each
 * request freezes the screen with a message and raises one boolean flag, and the matching success
 * or failure callback acts only while that flag is set: it unfreezes the screen, clears the flag
 * and either performs or cancels the done action and script scheduled when the request was fired.
 * Login is a chain of steps: channel login, then device registration or a device-list choice when
 * needed, then the user-info inquiry, then optional purchase restoring, and last an item-list
 * refresh. Callbacks reach this controller only between viewWillAppear and viewDidDisappear, which
 * add it to and remove it from the cloud's observers.
 */
package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.AppResourceIds;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSValue;

/**
 * Cloud observer on top of the store view controller; it also overrides the store's restore
 * callbacks so that they can finish a login.
 */
public class CloudViewBaseController extends StoreViewBaseController implements MainCloud.CloudObserver {
    /**
     * Devices returned by the device-list inquiry during login; null before that and after a
     * listed device is unregistered in that state. It feeds getDeviceForIdentifier and the indexed
     * DEVICE template variables.
     */
    protected ArrayList<CloudDevice> mDeviceList;
    /**
     * The in-app authorization view while it is on screen, null otherwise; while it is set,
     * page-back closes it instead of going back.
     */
    protected CloudAuthBaseView mAuthView;
    /**
     * Set for the whole login chain, from the login call until the chain finishes or fails. The
     * unregister callbacks check it before mUnregisteringDevice, so a login in progress takes
     * priority.
     */
    protected boolean mLoggingIn;
    /**
     * This flag and the ones below each mark one pending request started by this controller, so
     * callbacks for requests it did not start are ignored.
     */
    protected boolean mInquiringItemList;
    protected boolean mVerifyingUser;
    protected boolean mRegisteringMember;
    protected boolean mRegisteringEmail;
    /**
     * When true, a login skips restoring purchases and finishes as soon as the user info arrives;
     * it is taken from the "skips-restoring" action parameter, default false.
     */
    protected boolean mSkipsRestoring;
    protected boolean mUnregisteringDevice;
    protected boolean mRequestingActivation;
    protected boolean mRequestingResetPassword;
    protected boolean mUpdatingName;

    public CloudViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    /**
     * Starts an external authorization. A null request does nothing. The request is registered
     * with the app delegate together with a handler, then shown in the browser or in the in-app
     * view. The handler gets the redirect Uri, runs the request's script on it and passes the map
     * the script returns to the cloud login for the same channel.
     */
    protected void authorizeViaChannel(final String channel, final AuthRequest request) {
        if (request == null) {
            return;
        }
        // AppDelegate에서 AuthRequest 등록
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.registerAuthRequest(request, new RunBlock() {
            @Override
            public void run(Object result) {
                // AppDelegate에서 호출되는 handler

                Uri url = (Uri)result;
                String message = BKResources.getLocalizedString(AppResourceIds.string.info_logging_in, "로그인 중...");

                freezeWithMessage(message);
                // The screen stays frozen while the script runs on the operation queue; the login
                // call inside the callback then continues at cloudDidLoginViaChannel.
                performAuthRequest(request, url, new RunBlock() {
                    @Override
                    public void run(Object result) {
                        HashMap<String, Object> returnParams = (HashMap<String, Object>)result;
                        getMainCloud().loginViaChannel(channel, returnParams);
                    }
                });
                // The in-app view is closed once its redirect arrives; with the browser there is
                // no view to close.
                if (!request.usesBrowser()) {
                    dismissAuthView();
                }
                // The flag is raised only in this handler, after the redirect, so cloud callbacks
                // that arrive while the authorization page is open are not taken as login results.
                mLoggingIn = true;
            }
        });
        if (request.usesBrowser()) {
            openURLForRequest(request);
        } else {
            presentAuthViewForRequest(request);
        }
    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error) {
        // A failed device-list inquiry only matters during login; it alerts with the code, drops
        // the scheduled done action and script, and logs the cloud out before clearing the flag.
        if (mLoggingIn) {
            // 로그인 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error) {
        // Every failure ends the refresh the same way. Only the alert is skipped for 304, and the
        // scheduled done action and script are cancelled even then.
        if (mInquiringItemList) {
            // 서버의 캐탈로그 데이터가 갱신되지 않았음을 알린다. (정상적인 경우)
            if (error != 304) {
                // 갱신 에러 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
            }
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mInquiringItemList = false;
        }
    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error) {
        // Handled like a device-list failure: alert, unfreeze, cancel the scheduled work, log out
        // and end the login.
        if (mLoggingIn) {
            // 로그인 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        }
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error) {
        if (mLoggingIn) {
            // 404 means the account was not found. For the built-in "jalsavo" channel the user is
            // offered to register through prompt 2002; other channels get the wrong-credentials
            // alert. 403 gets that same alert, and any other code gets the generic alert with the
            // code. Every branch ends the login and cancels the scheduled work.
            if (error == 404) {
                if (channel.equals("jalsavo")) {
                    // 로그인 실패 메시지 (계정이 존재하지 않음)
                    String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
                    String cancelLabel = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                    String okLabel = BKResources.getLocalizedString(AppResourceIds.string.label_register, "회원가입");
                    promptMessageWithNumber(2002, title, message, cancelLabel, okLabel, null);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                } else {
                    // 로그인 실패 메시지 (계정이 존재하지 않음)
                    String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                    alertMessage(message);
                    unfreeze();
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                    mLoggingIn = false;
                }
            } else if (error == 403) {
                // 로그인 실패 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
                alertMessage(message);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            } else {
                // 로그인 에러 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {
        if (mLoggingIn) {
            // 403 does not end the login. It switches to a device-list inquiry, whose result
            // unfreezes the screen and runs the header's when-exceeded action and script. The
            // "unregister-device" action can then pick a device from that list while mLoggingIn
            // stays set.
            if (error == 403) {
                getMainCloud().inquireDeviceList();
            } else {
                // 로그인 에러 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                getMainCloud().logout();
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error) {
        if (mRegisteringMember) {
            // 409 means the account already exists and gets its own message; any other code gets
            // the generic alert with the code.
            if (error == 409) {
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_008, "이미 가입되어 있는 계정이 있습니다.");
                alertMessage(message);
                unfreeze();
                mRegisteringMember = false;
            } else {
                // 에러 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
                unfreeze();
                mRegisteringMember = false;
            }
        }
    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {
        // The activation request comes from the second button of prompt 2001, so a failure only
        // alerts, unfreezes and clears the flag.
        if (mRequestingActivation) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error) {
        if (mRequestingResetPassword) {
            // As with a missing account at login, a 404 on reset offers registration through
            // prompt 2002. Every outcome then unfreezes and cancels the scheduled done action and
            // script.
            if (error == 404) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
                String cancelLabel = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String okLabel = BKResources.getLocalizedString(AppResourceIds.string.label_register, "회원가입");
                promptMessageWithNumber(2002, title, message, cancelLabel, okLabel, null);
            } else {
                // 에러 메시지
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, error);
            }
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRequestingResetPassword = false;
        }
    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error) {
        // The e-mail change and the name change both save the user info, so the flags tell which
        // request failed; e-mail is checked first.
        if (mRegisteringEmail) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringEmail = false;
        } else if (mUpdatingName) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mUpdatingName = false;
        }
    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error) {
        // During login this follows the "unregister-device" action, and a failure aborts the whole
        // login with a logout. Outside login it follows logout(), and only the alert, unfreeze and
        // flag reset happen.
        if (mLoggingIn) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            getMainCloud().logout();
            mLoggingIn = false;
        } else if (mUnregisteringDevice) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            mUnregisteringDevice = false;
        }
    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error) {
        // Ends a verification started by the "verify" action and drops its scheduled done action
        // and script.
        if (mVerifyingUser) {
            // 에러 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_035, "요청을 완료할 수 없습니다.");
            alertMessageWithError(message, error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mVerifyingUser = false;
        }
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {
        // Keeps the list for the device variables and lookups, unfreezes the screen, and runs the
        // header's when-exceeded action and script. mLoggingIn stays true, so the login resumes
        // once a device has been unregistered.
        if (mLoggingIn) {
            mDeviceList = deviceList;
            unfreeze();
            performActionWhenExceeded();
            performScriptWhenExceeded();
        }
    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> numbersOfUpdatedCatalogs, int revision) {
        // Ends a refresh started by inquireItemList, which is also the last step of a login with
        // restoring; the scheduled done action and script run with a null result.
        if (mInquiringItemList) {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mInquiringItemList = false;
        }
    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {
        if (mLoggingIn) {
            // With restoring, the chain continues in storeDidRestoreProducts or its failure, and
            // both start the item-list refresh. Memberships and points are requested without
            // waiting for them.
            if (!mSkipsRestoring) {
                getMainStore().restorePurchases();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();
            } else {
                // Without restoring, the item list is requested from the cloud directly rather
                // than through inquireItemList, so mInquiringItemList is not raised and the login
                // completes right here.
                getMainCloud().inquireItemList();
                getMainStore().inquireMemberships();
                getMainStore().inquirePoints();
                dismissPresentedViews();
                getMainViewController().reloadCatalogView();
                unfreeze();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
                mLoggingIn = false;
            }
        }
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {
        if (mLoggingIn) {
            // An account that is not activated ends the login with prompt 2001, whose second
            // button asks for the activation mail again.
            if (!session.isActivated()) {
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_009, "아직 인증되지 않은 계정입니다.");
                String cancelLabel = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                String otherLabel = BKResources.getLocalizedString(AppResourceIds.string.label_resend_activation_mail, "인증메일 재전송");
                promptMessageWithNumber(2001, title, message, cancelLabel, otherLabel, null);
                unfreeze();
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
                mLoggingIn = false;
            } else {
                // A device status other than "normal" first registers the current device;
                // cloudDidRegisterDevice then makes the same three inquiries as the else branch.
                if (!session.getDeviceStatus().equals("normal")) {
                    getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
                } else {
                    getMainCloud().inquireUserInfo();
                    getMainCloud().inquireProfileImage();
                    getMainCloud().inquireDevice(getMainCloud().getCurrentDevice());
                }
            }
        }
    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession oldSession) {
        // A logout while the login flag is set also cancels the scheduled done action and script
        // and ends the login. Any other logout only dismisses the presented views and reloads the
        // catalog.
        if (mLoggingIn) {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mLoggingIn = false;
        } else {
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
        }
    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
        // Continues the login once the device is registered, whether registering followed a device
        // status other than normal or an unregister during login.
        if (mLoggingIn) {
            getMainCloud().inquireUserInfo();
            getMainCloud().inquireProfileImage();
            getMainCloud().inquireDevice(device);
        }
    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> result) {
        // Registration success shows the mail-sent message and closes the presented views; the
        // actions scheduled by the register action are not run here.
        if (mRegisteringMember) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            dismissPresentedViews();
            unfreeze();
            mRegisteringMember = false;
        }
    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {
        if (mRequestingActivation) {
            // 인증메일 전송 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_010, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            unfreeze();
            mRequestingActivation = false;
        }
    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {
        // The scheduled done action and script run only after the reset mail has been confirmed.
        if (mRequestingResetPassword) {
            // 메일 전송 완료 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_012, "비밀번호 변경 안내 메일을 보내드립니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRequestingResetPassword = false;
        }
    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {
        // E-mail is checked before name, matching the order in the failure callback.
        if (mRegisteringEmail) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_032, "인증 메일이 발송되었습니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringEmail = false;
        } else if (mUpdatingName) {
            // 이름 변경 완료 메시지
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_033, "사용자 이름이 변경되었습니다.");
            alertMessage(message);
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mUpdatingName = false;
        }
    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
        if (mLoggingIn) {
            // During login the unregister came from the "unregister-device" action, and the
            // current device is registered next, continuing at cloudDidRegisterDevice.
            getMainCloud().registerDevice(getMainCloud().getCurrentDevice());
        } else if (mUnregisteringDevice) {
            String message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_015, "이 기기가 등록 해제되었습니다.");
            alertMessage(message);
            getMainCloud().logout();
            dismissPresentedViews();
            getMainViewController().reloadCatalogView();
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mUnregisteringDevice = false;
        }
    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> result) {
        // The map returned by the verification is not read; completion alone runs the scheduled
        // work.
        if (mVerifyingUser) {
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mVerifyingUser = false;
        }
    }

    /**
     * Builds an AuthRequest from action parameters. "authorize-url" is required, and without it
     * the result is null, which authorizeViaChannel ignores. For example, a URL with
     * authorize-http-method "POST" and no uses-browser gives a POST request shown in the in-app
     * view, with the content type and script left as AuthRequest sets them.
     */
    protected AuthRequest createAuthRequestForParams(PapyrusActionParams params) {
        Uri authorizeURL = params.URLForProperty("authorize-url");
        if (authorizeURL != null) {
            HashMap<String, Object> baseParams = params.paramsForProperty("authorize-params");
            AuthRequest authRequest = new AuthRequest(authorizeURL, baseParams);
            if (params.valueForProperty("authorize-http-method") != null) {
                authRequest.setHttpMethod(params.valueForProperty("authorize-http-method"));
            }
            if (params.valueForProperty("authorize-content-type") != null) {
                authRequest.setContentType(params.valueForProperty("authorize-content-type"));
            }
            if (params.valueForProperty("authorize-script") != null) {
                authRequest.setScript(params.valueForProperty("authorize-script"));
            }
            authRequest.setUsesBrowser(params.boolValueForProperty("uses-browser", false));
            return authRequest;
        } else {
            return null;
        }
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertTag) {
        // The tags name the three prompts raised here: 2001 for an account that is not activated,
        // 2002 for the offer to register, 2003 for the logout confirmation. Only button index 1
        // acts, except that any other button on 2003 drops the scheduled logout action and script.
        // Unknown tags go to the base class.
        if (alertTag == 2001) {
            if (buttonIndex == 1) {
                getMainCloud().requestToActivate();
                mRequestingActivation = true;
            }
        } else if (alertTag == 2002) {
            if (buttonIndex == 1) {
                performActionWhenRegister();
                performScriptWhenRegister();
            }
        } else if (alertTag == 2003) {
            if (buttonIndex == 1) {
                logout();
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, alertTag);
        }
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        // Every form-based action below needs a "form" property naming a form in the enclosing
        // store view, and that form must validate; otherwise nothing is sent and nothing is
        // scheduled. The channel defaults to "jalsavo".
        if (action.equals("login")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    loginViaChannel(
                            params.valueForProperty("channel", "jalsavo"),
                            storeView.getFormDataForIdentifier(formIdentifier));
                    // The done action and script are scheduled after the request starts; the
                    // callback that ends the request performs or cancels them.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    // Read after the login call but used only once the user info arrives, in
                    // cloudDidInquireUserInfo.
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        } else if (action.equals("authorize")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                // Only the form's validity is checked here; the form data is not passed on, and
                // the request is built from the authorize-* parameters instead.
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    authorizeViaChannel(
                            params.valueForProperty("channel", "jalsavo"),
                            createAuthRequestForParams(params));
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                    mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
                }
            }
        } else if (action.equals("register")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String channel = params.valueForProperty("channel", "jalsavo");
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    // Only email, an MD5 hash of the password and name are sent; any other form
                    // fields are dropped.
                    HashMap<String, Object> registerParams = new HashMap<String, Object>();
                    registerParams.put("email", BKHashMap.getStringForKey(formData, "email"));
                    registerParams.put("password", BKString.md5String(BKHashMap.getStringForKey(formData, "password")));
                    registerParams.put("name", BKHashMap.getStringForKey(formData, "name"));

                    registerViaChannel(channel, registerParams);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("verify")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    verifyUserForChannel(
                            params.valueForProperty("channel", "jalsavo"),
                            storeView.getFormDataForIdentifier(formIdentifier));
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("reset-password")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String email = BKHashMap.getStringForKey(formData, "email");
                    resetPasswordForEmail(email);
                    scheduleScriptWhenDoneWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("register-email")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String email = BKHashMap.getStringForKey(formData, "email");
                    registerEmail(email);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("update-name")) {
            String formIdentifier = params.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    String name = BKHashMap.getStringForKey(formData, "name");
                    updateName(name);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("unregister-device")) {
            String deviceIdentifier = params.valueForProperty("device");
            // The identifier must match a device in mDeviceList, which only the login device-list
            // inquiry fills; with no list or no match the action does nothing.
            CloudDevice device = (deviceIdentifier != null ? getDeviceForIdentifier(deviceIdentifier) : null);
            if (device != null) {
                // During login the freeze uses the logging-in message and nothing new is
                // scheduled, because the login's own done action is still pending. Clearing the
                // list removes the indexed device variables until a list is fetched again.
                if (mLoggingIn) {
                    String message = BKResources.getLocalizedString(AppResourceIds.string.info_logging_in, "로그인 중...");
                    freezeWithMessage(message);
                    getMainCloud().unregisterDevice(device);
                    mDeviceList = null;
                } else {
                    getMainCloud().unregisterDevice(device);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("logout")) {
            // During login the session is logged out at once and cloudDidLogoutForSession ends the
            // login. Otherwise the user confirms through prompt 2003, with a custom
            // "prompt-message" if one is given; confirming calls logout(), which unregisters this
            // device first.
            if (mLoggingIn) {
                getMainCloud().logout();
            } else {
                String message = params.valueForProperty("prompt-message");
                if (message == null) {
                    message = BKResources.getLocalizedString(AppResourceIds.string.msg_cloud_030, "로그아웃하시겠습니까?");
                }
                String title = BKResources.getLocalizedString(AppResourceIds.string.alert_notify, "알림");
                String cancelLabel = BKResources.getLocalizedString(AppResourceIds.string.label_cancel, "취소");
                String okLabel = BKResources.getLocalizedString(AppResourceIds.string.label_ok, "확인");
                promptMessageWithNumber(2003, title, message, cancelLabel, okLabel, null);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        } else if (action.equals("page-back")) {
            // 인증 화면이 떠 있으면 그 화면을 닫는다
            if (mAuthView != null) {
                dismissAuthView();
            } else {
                super.didFireAction(action, actionDispatcher, params);
            }
        } else {
            super.didFireAction(action, actionDispatcher, params);
        }
    }

    protected void dismissAuthView() {
        // The view is captured before mAuthView is cleared, because the completion that removes it
        // runs only after the 300 ms slide down to the root's bottom edge. Clearing the field at
        // once makes the next page-back go to the base class.
        final CloudAuthBaseView authView = mAuthView;
        final float y = BKView.getBounds(getRootView()).height;
        final float w = BKView.getBounds(getRootView()).width;
        final float h = BKView.getBounds(getRootView()).height;
        BKAnimator.animateWithDuration(300l, new Runnable() {
            @Override
            public void run() {
                authView.setFrame(new Rect(0, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                authView.removeFromSuperview();
            }
        });
        mAuthView = null;
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "cloud";
    }

    /**
     * Linear search returning the first device whose identifier equals the argument, or null when
     * no list is loaded or nothing matches.
     */
    protected CloudDevice getDeviceForIdentifier(String deviceIdentifier) {
        if (mDeviceList == null) {
            return null;
        }
        for (CloudDevice device: mDeviceList) {
            if (device.getIdentifier().equals(deviceIdentifier)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        // Adds session values only while logged in: USER_ACTIVATED as "yes" or "no",
        // DEVICE_STATUS, and EMAIL_STATUS when the session has one.
        HashMap<String, String> environment = super.getEnvironmentForStoreView(storeView);
        CloudSession session = getMainCloud().getSession();
        if (getMainCloud().isLoggedIn()) {
            environment.put("USER_ACTIVATED", session.isActivated() ? "yes" : "no");
            environment.put("DEVICE_STATUS", session.getDeviceStatus());
            if (session.getEmailStatus() != null) {
                environment.put("EMAIL_STATUS", session.getEmailStatus());
            }
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        // base
        HashMap<String, String> variables = super.getTemplateVariablesForStoreView(storeView);

        // device variables
        if (mDeviceList != null) {
            // Indexes start at 1, so two devices give DEVICE.ID[1] and DEVICE.ID[2] together with
            // matching NAME, TYPE and OS_VERSION keys. These keys exist whenever a list is loaded,
            // whether logged in or not.
            int index = 1;
            for (CloudDevice device: mDeviceList) {
                variables.put("DEVICE.ID[" + index + "]", device.getIdentifier());
                variables.put("DEVICE.NAME[" + index + "]", device.getName());
                variables.put("DEVICE.TYPE[" + index + "]", device.getType());
                variables.put("DEVICE.OS_VERSION[" + index + "]", device.getOSVersion());
                index++;
            }
        }

        // cloud variables
        if (getMainCloud().isLoggedIn()) {
            HashMap<String, Object> linkedIDs = getMainCloud().getSession().getLinkedIDs();
            if (linkedIDs != null) {
                // Each linked channel becomes a key such as USER.ID[jalsavo] holding that
                // channel's user id.
                for (String channel: linkedIDs.keySet()) {
                    String user_id = BKHashMap.getStringForKey(linkedIDs, channel);
                    String key = String.format("USER.ID[%s]", channel);
                    variables.put(key, user_id);
                }
            }

            // The current device's unindexed DEVICE.ID and DEVICE.NAME keys do not clash with the
            // indexed list keys; each date is added only when the device has one.
            CloudDevice device = getMainCloud().getCurrentDevice();
            Date lastLoginDate = device.getLastLoginDate();
            Date lastSyncDate = device.getLastSyncDate();
            variables.put("DEVICE.ID", device.getIdentifier());
            variables.put("DEVICE.NAME", device.getName());
            if (lastLoginDate != null) {
                variables.put("DEVICE.LAST_LOGIN_DATE", getStringFromDate(lastLoginDate));
            }
            if (lastSyncDate != null) {
                variables.put("DEVICE.LAST_SYNC_DATE", getStringFromDate(lastSyncDate));
            }
        }

        return variables;
    }

    @Override
    protected String getXmlName() {
        // Picks the tablet or phone layout for this controller.
        return BaseKit.isTablet() ? "cloudview_controller_tablet" : "cloudview_controller_phone";
    }

    /**
     * Starts a catalog refresh that ends in cloudDidInquireItemList or its failure; the restore
     * callbacks use it as the last step of a login.
     */
    protected void inquireItemList() {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().inquireItemList();
        mInquiringItemList = true;
    }

    /**
     * Like the other request starters, this freezes first, calls the cloud, then raises its flag
     * so the matching callbacks act on the result.
     */
    protected void loginViaChannel(String channel, HashMap<String, Object> parameters) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_logging_in, "로그인 중...");
        freezeWithMessage(message);
        getMainCloud().loginViaChannel(channel, parameters);
        mLoggingIn = true;
    }

    /**
     * Logs out by unregistering this device first; the unregister callback with
     * mUnregisteringDevice then logs the cloud out and runs the done action and script.
     */
    protected void logout() {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_unregistering, "등록 해제 중...");
        freezeWithMessage(message);
        getMainCloud().unregisterDevice(getMainCloud().getCurrentDevice());
        mUnregisteringDevice = true;
    }

    /**
     * Opens the request's URL outside the app; a null URL opens nothing.
     */
    protected void openURLForRequest(AuthRequest request) {
        Uri url = request.getUrlRequest().getURL();
        if (url != null) {
            BaseKit.openURL(url);
        }
    }

    /**
     * Reads "action-when-exceeded" from the catalog view's top section and fires it through
     * didFireAction with no dispatcher and the "params-when-exceeded" map as parameters. Without a
     * top section or that property, nothing runs.
     */
    protected void performActionWhenExceeded() {
        PapyrusTopSection headerSection = mCatalogView.getTopSection();
        String action = (headerSection != null) ? headerSection.valueForProperty("action-when-exceeded") : null;
        if (action != null) {
            HashMap<String, Object> params = headerSection.paramsForProperty("params-when-exceeded");
            didFireAction(action, null, new PapyrusDataActionParams(params));
        }
    }

    /**
     * Same as performActionWhenExceeded for the *-when-register properties; the confirm button of
     * prompt 2002 calls it.
     */
    protected void performActionWhenRegister() {
        PapyrusTopSection headerSection = mCatalogView.getTopSection();
        String action = (headerSection != null) ? headerSection.valueForProperty("action-when-register") : null;
        if (action != null) {
            HashMap<String, Object> params = headerSection.paramsForProperty("params-when-register");
            didFireAction(action, null, new PapyrusDataActionParams(params));
        }
    }

    /**
     * Runs the request's script in two queued steps: first on the controller's operation queue,
     * then as an operation of the topmost store view's script context. The script is looked up by
     * name in that context and called with the request parameters, the redirect URL string, the
     * URL's parsed query parameters and a callback. When the script calls back, its object is
     * turned into a map and handed to handler. Without a context or a script of that name, handler
     * is not called.
     */
    protected void performAuthRequest(final AuthRequest request, final Uri url, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final BKScriptContext context = getTopmostStoreView().getScriptContext();
                if (context != null) {
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            JSValue script = context.getObjectForKeyedSubscript(request.getScript());
                            if (script != null) {
                                ArrayList<Object> args = new ArrayList<Object>();
                                JSFunction callback = new JSFunction(context, "function") {
                                    @SuppressWarnings("unused")
                                    public void function(JSValue result) {
                                        handler.run(JSValueUtils.toDictionary(result));
                                    }
                                };
                                args.add(request.getParams());
                                args.add(url.toString());
                                args.add(URLUtils.parseParams(url.getQuery()));
                                args.add(callback);
                                context.callWithArguments(script, args);
                            }
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Queues the header's "script-when-exceeded" on the topmost store view. An optional
     * "form-when-exceeded" must validate, and its data is read now, not when the script runs; with
     * no script, or a form that fails validation, nothing runs.
     */
    protected void performScriptWhenExceeded() {
        PapyrusTopSection headerSection = mCatalogView.getTopSection();
        String script = (headerSection != null) ? headerSection.valueForProperty("script-when-exceeded") : null;
        if (script != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            final String formIdentifier = (headerSection != null) ? headerSection.valueForProperty("form-when-exceeded") : null;
            if (formIdentifier == null || topmostView.validateFormDataForIdentifier(formIdentifier)) {
                final String scriptWhenExceeded = script;
                final HashMap<String, Object> formDataWhenExceeded = (formIdentifier != null) ? topmostView.getFormDataForIdentifier(formIdentifier) : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(scriptWhenExceeded, formDataWhenExceeded);
                    }
                };
                mOperationQueue.addOperation(operation);
            }
        }
    }

    /**
     * Same as performScriptWhenExceeded for the *-when-register properties, run from the confirm
     * button of prompt 2002.
     */
    protected void performScriptWhenRegister() {
        PapyrusTopSection headerSection = mCatalogView.getTopSection();
        String script = (headerSection != null) ? headerSection.valueForProperty("script-when-register") : null;
        if (script != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            final String formIdentifier = (headerSection != null) ? headerSection.valueForProperty("form-when-register") : null;
            if (formIdentifier == null || topmostView.validateFormDataForIdentifier(formIdentifier)) {
                final String scriptWhenRegister = script;
                final HashMap<String, Object> formDataWhenRegister = (formIdentifier != null) ? topmostView.getFormDataForIdentifier(formIdentifier) : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(scriptWhenRegister, formDataWhenRegister);
                    }
                };
                mOperationQueue.addOperation(operation);
            }
        }
    }

    /**
     * Builds the in-app authorization view just below the root view's bottom edge, with this
     * controller as its delegate, and loads the request into it when there is one. It then slides
     * the view up over 300 ms to fill the root; the size is read again inside the animation so it
     * matches the root at that moment.
     */
    protected void presentAuthViewForRequest(AuthRequest request) {
        final CloudAuthBaseView authView = CloudAuthBaseView.loadFromXml();
        float y = BKView.getBounds(getRootView()).height;
        float w = BKView.getBounds(getRootView()).width;
        float h = BKView.getBounds(getRootView()).height;
        authView.setFrame(new Rect(0, y, w, h));
        authView.setDelegate(this);
        if (request != null) {
            authView.loadRequestWithHandler(request);
        }
        getRootView().addView(authView);
        BKAnimator.animateWithDuration(300l, new Runnable() {
            @Override
            public void run() {
                float w = BKView.getBounds(getRootView()).width;
                float h = BKView.getBounds(getRootView()).height;
                authView.setFrame(new Rect(0, 0, w, h));
            }
        });
        mAuthView = authView;
    }

    /**
     * Sends the current user info with the e-mail replaced to saveUserInfo; cloudDidSaveUserInfo
     * tells this apart from a name change by mRegisteringEmail.
     */
    protected void registerEmail(String email) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setEmail(email);
        getMainCloud().saveUserInfo(userInfo);

        mRegisteringEmail = true;
    }

    /**
     * Its result ends in cloudDidRegisterViaChannel or its failure, both gated by
     * mRegisteringMember.
     */
    protected void registerViaChannel(String channel, HashMap<String, Object> parameters) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_registering, "등록 중...");
        freezeWithMessage(message);
        getMainCloud().registerViaChannel(channel, parameters);
        mRegisteringMember = true;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Its result ends in cloudDidResetPasswordForEmail or its failure, both gated by
     * mRequestingResetPassword.
     */
    protected void resetPasswordForEmail(String email) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().resetPasswordForEmail(email);
        mRequestingResetPassword = true;
    }

    /**
     * A restore that fails still finishes the login: the screen is unfrozen and the item-list
     * refresh starts with its own freeze and flag, and that refresh runs the done action and
     * script.
     */
    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    /**
     * Same as the failure above; the restored invoices are not read here.
     */
    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> purchaseInfo) {
        if (mLoggingIn) {
            unfreeze();
            inquireItemList();
            mLoggingIn = false;
        }
    }

    /**
     * Sends the current user info with the name replaced to saveUserInfo; mUpdatingName routes the
     * save result to the name-change messages.
     */
    protected void updateName(String name) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
        freezeWithMessage(message);

        UserInfo userInfo = getMainCloud().getUserInfo().copy();
        userInfo.setName(name);
        getMainCloud().saveUserInfo(userInfo);

        mUpdatingName = true;
    }

    /**
     * Its result ends in cloudDidVerifyUserForChannel or its failure, both gated by
     * mVerifyingUser.
     */
    protected void verifyUserForChannel(String channel, HashMap<String, Object> parameters) {
        String message = BKResources.getLocalizedString(AppResourceIds.string.info_requesting, "요청 중...");
        freezeWithMessage(message);
        getMainCloud().verifyUserForChannel(channel, parameters);
        mVerifyingUser = true;
    }

    /**
     * Stops cloud callbacks while the screen is hidden. A flag raised before then stays set until
     * a matching callback arrives after the screen reappears.
     */
    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        getMainCloud().removeObserver(this);
    }

    /**
     * Registers for cloud callbacks each time the screen is about to show, pairing with the
     * removal in viewDidDisappear.
     */
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        getMainCloud().addObserver(this);
    }
}
