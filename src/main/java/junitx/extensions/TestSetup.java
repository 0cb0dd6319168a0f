package junitx.extensions;

import junit.extensions.TestDecorator;
import junit.framework.Protectable;
import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Methods which are run before and after all the tests.
 */
public class TestSetup extends TestDecorator {
    /**
     * Create a new TestSetup.
     */
    public TestSetup(Test test) {
        super(test);
    }

    /**
     * run the test case
     */
    @Override
    public void run(final TestResult result) {
        // setUp and tearDown run once around the whole decorated test. tearDown runs even when
        // setUp or the tests throw. If setUp throws, the tests are skipped.
        Protectable p= new Protectable() {
            public void protect() throws Exception {
                try {
                    setUp();
                    basicRun(result);
                } finally {
                    tearDown();
                }
            }
        };

        // runProtected records any exception as an error in result instead of letting it
        // propagate.
        result.runProtected(this, p);
    }

    /**
     * Template Method to support setUp method.
     */
    protected void setUp() throws Exception {
    }

    /**
     * Template Method to support tearDown method.
     */
    protected void tearDown() throws Exception {
    }
}
