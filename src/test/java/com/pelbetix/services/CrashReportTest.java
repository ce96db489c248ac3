package com.pelbetix.services;

import com.pelbetix.AppHost;
import com.pelbetix.PelbetixApplication;

import org.json.JSONObject;
import org.junit.Test;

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
        crashing.start();
        crashing.join();

        waitFor("the crash report", () -> calls("error.logError").length() > 0);
        assertEquals(1, calls("error.logError").length());
        final JSONObject params = calls("error.logError").getJSONObject(0).getJSONObject("params");
        assertEquals(prefs().getString("token", null), params.getString("token"));
        final String report = params.getString("error");
        assertTrue(report, report.startsWith("java.lang.IllegalStateException: the meter broke (version-35/2.0.35"));
        assertTrue(report, report.contains("at com.pelbetix.services.CrashReportTest"));
        assertTrue(report, report.contains("\n\nLogCat:\n"));
    }
}
