package testframework;

/** Runs the PRNG self-tests; see {@link testkit.TestRunner}. */
public class TestRunner extends testkit.TestRunner {
}
