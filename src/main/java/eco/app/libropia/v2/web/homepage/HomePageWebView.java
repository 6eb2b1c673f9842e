package eco.app.libropia.v2.web.homepage;

/**
 * 도서관 홈페이지 웹뷰: 스마트도서관 웹뷰와 같은 화면 (extras webViewUrl, title, libCode, menuId).
 * 비콘 대출은 스마트도서관 메뉴(menuId)에서만 켜진다.
 */
public class HomePageWebView extends SmartLibraryWebView {

    /**
     * 웹뷰에서 받은 전자책의 다운로드(라이선스 포함)가 끝났을 때
     */
    public interface downloadFinallyListener {
        void onDownloadFinally();
    }
}
