/*
 * Static facade over the native library: each method unwraps its Java handles to raw addresses,
 * turns an EncryptionType into its int code where one is taken, makes exactly one native call
 * through XSync20APIJNI and returns its result unchanged, except getMeta, which wraps it. A
 * control context drives reading, seeking, decryption, metadata and archive-entry calls. open,
 * openZip and initialize hand whole Java objects to native code instead of addresses, while close
 * and unInitialize end a context or key object and zero its stored address. The constants arrive
 * through XdrmConstants.
 */
package com.talsara.xsync20.android.api;

public class XSync20Api implements XdrmConstants {
	/**
	 * Only the context address is sent and nothing is cached here, so each call asks native code
	 * afresh.
	 */
	public static String getCrrEntryName(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryName(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getCrrEntryOffset(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryOffset(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getCrrEntryUncompSize(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryUncompSize(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getEntryDataByIdx(XDRM_CTRL_CONTEXT aHCntx, int aIdx, String aData) {
		return XSync20APIJNI.XSYNCZIP_getEntryDataByIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aIdx, aData);
	}

	public static int getEntryDataByName(XDRM_CTRL_CONTEXT aHCntx, String aEntryName, String aData) {
		return XSync20APIJNI.XSYNCZIP_getEntryDataByName(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName, aData);
	}

	public static int getEntryFileByIdx(XDRM_CTRL_CONTEXT aHCntx, int aIdx, String aFile) {
		return XSync20APIJNI.XSYNCZIP_getEntryFileByIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aIdx, aFile);
	}

	public static int getEntryFileByName(XDRM_CTRL_CONTEXT aHCntx, String aEntryName, String aFile) {
		return XSync20APIJNI.XSYNCZIP_getEntryFileByName(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName, aFile);
	}

	public static String getEntryNameFromIdx(XDRM_CTRL_CONTEXT aHCntx, int aIdx) {
		return XSync20APIJNI.XSYNCZIP_getEntryNameFromIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aIdx);
	}

	public static String getEntryNameFromOffset(XDRM_CTRL_CONTEXT aHCntx, int aOffset) {
		return XSync20APIJNI.XSYNCZIP_getEntryNameFromOffset(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aOffset);
	}

	/**
	 * A null list goes out as address 0 via EntryNameList.getPointer; the int status is all that
	 * comes back.
	 */
	public static int getEntryNameList(XDRM_CTRL_CONTEXT aHCntx, EntryNameList aEntryNameList) {
		return XSync20APIJNI.XSYNCZIP_getEntryNameList(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryNameList.getPointer(aEntryNameList));
	}

	public static int getIndexOfEntry(XDRM_CTRL_CONTEXT aHCntx, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_getIndexOfEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName);
	}

	public static int getOffsetOfEntry(XDRM_CTRL_CONTEXT aHCntx, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_getOffsetOfEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName);
	}

	public static int getUncompSizeOfEntry(XDRM_CTRL_CONTEXT aHCntx, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_getUncompSizeOfEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName);
	}

	/**
	 * Only the context address is sent, so any position these go and goto calls move is kept by
	 * native code, not by this class, which holds no fields.
	 */
	public static int goEntryByIdx(XDRM_CTRL_CONTEXT aHCntx, int aIdx) {
		return XSync20APIJNI.XSYNCZIP_goEntryByIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aIdx);
	}

	public static int goEntryByOffset(XDRM_CTRL_CONTEXT aHCntx, int aOffset) {
		return XSync20APIJNI.XSYNCZIP_goEntryByOffset(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aOffset);
	}

	public static int goFirstEntry(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_goFirstEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int goNextEntry(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_goNextEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int goPrevEntry(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_goPrevEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int gotoEntry(XDRM_CTRL_CONTEXT aHCntx, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_gotoEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName);
	}

	/**
	 * The handle is sent both as an address and as the object itself; passing the object keeps it
	 * reachable, so it cannot be finalized while native code works with its address.
	 */
	public static int openEntryByIdx(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, int aIdx) {
		return XSync20APIJNI.XSYNCZIP_openEntryByIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, aIdx);
	}

	public static int openEntryByName(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_openEntryByName(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, aEntryName);
	}

	/**
	 * Each of the two handles travels as address plus object, in the order given.
	 */
	public static int openEntryClone(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, EntryHandle aEntryHandle2) {
		return XSync20APIJNI.XSYNCZIP_openEntryClone(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, EntryHandle.getCPtr(aEntryHandle2), aEntryHandle2);
	}

	public static int prepareEntryToSeek(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle) {
		return XSync20APIJNI.XSYNCZIP_prepareEntryToSeek(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle);
	}

	public static int readEntry(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, String aBuffer) {
		return XSync20APIJNI.XSYNCZIP_readEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, aBuffer);
	}

	public static int readEntryOffset(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, int aOffset, String aBuffer) {
		return XSync20APIJNI.XSYNCZIP_readEntryOffset(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, aOffset, aBuffer);
	}

	/**
	 * aOffset and aWhence are forwarded untouched; this class defines no origin constants, so
	 * callers supply whatever codes the native seek expects.
	 */
	public static int seekEntry(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntryHandle, int aOffset, int aWhence) {
		return XSync20APIJNI.XSYNCZIP_seekEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntryHandle), aEntryHandle, aOffset, aWhence);
	}

	/**
	 * aMode is reduced to its code, 0 for PARTIAL_ENCRYPTED and 1 for ENTIRE_ENCRYPTED, and a null
	 * aMode throws NullPointerException before any native call; aLen is sent as a long, unlike the
	 * int lengths elsewhere.
	 */
	public static int cntDecrypt(XDRM_CTRL_CONTEXT aHCntx, String aBuffer, long aLen, EncryptionType aMode) {
		return XSync20APIJNI.XDRM_CNT_Decrypt(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aBuffer, aLen, aMode.getValue());
	}

	public static int close(XDRM_CTRL_CONTEXT aHCntx) {
		// Because the reset sits in finally, the address is cleared even if the native call
		// throws, and the native status is still returned when it does not.
		try {
			return XSync20APIJNI.XSYNC_Close(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
		} finally {
			// the native context is gone after closing; drop the stale pointer
			aHCntx.setCPtr(0);
		}
	}

	public static int cntDecryptInit(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XDRM_CNT_DecryptInit(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	/**
	 * A null license reaches native code as address 0 through DrmLicense.getPointer.
	 */
	public static int drmCheck(XDRM_CTRL_CONTEXT aHCntx, DrmLicense aHLicense) {
		return XSync20APIJNI.XSYNC_DRMCheck(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), DrmLicense.getPointer(aHLicense));
	}

	public static int digCheck(int argc) {
		return XSync20APIJNI.XDRM_DIG_Check(argc);
	}

	public static int getAvailableLength(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNC_GetAvailableLength(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int devGetVidPid(String aVidPid, String aVid) {
		return XSync20APIJNI.XDRM_DevGetVIDPID(aVidPid, aVid);
	}

	public static int getLength(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNC_GetLength(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int devInfoFile(String fileName, String aVidPid) {
		return XSync20APIJNI.XDRM_DevInfoFile(fileName, aVidPid);
	}

	/**
	 * A new MetaData wraps whatever address comes back, even 0, so the result is never null; the
	 * address stays inside the wrapper, reachable only through its protected getPointer.
	 */
	public static MetaData getMeta(XDRM_CTRL_CONTEXT aHCntx, MetaTagRequest aTagRequest, MetaTagReply aTagReply) {
		return new MetaData(XSync20APIJNI.XSYNC_GetMeta(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), MetaTagRequest.getPointer(aTagRequest), MetaTagReply.getPointer(aTagReply)), true);
	}

	/**
	 * These file helpers take plain int handles and file names, never a context address.
	 */
	public static int fileClose(int hFile) {
		return XSync20APIJNI.XDRM_FileClose(hFile);
	}

	public static int isDrmFile(String fileName) {
		return XSync20APIJNI.XSYNC_ISDRMFile(fileName);
	}

	public static int fileOpen(String fileName) {
		return XSync20APIJNI.XDRM_FileOpen(fileName);
	}

	/**
	 * Unlike the other context methods, the context goes in as the object itself, not its address;
	 * the key object becomes an address and a null license becomes 0.
	 */
	public static int open(XDRM_KEYOBJ aHKeyObj, String aFile, DrmLicense aHLicense, XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNC_Open(XDRM_KEYOBJ.getCPtr(aHKeyObj), aFile, DrmLicense.getPointer(aHLicense), aHCntx);
	}

	/**
	 * The byte array is passed as is, with no separate length, so its length is the only size
	 * native code receives.
	 */
	public static int fileRead(int hFile, byte[] buff) {
		return XSync20APIJNI.XDRM_FileRead(hFile, buff);
	}

	/**
	 * Passes a native ReadBuffer address plus an explicit aLen, whereas fread uses a Java array; a
	 * null aBuffer becomes 0 and a null aMode throws NullPointerException.
	 */
	public static int read(XDRM_CTRL_CONTEXT aHCntx, ReadBuffer aBuffer, int aLen, EncryptionType aMode) {
		return XSync20APIJNI.XSYNC_Read(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), ReadBuffer.getPointer(aBuffer), aLen, aMode.getValue());
	}

	public static int fileSeek(int hFile, int Offset, int whence) {
		return XSync20APIJNI.XDRM_FileSeek(hFile, Offset, whence);
	}

	/**
	 * As in fileRead, no length is passed, so the array's own length bounds the call; aMode
	 * becomes its int code.
	 */
	public static int fread(XDRM_CTRL_CONTEXT aHCntx, byte[] aBuffer, EncryptionType aMode) {
		return XSync20APIJNI.XSYNC_fread(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aBuffer, aMode.getValue());
	}

	public static int fileTell(int hFile) {
		return XSync20APIJNI.XDRM_FileTell(hFile);
	}

	public static int seek(XDRM_CTRL_CONTEXT aHCntx, int aOffset, int aWhence) {
		return XSync20APIJNI.XSYNC_fseek(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aOffset, aWhence);
	}

	public static int getMetaLength(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XDRM_HDR_GetMetaLength(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int tell(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNC_ftell(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int verifyHeader(XDRM_CTRL_CONTEXT aHCntx, String aMasKey) {
		return XSync20APIJNI.XDRM_HDR_Verify(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aMasKey);
	}

	/**
	 * Returns nothing, so this call gives no status to check.
	 */
	public static void registerIoFunctions() {
		XSync20APIJNI.registerIOFuncPtrsForZlib();
	}

	/**
	 * The key object goes in as the object itself, as open does with the context, while the server
	 * address string and flags pass unchanged.
	 */
	public static int initialize(String aDrmServerUrl, XDRM_KEYOBJ aKeyObj, int aFlags) {
		return XSync20APIJNI.XDRM_Initialize(aDrmServerUrl, aKeyObj, aFlags);
	}

	/**
	 * A null license becomes address 0; DeviceId and licenseUrl pass as given.
	 */
	public static int verifyLicense(XDRM_CTRL_CONTEXT aHCntx, DrmLicense aDrmLicense, String DeviceId, String licenseUrl) {
		return XSync20APIJNI.XDRM_LIC_Verify(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), DrmLicense.getPointer(aDrmLicense), DeviceId, licenseUrl);
	}

	public static int mtpDevGetVidPid(String inSerial, String inInterfaceString) {
		return XSync20APIJNI.XDRM_MTPDevGetVIDPID(inSerial, inInterfaceString);
	}

	public static int unInitialize(XDRM_KEYOBJ aHKeyObj) {
		try {
			// Runs in finally, so the key object's address is cleared even if the native call
			// throws; open and openZip unwrap that same stored address.
			return XSync20APIJNI.XDRM_UnInitialize(XDRM_KEYOBJ.getCPtr(aHKeyObj));
		} finally {
			// the native key object is released; drop the stale pointer
			aHKeyObj.setCPtr(0);
		}
	}

	/**
	 * Same argument handling as open, routed to XSYNCZIP_Open, the native prefix shared by the
	 * entry methods in this class.
	 */
	public static int openZip(XDRM_KEYOBJ aHKeyObj, String aFile, DrmLicense aHLicense, XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_Open(XDRM_KEYOBJ.getCPtr(aHKeyObj), aFile, DrmLicense.getPointer(aHLicense), aHCntx);
	}

	/**
	 * Sends the handle as address and object, matching the openEntry methods.
	 */
	public static int closeEntry(XDRM_CTRL_CONTEXT aHCntx, EntryHandle aEntry) {
		return XSync20APIJNI.XSYNCZIP_closeEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), EntryHandle.getCPtr(aEntry), aEntry);
	}

	public static int displaySummary(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_diplaySummary(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getAllEntriesCounts(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getAllEntriesCounts(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getAllEntryFiles(XDRM_CTRL_CONTEXT aHCntx, String aTargetDir) {
		return XSync20APIJNI.XSYNCZIP_getAllEntryFiles(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aTargetDir);
	}

	public static int getCompSizeOfEntry(XDRM_CTRL_CONTEXT aHCntx, String aEntryName) {
		return XSync20APIJNI.XSYNCZIP_getCompSizeOfEntry(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aEntryName);
	}

	public static int getCrrEntryCompSize(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryCompSize(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

	public static int getCrrEntryData(XDRM_CTRL_CONTEXT aHCntx, String aData) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryData(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aData);
	}

	public static int getCrrEntryFile(XDRM_CTRL_CONTEXT aHCntx, String aTargetDir) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryFile(XDRM_CTRL_CONTEXT.getCPtr(aHCntx), aTargetDir);
	}

	public static int getCrrEntryIdx(XDRM_CTRL_CONTEXT aHCntx) {
		return XSync20APIJNI.XSYNCZIP_getCrrEntryIdx(XDRM_CTRL_CONTEXT.getCPtr(aHCntx));
	}

}
