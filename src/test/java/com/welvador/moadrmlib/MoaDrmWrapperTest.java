/*
 * Checks that when getMoadrmProcessResult returns a nonzero code, it sets UUID and DOWN_URL to
 * empty strings, overwriting a value placed there beforehand.
 */
package com.welvador.moadrmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MoaDrmWrapperTest {

    @Test
    public void refusedProcessResultLeavesNoStaleFields() {
        MoaDrmWrapper.getMoadrmProcessResultRtn rtn = new MoaDrmWrapper.getMoadrmProcessResultRtn();
        rtn.UUID = "stale";
        assertNotEquals(0L, MoaDrmWrapper.getMoadrmProcessResult(rtn));
        assertEquals("", rtn.UUID);
        assertEquals("", rtn.DOWN_URL);
    }
}
