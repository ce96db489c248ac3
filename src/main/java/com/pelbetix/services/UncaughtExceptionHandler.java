package com.pelbetix.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.AppVersion;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Wraps the handler that was installed before it. The crash is reported to the server together
 * with a logcat dump, and once the upload has ended control is always handed to that handler. Any
 * failure while building or sending the report is swallowed, so the original handler runs no
 * matter what.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static String TAG = UncaughtExceptionHandler.class.getSimpleName();
    private final Context context;
    private final Thread.UncaughtExceptionHandler original;

    public UncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler original) {
        this.context = context;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        // Log the stack trace
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final PrintStream printStream = new PrintStream(outputStream);
            exception.printStackTrace(printStream);
            // The first line holds the class name, message and app version. The full stack trace
            // follows on the next lines.
            final String exceptionText = String.format("%s: %s %s\n%s",
                    exception.getClass().getName(),
                    exception.getMessage(),
                    AppVersion.get(context),
                    outputStream.toString());
            // Logcat is read on the crashing thread before the upload is queued, so the dump
            // exists before the original handler is called.
            final String log = getLogCatOutput();

            // The upload runs on a pool thread, and this thread waits for it to finish before the
            // original handler, which ends the process, runs in the finally block.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // When no token is stored, "none" is sent as the token.
                    String token = ApiHelper.apiPreferences(context).getString("token", "none");
                    API.Call logBugReport = API.Error.logError(
                            token,
                            String.format("%s\n\nLogCat:\n%s", exceptionText, log));
                    APICommand apiCommand = new APICommand(logBugReport);
                    new APICommand.Chain(context).appendCommand(apiCommand).executeOnCurrentThread();

                    return null;
                }
            }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR).get();

            printStream.close();
        } catch (Throwable e) {
            // silent
        } finally {
            // Continue running the original handler
            original.uncaughtException(thread, exception);
        }
    }

    private String getLogCatOutput() {
        final StringBuilder logs = new StringBuilder();
        Optional<Process> process = getLogCatProcess();

        process.ifPresent(new Consumer<Process>() {
            @Override
            public void accept(Process process) {
                // create buffered reader
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                try {
                    // read the whole logcat output into the StringBuilder
                    char[] buffer = new char[42];
                    int amount = 0;
                    // read returns -1 at end of stream. The loop also stops on 0.
                    while ((amount = bufferedReader.read(buffer)) > 0) {
                        logs.append(new String(buffer, 0, amount));
                    }
                } catch (IOException e) {
                    Log.wtf(TAG, e);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.wtf(TAG, e);
                    }
                }
            }
        });

        // Returns an empty string when the logcat process could not be started. If reading fails
        // partway, the text read so far is kept.
        return logs.toString();
    }

    private Optional<Process> getLogCatProcess() {
        Optional<Process> process;
        try {
            // "-d" dumps the current log buffer and exits instead of streaming, so the read loop
            // below reaches end of stream.
            process = Optional.ofNullable(Runtime.getRuntime().exec("logcat -d -v long"));
        } catch (IOException e) {
            Log.wtf(TAG,e);
            process = Optional.empty();
        }
        return process;
    }
}
