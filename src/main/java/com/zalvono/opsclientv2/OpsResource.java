package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;

/**
 * OPS Pdf 시스템 리소스 객체
 */
public class OpsResource extends OpsResource_super {

    /**
     * 시스템 리소스 객체 구동<br>
     *
     * @param nativePtr       시스템 리소스 Internal Class Native Pointer
     * @param parentNativePtr 시스템 리소스 객체가 파생 생성된 상위 객체 Native Pointer
     * @param path  시스템 리소스 path
     */
    protected OpsResource(long nativePtr, long parentNativePtr, String path) {
        // Adds no state of its own; every method below only forwards to OpsResource_super.
        super(nativePtr, parentNativePtr, path);
    }

    /**
     * Seek passes ordinal() to native, so declaration order must match the stored values 0, 1 and
     * 2 for the two to agree.
     */
    public enum OpsSeek {
        BEG(0),
        CUR(1),
        END(2);

        private final int value;

        OpsSeek(int value) {
            this.value = value;
        }

        /**
         * 정수 값 반환.
         *
         * @return An integer representation of the enum.
         */
        int toInt() {
            // Equals the ordinal for every constant. Seek sends the ordinal rather than this
            // value, so changing a value alone does not change what native receives.
            return value;
        }
    }

    /**
     * OPS Pdf 리소스 객체 닫기
     * <br>
     *
     * @return OpsResult 결과 값
     */
    @Override
    public OpsResult close() {
        // Forwards to super with no added checks; the other overrides below do the same.
        return super.close();
    }

    /**
     * OPS Pdf 리소스 객체에서 최근 발생한 오류 메세지 반환
     *
     * @return 발생한 오류항목에 대한 오류 메세지
     */
    @Override
    public String getLastErrorMsg() {
        return super.getLastErrorMsg();
    }

    /**
     * OPS Pdf 시스템 리소스 객체의 전체 Byte 취득<br>
     *
     * @return 전체 Byte
     * @throws OpsSystemException OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    @Override
    public long getSize() throws OpsSystemException, OpsResourceException {
        return super.getSize();
    }

    /**
     * OPS Pdf 시스템 리소스 객체의 구동 상태 확인(열기 상태 리턴).<br>
     *
     * @return OPS 시스템 리소스 열기 상태
     */
    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    /**
     * OPS Pdf 시스템 리소스 객체에서 Byte 단위로 읽기<br>
     *
     * @param buffer 읽은 자료를 담을 byte[] 배열
     * @param size   읽을 Byte 수
     * @return 읽혀진 바이트의 수
     * @throws OpsSystemException OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    @Override
    public long read(byte[] buffer, long size) throws OpsSystemException, OpsResourceException {
        return super.read(buffer, size);
    }

    /**
     * OPS Pdf 시스템 리소스 파일 포인터 이동<br>
     *
     * @param size            시스템 리소스 파일 포인터가 size 만큼 이동
     * @param option          기준 위치 enum 객체 (BEG, CUR, END)
     * @return seek 결과 값
     * @throws OpsSystemException OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    @Override
    public int seek(long size, OpsSeek option) throws OpsSystemException, OpsResourceException {
        return super.seek(size, option);
    }

    /**
     * 내부에서 관리하는 C++ 버전을 확인합니다
     *
     * @return 버전값
     */
    @Override
    public long version() {
        return super.version();
    }

    /**
     * 내부에서 관리하는 C++버전을 텍스트로 확인
     *
     * @return 버전 텍스트
     */
    @Override
    public String versionText() {
        return super.versionText();
    }
}
