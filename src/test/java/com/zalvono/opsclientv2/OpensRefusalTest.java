package com.zalvono.opsclientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.zalvono.opsclientv2.exception.OpsSystemException;

import org.junit.Test;

/** OPENS borrow: activation, licence and decryption refuse while the native library is not loaded. */
public class OpensRefusalTest {
    @Test
    public void activationAndLicenceRefuse() {
        OpsActUser actUser = new OpsActUser("cne");
        assertNotEquals(OpsResult.OK, actUser.hasActivation("user"));
        assertEquals(OpsResult.LOAD_LIBRARY_ERROR, actUser.doActivation("user", "http://127.0.0.1:18093/", 80));
        // an empty user is refused before the library is even looked at
        assertEquals(OpsResult.INVALID_INPUT, actUser.doActivation("", "http://127.0.0.1:18093/", 80));

        OpsEpub epub = new OpsEpub();
        assertNotEquals(OpsResult.OK, epub.setLicense("<license/>", "/tmp/book.epub"));
        assertNotEquals(OpsResult.OK, epub.open("/tmp/book"));
        assertFalse(epub.isOpen());
    }

    @Test(expected = OpsSystemException.class)
    public void resourceCannotBeDecrypted() throws Exception {
        new OpsEpub().openOPSResource("OEBPS/ch1.xhtml");
    }
}
