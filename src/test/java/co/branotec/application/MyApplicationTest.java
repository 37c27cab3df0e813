/*
 * Checks that the application's default uncaught-exception handler saves the throwable's stack
 * trace into the private "STACKTRACE" preferences under the key "stacktrace".
 */
package co.branotec.application;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** A crash leaves its trace where SplashScreenActivity picks it up for upload on the next start. */
    @Test
    public void uncaughtExceptionStoresTraceForSplash() {
        MyApplication app = MyApplication.getInstance();
        // The handler is called directly rather than by throwing, so the test thread keeps running
        // and can read the stored trace afterwards.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("player crashed"));

        // The "" default means a missing entry fails the startsWith check below, with the empty
        // trace as the failure message.
        String trace = app.getSharedPreferences("STACKTRACE", Context.MODE_PRIVATE).getString("stacktrace", "");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: player crashed"));
        // The test class appears in the trace because the exception was created inside this
        // method.
        assertTrue(trace, trace.contains("MyApplicationTest"));
    }
}
