/*
 * Public subclass of OpsEpub_super that overrides each inherited protected operation as public and
 * delegates directly to super, so code outside the package and its subclasses can call them. All
 * behaviour, state and error handling live in OpsEpub_super.
 */
package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.zalvono.opsclientv2.model.AuthHandler;

import java.util.concurrent.CountDownLatch;

/**
 * Each override widens protected access to public and adds no logic of its own.
 */
public class OpsEpub extends OpsEpub_super {
    private CountDownLatch lock = new CountDownLatch(1);

    /**
     * The superclass default constructor opens in OpsOpenMode.CommonOpen.
     */
    public OpsEpub() {

        super();
    }

    /**
     * The mode's ordinal is handed to the native object at creation time.
     */
    public OpsEpub(OpsOpenMode doSignature) {

        super(doSignature);
    }

    /**
     * Explicit path mode; the one-argument form defaults to OpsPathMode.Relative.
     */
    @Override
    public boolean isEncrypted(String resourcePath, OpsPathMode pathMode) {
        return super.isEncrypted(resourcePath, pathMode);
    }

    @Override
    public OpsResource openOPSResource(String resourcePath, OpsPathMode pathMode) throws OpsSystemException, OpsResourceException {
        return super.openOPSResource(resourcePath, pathMode);
    }

    /**
     * Uses OpsPathMode.Relative through the superclass overload.
     */
    @Override
    public boolean isEncrypted(String resourcePath) {
        return super.isEncrypted(resourcePath);
    }

    @Override
    public OpsResource openOPSResource(String resourcePath) throws OpsSystemException, OpsResourceException {
        return super.openOPSResource(resourcePath);
    }

    /**
     * Closes the EPUB in native code but keeps the native object, which is freed only on
     * finalization.
     */
    @Override
    public OpsResult close() {
        return super.close();
    }

    @Override
    public OpsResult closeResource(OpsResource opsRes) {
        // Zeroes the resource's native pointer after closing it.
        return super.closeResource(opsRes);
    }

    @Override
    public String getLastErrorMsg() {
        return super.getLastErrorMsg();
    }

    @Override
    public OpsLicenseDoc getLicenseDoc() throws OpsSystemException {
        return super.getLicenseDoc();
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    @Override
    public boolean isOpensDRM() {
        return super.isOpensDRM();
    }

    @Override
    public OpsResult open(String path) {
        return super.open(path);
    }

    @Override
    public OpsResource openSystemResource(String resourcePath) throws OpsSystemException, OpsResourceException {
        return super.openSystemResource(resourcePath);
    }

    /**
     * The handler is stored statically in the superclass, so it is shared by every instance.
     */
    @Override
    public OpsResult setAuthHandler(AuthHandler handler) {
        return super.setAuthHandler(handler);
    }

    @Override
    public OpsResult setLicense(String license, String epubPath) {
        return super.setLicense(license, epubPath);
    }

    @Override
    public long version() {
        return super.version();
    }

    @Override
    public String versionText() {
        return super.versionText();
    }
}
