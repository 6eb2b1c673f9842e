package testing;

/**
 * The self-test base under the hook names of the cipher tests: {@link #init()} and
 * {@link #release()} around {@link #runAll()} (besides the inherited hooks), with
 * {@link #quickMode} to run only each test's core cases.
 */
public abstract class CipherTestCase extends testkit.CipherTestCase {

    /** Set to run only the cases a test keeps for a quick run. */
    public boolean quickMode;

    public CipherTestCase(String name) {
        super(name);
    }

    public void init() {
    }

    public void release() {
    }

    public void runAll() throws Exception {
    }

    @Override
    public void setUp() {
        init();
    }

    @Override
    public void tearDown() {
        release();
    }

    @Override
    public void runAllTests() throws Exception {
        runAll();
    }

    public void logOutput(byte[] bytes) {
        dump(bytes);
    }

    public void assertLength(int expected, int actual) {
        assertEquals(expected, actual);
    }

    public void checkResult(String expected, String actual) {
        assertEquals(expected, actual);
    }
}
