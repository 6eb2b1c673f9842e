package testkit;

import dorlato.util.HexCodec;

/**
 * Base of the crypto module's known-answer self-tests. {@link TestRunner} calls {@link #setUp()},
 * then the run hooks {@link #runAllTests()}, {@link #runTests()} and {@link #runSignatureTest()}
 * (a test overrides the one it uses), then {@link #tearDown()}. A failed assertion throws
 * {@link AssertionError}; any exception a hook throws fails the test.
 */
public abstract class CipherTestCase {

    /** Set to also run the cases a test marks as extended. */
    public boolean extendedTests;

    private final String name;

    public CipherTestCase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    public void runAllTests() throws Exception {
    }

    public void runTests() throws Exception {
    }

    public void runSignatureTest() throws Exception {
    }

    /** One run of the test: set-up, the run hooks, tear-down. */
    void runCase() throws Exception {
        setUp();
        try {
            runAllTests();
            runTests();
            runSignatureTest();
        } finally {
            tearDown();
        }
    }

    public void log(String message) {
        System.out.println(message);
    }

    public void print(String message) {
        log(message);
    }

    public void dump(byte[] bytes) {
        log(bytes == null ? "null" : HexCodec.toHex(bytes));
    }

    public void printBytes(byte[] bytes) {
        dump(bytes);
    }

    public void assertEquals(int expected, int actual) {
        if (expected != actual) {
            fail(String.valueOf(expected), String.valueOf(actual));
        }
    }

    public void assertEquals(String expected, String actual) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail(expected, actual);
        }
    }

    public void assertEquals(boolean expected, boolean actual) {
        if (expected != actual) {
            fail(String.valueOf(expected), String.valueOf(actual));
        }
    }

    public void assertBooleanEquals(boolean expected, boolean actual) {
        assertEquals(expected, actual);
    }

    public void assertStringEquals(String expected, String actual) {
        assertEquals(expected, actual);
    }

    public void assertBytesEquals(byte[] expected, byte[] actual) {
        if (!java.util.Arrays.equals(expected, actual)) {
            fail(expected == null ? null : HexCodec.toHex(expected),
                    actual == null ? null : HexCodec.toHex(actual));
        }
    }

    private static void fail(String expected, String actual) {
        throw new AssertionError("expected <" + expected + "> but was <" + actual + ">");
    }
}
