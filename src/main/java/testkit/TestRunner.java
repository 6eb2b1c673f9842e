package testkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the added self-tests in order and reports each as PASS or FAIL (with its cause), then a
 * summary line.
 */
public class TestRunner {

    private final List<CipherTestCase> tests = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    public void addTest(CipherTestCase test) {
        tests.add(test);
    }

    /** Runs every added test; true when all of them passed. */
    public boolean run() {
        failures.clear();
        for (CipherTestCase test : tests) {
            String label = test.getClass().getSimpleName() + " (" + test.getName() + ")";
            try {
                test.runCase();
                System.out.println("PASS " + label);
            } catch (Throwable t) {
                failures.add(label + ": " + t);
                System.out.println("FAIL " + label + ": " + t);
                t.printStackTrace(System.out);
            }
        }
        System.out.println(tests.size() + " run, " + failures.size() + " failed");
        return failures.isEmpty();
    }

    /** The failures of the last run, one line each. */
    public List<String> getFailures() {
        return failures;
    }
}
