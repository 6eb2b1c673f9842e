package eco.app.libropia.v2.common.util;

/**
 * show discards its message, so every call through it prints nothing.
 */
public class LibropiaLog {

    // 로그 출력 안 함
    public static void show(String message) {
    }
}
