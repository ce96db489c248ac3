/*
 * Checks crash reporting: after sign-in the application's default uncaught exception handler is an
 * UncaughtExceptionHandler, and a thread that throws leads to an error.logError call carrying the
 * exception text, the app version, the stack trace and a log section. The second test builds a
 * handler with a second handler to run after it, and checks that the report has been sent by the
 * time that second handler runs. reports picks this run's error.logError calls out of the server's
 * calls by the signed-in token.
 */
package com.pelbetix.services;

import com.pelbetix.AppHost;
import com.pelbetix.PelbetixApplication;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends AppHost {

    @Test
    public void anUncaughtExceptionIsReportedWithTheVersionAndTheLog() throws Exception {
        signIn();
        assertTrue(app instanceof PelbetixApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);

        final Thread crashing = new Thread(() -> {
            throw new IllegalStateException("the meter broke");
        });
        // The exception is thrown on its own thread, and join returns once that thread has died,
        // so its uncaught handler has been called.
        crashing.start();
        crashing.join();

        // The host keeps one process for all tests, so the handlers of earlier tests' applications
        // are chained behind this one; this run's report is the one with this run's token.
        final String token = prefs().getString("token", null);
        waitFor("the crash report", () -> reports(token).size() > 0);
        // Exactly one report carries this run's token, so one crash gives one report.
        assertEquals(1, reports(token).size());
        final JSONObject params = reports(token).get(0);
        final String report = params.getString("error");
        // The report starts with the exception's toString, then the version in parentheses,
        // beginning with the version code 35.
        assertTrue(report, report.startsWith("java.lang.IllegalStateException: the meter broke (version-35/2.0.35"));
        assertTrue(report, report.contains("at com.pelbetix.services.CrashReportTest"));
        assertTrue(report, report.contains("\n\nLogCat:\n"));
    }

    @Test
    public void theHandlerBeforeItRunsOnlyOnceTheReportIsSent() throws Exception {
        signIn();
        final String token = prefs().getString("token", null);
        // -1 marks "not run yet", and the one-element array lets the lambda write the count back.
        final int[] sentBefore = {-1};
        final Thread crashing = new Thread(() -> {
            throw new IllegalStateException("the meter broke");
        });
        // The second argument is the handler run after the report; it records how many of this
        // run's reports the server had at that moment.
        crashing.setUncaughtExceptionHandler(new UncaughtExceptionHandler(app, (thread, e) -> sentBefore[0] = reports(token).size()));
        crashing.start();
        crashing.join();
        // A count of 1 shows the report had reached the server before that handler ran.
        assertEquals(1, sentBefore[0]);
    }

    private List<JSONObject> reports(String token) {
        final List<JSONObject> reports = new ArrayList<>();
        for (JSONObject call : server.calls("error.logError")) {
            // Calls with no token or another run's token give a different string and are skipped.
            if (token.equals(call.optJSONObject("params").optString("token"))) {
                reports.add(call.optJSONObject("params"));
            }
        }
        return reports;
    }
}
