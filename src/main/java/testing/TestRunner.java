package testing;

/** Runs the cipher self-tests; see {@link testkit.TestRunner}. */
public class TestRunner extends testkit.TestRunner {

    public void add(CipherTestCase test) {
        addTest(test);
    }
}
