package com.welvador.moadrmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MoaDrmWrapperTest {

    @Test
    public void everyDrmStepRefusesAndLeavesNoResult() {
        assertNotEquals(0L, MoaDrmWrapper.moadrmInitializeForUse("uuid", "EPUB", "http://127.0.0.1/p", "1",
                new MoaDrmJni.moadrmInitializeForUseRtn()));
        assertNotEquals(0L, MoaDrmWrapper.moadrmLicense("p", new MoaDrmJni.moadrmLicenseRtn()));
        assertNotEquals(0L, MoaDrmWrapper.moadrmDecryptMem(new byte[16], new MoaDrmJni.moadrmDecryptMemRtn()));

        MoaDrmWrapper.getMoadrmProcessResultRtn rtn = new MoaDrmWrapper.getMoadrmProcessResultRtn();
        rtn.UUID = "stale";
        assertNotEquals(0L, MoaDrmWrapper.getMoadrmProcessResult(rtn));
        assertEquals("", rtn.UUID);
        assertEquals("", rtn.DOWN_URL);
    }
}
