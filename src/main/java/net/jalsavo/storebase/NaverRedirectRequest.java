/*
 * A cloud GET request whose path is "auth/naver/" followed by the shared app ID.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.cloud.CloudRequest;

public class NaverRedirectRequest extends CloudRequest {

    public NaverRedirectRequest() {
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return String.format("auth/naver/%s", PapyrusAppInfo.getSharedInfo().getAppID());
    }
}
