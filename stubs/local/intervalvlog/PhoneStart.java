/*
 * Stands in for the launcher: the start command's main (exec-maven-plugin, test class path). It runs
 * PhoneScript with JUnitCore and exits non-zero when the script fails.
 */
package local.intervalvlog;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class PhoneStart {
    public static void main(String[] args) {
        // Robolectric instruments the android-all jar from the local repository itself.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(PhoneScript.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
