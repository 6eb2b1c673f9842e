// Stand-in for the XSync 2.0 SDK's JNI class (its native library is not here). Without the native
// side no native key object, context or struct is ever made: every allocation gives the null
// pointer 0, field reads give 0 or null, writes are dropped, constants read 0 or null, and every
// SDK call (initialize, open, licence verify, read, decrypt, zip access) answers NOT_LOADED, a
// failure status that XSyncException.checkError reports. The Java-side cipher (running mode 1)
// does not use this class.
package com.talsara.xsync20.android.api;

public class XSync20APIJNI {
	/** The failure status of every SDK call: XDRM_E_FAIL, as the native side reports it (an int). */
	static final int NOT_LOADED = (int) 0x80004005L;

	/**
	 * In the SDK's JNI class these methods are native and run in its library, with each _get and
	 * _set pair reading or writing a field of the struct at the address in its first argument;
	 * here each has a Java body, so a read gives a fixed 0 or null whatever that address is, and a
	 * write is dropped.
	 */
	public static int BUFFERSIZE_get() { return 0; }
	public static int EntryHandle_compSize_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_compSize_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_compression_method_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_compression_method_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_crc_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_crc_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_crrPos_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_crrPos_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_didRandomAccess_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_didRandomAccess_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_dosDate_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_dosDate_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_endOffsetOnEntireFile_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_endOffsetOnEntireFile_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_endPos_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_endPos_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_external_fa_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_external_fa_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_flag_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_flag_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_idx_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_idx_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static long EntryHandle_index_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_index_set(long jarg1, EntryHandle jarg2, long jarg3) {}
	public static int EntryHandle_internal_fa_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_internal_fa_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_isAbleToRandomAccess_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_isAbleToRandomAccess_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_isDir_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_isDir_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static String EntryHandle_name_get(long jarg1, EntryHandle jarg2) { return null; }
	public static void EntryHandle_name_set(long jarg1, EntryHandle jarg2, String jarg3) {}
	public static int EntryHandle_offsetOnEntireFile_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_offsetOnEntireFile_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int EntryHandle_prePos_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_prePos_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static long EntryHandle_readInfo_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_readInfo_set(long jarg1, EntryHandle jarg2, long jarg3) {}
	public static int EntryHandle_uncompSize_get(long jarg1, EntryHandle jarg2) { return 0; }
	public static void EntryHandle_uncompSize_set(long jarg1, EntryHandle jarg2, int jarg3) {}
	public static int MAS_SIGN_SIZE_get() { return 0; }
	public static int MAX_MACHINE_SEED_SIZE_get() { return 0; }
	public static int RC4_TABLESIZE_get() { return 0; }
	public static long XDRMFILETIME_dwHighDateTime_get(long jarg1, XDRMFILETIME jarg2) { return 0; }
	public static void XDRMFILETIME_dwHighDateTime_set(long jarg1, XDRMFILETIME jarg2, long jarg3) {}
	public static long XDRMFILETIME_dwLowDateTime_get(long jarg1, XDRMFILETIME jarg2) { return 0; }
	public static void XDRMFILETIME_dwLowDateTime_set(long jarg1, XDRMFILETIME jarg2, long jarg3) {}
	public static int XDRMSYSTEMTIME_wDayOfWeek_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wDayOfWeek_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wDay_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wDay_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wHour_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wHour_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wMilliseconds_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wMilliseconds_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wMinute_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wMinute_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wMonth_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wMonth_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wSecond_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wSecond_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRMSYSTEMTIME_wYear_get(long jarg1, XDRMSYSTEMTIME jarg2) { return 0; }
	public static void XDRMSYSTEMTIME_wYear_set(long jarg1, XDRMSYSTEMTIME jarg2, int jarg3) {}
	public static int XDRM_CNT_Decrypt(long jarg1, String jarg2, long jarg3, int jarg4) { return NOT_LOADED; }
	public static int XDRM_CNT_DecryptInit(long jarg1) { return NOT_LOADED; }
	public static int XDRM_CRYPTO_BLKSIZE_get() { return 0; }
	public static long XDRM_CTRL_CONTEXT_bDecryptInited_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_bDecryptInited_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_bLicValid_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_bLicValid_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_bProtected_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_bProtected_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_dwHdrOffset_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_dwHdrOffset_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_dwXDRMHdrSize_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_dwXDRMHdrSize_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_dwXDRMLicSize_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_dwXDRMLicSize_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static int XDRM_CTRL_CONTEXT_hOpenedFile_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_hOpenedFile_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, int jarg3) {}
	public static int XDRM_CTRL_CONTEXT_m_lFileSize_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_m_lFileSize_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, int jarg3) {}
	public static int XDRM_CTRL_CONTEXT_m_nLicLen_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_m_nLicLen_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, int jarg3) {}
	public static int XDRM_CTRL_CONTEXT_m_nMetaLen_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_m_nMetaLen_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, int jarg3) {}
	public static long XDRM_CTRL_CONTEXT_m_pKeyObj_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_m_pKeyObj_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static String XDRM_CTRL_CONTEXT_m_pcLicense_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return null; }
	public static void XDRM_CTRL_CONTEXT_m_pcLicense_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, String jarg3) {}
	public static String XDRM_CTRL_CONTEXT_m_pcMeta_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return null; }
	public static void XDRM_CTRL_CONTEXT_m_pcMeta_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, String jarg3) {}
	public static long XDRM_CTRL_CONTEXT_m_rc4State_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_m_rc4State_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3, XDRM_RC4_STATE jarg4) {}
	public static long XDRM_CTRL_CONTEXT_pZipFile_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_pZipFile_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_strDomainName_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_strDomainName_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static long XDRM_CTRL_CONTEXT_zipFile_get(long jarg1, XDRM_CTRL_CONTEXT jarg2) { return 0; }
	public static void XDRM_CTRL_CONTEXT_zipFile_set(long jarg1, XDRM_CTRL_CONTEXT jarg2, long jarg3) {}
	public static int XDRM_DIG_Check(int jarg1) { return NOT_LOADED; }
	public static int XDRM_DevGetVIDPID(String jarg1, String jarg2) { return NOT_LOADED; }
	public static int XDRM_DevInfoFile(String jarg1, String jarg2) { return NOT_LOADED; }
	public static int XDRM_FileClose(int jarg1) { return NOT_LOADED; }
	public static int XDRM_FileOpen(String jarg1) { return NOT_LOADED; }
	public static int XDRM_FileRead(int jarg1, byte[] jarg2) { return NOT_LOADED; }
	public static int XDRM_FileSeek(int jarg1, int jarg2, int jarg3) { return NOT_LOADED; }
	public static int XDRM_FileTell(int jarg1) { return NOT_LOADED; }
	public static long XDRM_GUID_Data1_get(long jarg1, XDRM_GUID jarg2) { return 0; }
	public static void XDRM_GUID_Data1_set(long jarg1, XDRM_GUID jarg2, long jarg3) {}
	public static int XDRM_GUID_Data2_get(long jarg1, XDRM_GUID jarg2) { return 0; }
	public static void XDRM_GUID_Data2_set(long jarg1, XDRM_GUID jarg2, int jarg3) {}
	public static int XDRM_GUID_Data3_get(long jarg1, XDRM_GUID jarg2) { return 0; }
	public static void XDRM_GUID_Data3_set(long jarg1, XDRM_GUID jarg2, int jarg3) {}
	public static long XDRM_GUID_Data4_get(long jarg1, XDRM_GUID jarg2) { return 0; }
	public static void XDRM_GUID_Data4_set(long jarg1, XDRM_GUID jarg2, long jarg3) {}
	public static int XDRM_HDR_GetMetaLength(long jarg1) { return NOT_LOADED; }
	public static int XDRM_HDR_Verify(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XDRM_ID_SIZE_get() { return 0; }
	public static long XDRM_ID_rgb_get(long jarg1, XDRM_ID jarg2) { return 0; }
	public static void XDRM_ID_rgb_set(long jarg1, XDRM_ID jarg2, long jarg3) {}
	public static int XDRM_Initialize(String jarg1, XDRM_KEYOBJ jarg2, int jarg3) { return NOT_LOADED; }
	public static long XDRM_KEYOBJ_CEK_Content_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_CEK_Content_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static long XDRM_KEYOBJ_CEK_Hdr_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_CEK_Hdr_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static long XDRM_KEYOBJ_CEK_Lic_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_CEK_Lic_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static long XDRM_KEYOBJ_CEK_Status_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_CEK_Status_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static long XDRM_KEYOBJ_fKeyInited_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_fKeyInited_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static long XDRM_KEYOBJ_keysize_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_keysize_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3, XDRM_KEYSIZE jarg4) {}
	public static String XDRM_KEYOBJ_lpSeed_get(long jarg1, XDRM_KEYOBJ jarg2) { return null; }
	public static void XDRM_KEYOBJ_lpSeed_set(long jarg1, XDRM_KEYOBJ jarg2, String jarg3) {}
	public static long XDRM_KEYOBJ_nSeedSize_get(long jarg1, XDRM_KEYOBJ jarg2) { return 0; }
	public static void XDRM_KEYOBJ_nSeedSize_set(long jarg1, XDRM_KEYOBJ jarg2, long jarg3) {}
	public static short XDRM_KEYSIZE_nContentKeySize_get(long jarg1, XDRM_KEYSIZE jarg2) { return 0; }
	public static void XDRM_KEYSIZE_nContentKeySize_set(long jarg1, XDRM_KEYSIZE jarg2, short jarg3) {}
	public static short XDRM_KEYSIZE_nHdrKeySize_get(long jarg1, XDRM_KEYSIZE jarg2) { return 0; }
	public static void XDRM_KEYSIZE_nHdrKeySize_set(long jarg1, XDRM_KEYSIZE jarg2, short jarg3) {}
	public static short XDRM_KEYSIZE_nLicKeySize_get(long jarg1, XDRM_KEYSIZE jarg2) { return 0; }
	public static void XDRM_KEYSIZE_nLicKeySize_set(long jarg1, XDRM_KEYSIZE jarg2, short jarg3) {}
	public static short XDRM_KEYSIZE_nStatusKeySize_get(long jarg1, XDRM_KEYSIZE jarg2) { return 0; }
	public static void XDRM_KEYSIZE_nStatusKeySize_set(long jarg1, XDRM_KEYSIZE jarg2, short jarg3) {}
	public static int XDRM_LIC_Verify(long jarg1, long jarg2, String jarg3, String jarg4) { return NOT_LOADED; }
	public static int XDRM_MTPDevGetVIDPID(String jarg1, String jarg2) { return NOT_LOADED; }
	public static String XDRM_PID_get() { return null; }
	public static long XDRM_RC4_STATE_State_get(long jarg1, XDRM_RC4_STATE jarg2) { return 0; }
	public static void XDRM_RC4_STATE_State_set(long jarg1, XDRM_RC4_STATE jarg2, long jarg3) {}
	public static short XDRM_RC4_STATE_i_get(long jarg1, XDRM_RC4_STATE jarg2) { return 0; }
	public static void XDRM_RC4_STATE_i_set(long jarg1, XDRM_RC4_STATE jarg2, short jarg3) {}
	public static short XDRM_RC4_STATE_j_get(long jarg1, XDRM_RC4_STATE jarg2) { return 0; }
	public static void XDRM_RC4_STATE_j_set(long jarg1, XDRM_RC4_STATE jarg2, short jarg3) {}
	public static int XDRM_SIGN_SIZE_get() { return 0; }
	public static int XDRM_UnInitialize(long jarg1) { return NOT_LOADED; }
	public static String XDRM_VID_get() { return null; }
	public static int XSYNCZIP_Open(long jarg1, String jarg2, long jarg3, XDRM_CTRL_CONTEXT jarg4) { return NOT_LOADED; }
	public static int XSYNCZIP_closeEntry(long jarg1, long jarg2, EntryHandle jarg3) { return NOT_LOADED; }
	public static int XSYNCZIP_diplaySummary(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_getAllEntriesCounts(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_getAllEntryFiles(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getCompSizeOfEntry(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getCrrEntryCompSize(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_getCrrEntryData(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getCrrEntryFile(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getCrrEntryIdx(long jarg1) { return NOT_LOADED; }
	public static String XSYNCZIP_getCrrEntryName(long jarg1) { return null; }
	public static int XSYNCZIP_getCrrEntryOffset(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_getCrrEntryUncompSize(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_getEntryDataByIdx(long jarg1, int jarg2, String jarg3) { return NOT_LOADED; }
	public static int XSYNCZIP_getEntryDataByName(long jarg1, String jarg2, String jarg3) { return NOT_LOADED; }
	public static int XSYNCZIP_getEntryFileByIdx(long jarg1, int jarg2, String jarg3) { return NOT_LOADED; }
	public static int XSYNCZIP_getEntryFileByName(long jarg1, String jarg2, String jarg3) { return NOT_LOADED; }
	public static String XSYNCZIP_getEntryNameFromIdx(long jarg1, int jarg2) { return null; }
	public static String XSYNCZIP_getEntryNameFromOffset(long jarg1, int jarg2) { return null; }
	public static int XSYNCZIP_getEntryNameList(long jarg1, long jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getIndexOfEntry(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getOffsetOfEntry(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_getUncompSizeOfEntry(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_goEntryByIdx(long jarg1, int jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_goEntryByOffset(long jarg1, int jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_goFirstEntry(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_goNextEntry(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_goPrevEntry(long jarg1) { return NOT_LOADED; }
	public static int XSYNCZIP_gotoEntry(long jarg1, String jarg2) { return NOT_LOADED; }
	public static int XSYNCZIP_openEntryByIdx(long jarg1, long jarg2, EntryHandle jarg3, int jarg4) { return NOT_LOADED; }
	public static int XSYNCZIP_openEntryByName(long jarg1, long jarg2, EntryHandle jarg3, String jarg4) { return NOT_LOADED; }
	public static int XSYNCZIP_openEntryClone(long jarg1, long jarg2, EntryHandle jarg3, long jarg4, EntryHandle jarg5) { return NOT_LOADED; }
	public static int XSYNCZIP_prepareEntryToSeek(long jarg1, long jarg2, EntryHandle jarg3) { return NOT_LOADED; }
	public static int XSYNCZIP_readEntry(long jarg1, long jarg2, EntryHandle jarg3, String jarg4) { return NOT_LOADED; }
	public static int XSYNCZIP_readEntryOffset(long jarg1, long jarg2, EntryHandle jarg3, int jarg4, String jarg5) { return NOT_LOADED; }
	public static int XSYNCZIP_seekEntry(long jarg1, long jarg2, EntryHandle jarg3, int jarg4, int jarg5) { return NOT_LOADED; }
	public static int XSYNC_Close(long jarg1) { return NOT_LOADED; }
	public static int XSYNC_DRMCheck(long jarg1, long jarg2) { return NOT_LOADED; }
	public static int XSYNC_GetAvailableLength(long jarg1) { return NOT_LOADED; }
	public static int XSYNC_GetLength(long jarg1) { return NOT_LOADED; }
	public static long XSYNC_GetMeta(long jarg1, long jarg2, long jarg3) { return 0; }
	public static int XSYNC_ISDRMFile(String jarg1) { return NOT_LOADED; }
	public static int XSYNC_Open(long jarg1, String jarg2, long jarg3, XDRM_CTRL_CONTEXT jarg4) { return NOT_LOADED; }
	public static int XSYNC_Read(long jarg1, long jarg2, int jarg3, int jarg4) { return NOT_LOADED; }
	public static int XSYNC_fread(long jarg1, byte[] jarg2, int jarg3) { return NOT_LOADED; }
	public static int XSYNC_fseek(long jarg1, int jarg2, int jarg3) { return NOT_LOADED; }
	public static int XSYNC_ftell(long jarg1) { return NOT_LOADED; }
	/**
	 * In the SDK these free the native struct at the given address; here they do nothing, as the
	 * new_ methods below never allocate and only ever give 0.
	 */
	public static void delete_EntryHandle(long jarg1) {}
	public static void delete_XDRMFILETIME(long jarg1) {}
	public static void delete_XDRMSYSTEMTIME(long jarg1) {}
	public static void delete_XDRM_GUID(long jarg1) {}
	public static void delete_XDRM_ID(long jarg1) {}
	public static void delete_XDRM_KEYSIZE(long jarg1) {}
	public static void delete_XDRM_RC4_STATE(long jarg1) {}
	public static long new_EntryHandle() { return 0; }
	public static long new_XDRMFILETIME() { return 0; }
	public static long new_XDRMSYSTEMTIME() { return 0; }
	public static long new_XDRM_GUID() { return 0; }
	public static long new_XDRM_ID() { return 0; }
	public static long new_XDRM_KEYSIZE() { return 0; }
	public static long new_XDRM_RC4_STATE() { return 0; }
	public static void registerIOFuncPtrsForZlib() {}
}
