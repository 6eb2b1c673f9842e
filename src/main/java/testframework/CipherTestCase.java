package testframework;

/**
 * The self-test base under the hook names of the PRNG tests: {@link #init()} and {@link #close()}
 * around {@link #runTest()}, with {@link #runAsMcfAutoTest} to run only the known-answer case.
 */
public abstract class CipherTestCase extends testkit.CipherTestCase {

    /** Set when run as the module's automatic self-test: only the known-answer cases run. */
    public boolean runAsMcfAutoTest;

    public CipherTestCase(String name) {
        super(name);
    }

    public void init() {
    }

    public void close() {
    }

    public void runTest() throws Exception {
    }

    @Override
    public void setUp() {
        init();
    }

    @Override
    public void tearDown() {
        close();
    }

    @Override
    public void runAllTests() throws Exception {
        runTest();
    }

    public void logBytes(byte[] bytes) {
        dump(bytes);
    }
}
