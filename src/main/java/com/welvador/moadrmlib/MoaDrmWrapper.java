/*
 * Gives static access to the native calls in MoaDrmJni. Most methods pass their arguments straight
 * through and return the native status unchanged. getMoadrmProcessResult is the only one with
 * logic: it reads five named fields one at a time into a plain holder.
 */
package com.welvador.moadrmlib;

import android.util.Log;

public class MoaDrmWrapper{

    private final String TAG = "moadrm";
    private final String CLASS = "MoaDrmWrapper";
    private final boolean D = true;

    public static long moadrmProcess(String filePath){
        return MoaDrmJni.moadrmProcess(filePath);
    }

    public static long moadrmInitializeForUse(String p_uuid, String p_f_type, String p_package_url, String p_drm_ord, MoaDrmJni.moadrmInitializeForUseRtn pArrOut_ForPointer){
        return MoaDrmJni.moadrmInitializeForUse(p_uuid, p_f_type, p_package_url, p_drm_ord, pArrOut_ForPointer);
    }

    public static long moadrmLicense(String pointer, MoaDrmJni.moadrmLicenseRtn p_v){
        return MoaDrmJni.moadrmLicense(pointer, p_v);
    }

    /**
     * Mirrors the five field names queried below. init sets each to "", so after a call no field
     * is null.
     */
    public static class getMoadrmProcessResultRtn{
        public String UUID;
        public String F_TYPE;
        public String DOWN_URL;
        public String DRM_ORD;
        public String S_ORD;

        public void init(){
            UUID = "";
            F_TYPE = "";
            DOWN_URL = "";
            DRM_ORD = "";
            S_ORD = "";
        }
    }

    /**
     * Queries UUID, F_TYPE, DOWN_URL, DRM_ORD and S_ORD in that order. The first non-zero status
     * stops the run, clears every field and is returned. A field whose data is null or empty stays
     * "". A return of 0 means all five queries succeeded.
     */
    public static long getMoadrmProcessResult(getMoadrmProcessResultRtn rtn){
        // Clearing first means fields left unset by this call cannot hold values from an earlier
        // call.
        rtn.init();
        long ret = 0;

        MoaDrmJni.moadrmProcessResultRtn process_rtn_temp = new MoaDrmJni.moadrmProcessResultRtn();
        ret = MoaDrmJni.moadrmProcessResult("UUID", process_rtn_temp);
        if(ret != 0L){
            // Fields filled earlier in this call are wiped too, so the caller never sees a partial
            // result.
            rtn.init();
            return ret;
        }
        if(process_rtn_temp.arrFieldData == null) {
            Log.v("moadrm", "arrFieldData is null");
        }

        // new String(byte[]) decodes with the platform default charset.
        if(process_rtn_temp.arrFieldData != null && process_rtn_temp.arrFieldData.length != 0)
            rtn.UUID = new String(process_rtn_temp.arrFieldData);

        // A fresh holder per field keeps the previous field's bytes from being read again if the
        // native call leaves arrFieldData untouched.
        process_rtn_temp = new MoaDrmJni.moadrmProcessResultRtn();
        ret = MoaDrmJni.moadrmProcessResult("F_TYPE", process_rtn_temp);
        if(ret != 0L){
            rtn.init();
            return ret;
        }
        if(process_rtn_temp.arrFieldData != null && process_rtn_temp.arrFieldData.length != 0)
            rtn.F_TYPE = new String(process_rtn_temp.arrFieldData);

        process_rtn_temp = new MoaDrmJni.moadrmProcessResultRtn();
        ret = MoaDrmJni.moadrmProcessResult("DOWN_URL", process_rtn_temp);
        if(ret != 0L){
            rtn.init();
            return ret;
        }
        if(process_rtn_temp.arrFieldData != null && process_rtn_temp.arrFieldData.length != 0)
            rtn.DOWN_URL = new String(process_rtn_temp.arrFieldData);

        process_rtn_temp = new MoaDrmJni.moadrmProcessResultRtn();
        ret = MoaDrmJni.moadrmProcessResult("DRM_ORD", process_rtn_temp);
        if(ret != 0L){
            rtn.init();
            return ret;
        }
        if(process_rtn_temp.arrFieldData != null && process_rtn_temp.arrFieldData.length != 0)
            rtn.DRM_ORD = new String(process_rtn_temp.arrFieldData);

        process_rtn_temp = new MoaDrmJni.moadrmProcessResultRtn();
        ret = MoaDrmJni.moadrmProcessResult("S_ORD", process_rtn_temp);
        if(ret != 0L){
            rtn.init();
            return ret;
        }
        if(process_rtn_temp.arrFieldData != null && process_rtn_temp.arrFieldData.length != 0)
            rtn.S_ORD = new String(process_rtn_temp.arrFieldData);

        return 0;
    }

    public static boolean moadrmIsEncrypt(String filePath){
        return MoaDrmJni.moadrmIsEncrypt(filePath);
    }

    public static long moadrmFileDecrypt(String pointer, MoaDrmJni.moadrmFileDecryptRtn p_v){
        return MoaDrmJni.moadrmFileDecrypt(pointer, p_v);
    }

    /**
     * The source bytes are input only; the result comes back through p_v, as the markers state.
     */
    public static long moadrmDecryptMem(/* [in] */ byte[] p_src, /* [out] */ MoaDrmJni.moadrmDecryptMemRtn p_v){
        return MoaDrmJni.moadrmDecryptMem(p_src, p_v);
    }

    public static void moadrmFinalize(){
        MoaDrmJni.moadrmFinalize();
    }
}
