/*
 * Runs a list of Diagnostic tests in insertion order and records a pass count, whether any
 * critical test failed and a summary with one "name: result" line per test. Subclasses add their
 * tests in initialise, then runTests executes them. The getters report only the outcome of the
 * latest run.
 */
package zenvarix.hardware;

import java.util.Vector;

abstract class TestHarness
{
        protected TestHarness()
        {
                
        }
        
        public void addTest(Diagnostic d)
        {
                tests.add(d);
        }
        
        public abstract void initialise();

        /**
         * With no tests the fraction is 0, not 1; for example, 2 passes out of 3 gives 0.667.
         */
        public float getFractionPassed()
        {
                return tests.isEmpty() ? 0 : (float)passCount / tests.size();
        }
        
        
        /**
         * Counters and summary are reset on each call, but the test list is not. Returns true only
         * if every test passed, which also holds for an empty list.
         */
        public boolean runTests()
        {
                passCount = 0;
                summary = "";
                criticalFailure = false;
                boolean passed = true;
                for(Diagnostic d : tests)
                {
                        summary += d.getName() + ": ";
                        if ( d.runTest() )
                        {
                                summary += "ok\n";
                                passCount++;
                        }
                        else
                        {
                                summary += d.getErrorMessage() + "\n";
                                passed = false;
                                if ( d.isCritical() )
                                        criticalFailure = true;
                        }
                }  
                return passed;
        }
        
        public boolean getCriticalFailure()
        {
                return criticalFailure;
        }
        
        public String getSummary()
        {
                return summary;
        }
        
        private String summary = "";
        
        private Vector<Diagnostic> tests = new Vector<Diagnostic>();
        private int passCount;
        private boolean criticalFailure;

}
