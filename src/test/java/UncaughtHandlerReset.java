import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The test host's part for the app's crash handler. Each test starts a new WFApp, whose onCreate
 * installs its CrashHandler over the default handler it finds; in one JVM the handler would become its
 * own previous handler (the app's process starts once, the tests' JVM does not) and a background thread
 * that outlives its test would recurse in it. So before each test the default handler is the host's
 * own again: it prints the crash and ends the crashed thread there, as the process would be gone,
 * so the app's handler never reaches its System.exit in the tests' JVM.
 */
public class UncaughtHandlerReset extends RunListener {

    private static final Thread.UncaughtExceptionHandler HOST = (thread, e) -> {
        System.err.println("== crash in " + thread.getName() + " (its test has ended or will fail)");
        e.printStackTrace();
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
                // the process is gone: this thread never goes on
            }
        }
    };

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(HOST);
    }
}
