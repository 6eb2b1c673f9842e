package com.talsara.xsync.core;

/**
 * 압축 파일 해제 관련 예외 클래스
 *
 */
public class XSyncZipExtractException extends Exception {
	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = -6480190346534143443L;
	
	/**
	 * 동일한 폴더가 존재하는 경우
	 */
	public static final int ALREADY_EXISTS_DIRECTORY = 1000;
	
	/**
	 * 동일한 파일이 존재하는 경우
	 */
	public static final int ALREADY_EXISTS_FILE = 1001;
	
	/**
	 * 폴더 생성 중 실패한 경우
	 */
	public static final int CAN_NOT_CREATE_DIRECTORY = 1002;
	
	/**
	 * 파일 생성 중 실패한 경우
	 */
	public static final int CAN_NOT_CREATE_FILE = 1003;
	
	/**
	 * 패키지 내부 알 수 없는 에러가 발생한 경우
	 */
	public static final int INTERNAL_ERROR = 1100;
	
	private int errorCode;
	
	/**
	 * XSync 패키지 해제 관련 예외 객체를 생성한다.
	 * 
	 * @param errCode 에러 코드
	 * @param errMessage 에러 사유
	 * @see com.talsara.xsync.core.XSyncZipExtractException
	 */
	public XSyncZipExtractException(int errCode, String errMessage) {
		super(errMessage);
		errorCode = errCode;
	}
	
	/**
	 * 에러 코드를 반환한다.
	 * 
	 * @return 에러 코드
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
