/*
 * Provides the action-bar behaviour that the app's activities share: a sign-out confirmation
 * dialog, handlers for menu item taps, and menu adjustment depending on whether an order is being
 * tracked. All state lives in the API SharedPreferences, under the keys "token", "carPause",
 * "carPauseKeepState", "doesCarHavePreferredChoice" and "is_driving_order". handleMenuItem writes
 * these keys, and updateMenu reads some of them back to choose icons. Server requests go through
 * APICommand asynchronously, and their callbacks update preferences or show toasts and dialogs.
 * The static forgetPassword flag carries the dialog checkbox state from the checkbox listener to
 * the Yes button handler.
 */
package com.pelbetix.action_bar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.OrderStatusTracker;
import com.pelbetix.lib.android.AppVersion;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.messages.MessageThreadActivity;
import com.pelbetix.orders.StreetOrderDetailsActivity;
import com.pelbetix.services.APICommand;
import com.pelbetix.settings.SettingsActivity;
import com.pelbetix.sign.SignOutHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SharedActionBarHelper
{
    /**
     * Log tag for the Log.wtf calls made while collecting logcat output for bug reports.
     */
    private static final String TAG = SharedActionBarHelper.class.getSimpleName();
    /**
     * Static, so every sign-out dialog shares this one flag; it holds the checkbox value only
     * between a dialog's checkbox listener and its Yes handler.
     */
    private static boolean forgetPassword = false;

    /**
     * Shows the sign-out confirmation and runs then, if it is non-null, after either Yes or No.
     * Cancelling the dialog without pressing a button calls neither listener, so then is not run
     * in that case.
     */
    public static void handleActionSignOut(final Activity activity, final Runnable then)
    {
        final SharedPreferences apiPreferences = ApiHelper.apiPreferences(activity);
        // The checkbox starts unchecked, so the flag must match it
        forgetPassword = false;
        // The title switches to the second wording when "is_driving_order" is stored as true; an
        // absent key counts as false.
        AlertDialog signOutDialog = new AlertDialog.Builder(activity)
                .setTitle(apiPreferences.getBoolean("is_driving_order", false) ?
                        R.string.sign_out_really2 : R.string.sign_out_really)

                .setIcon(R.drawable.ic_action_warning)
                .setMultiChoiceItems(
                        new CharSequence[]
                                { activity.getString(R.string.sign_out_forget_password)},
                        new boolean[] { false },
                        new DialogInterface.OnMultiChoiceClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked)
                            {
                                // The which index is ignored because the list holds a single item,
                                // the forget-password checkbox at index 0.
                                forgetPassword = isChecked;
                            }
                        }
                ).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Signing out happens before then runs, so the callback sees the
                        // signed-out state.
                        SignOutHelper.signOutWithApi(activity, apiPreferences, forgetPassword);
                        if(then != null)
                            then.run();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(then != null)
                            then.run();
                    }
                }).create();

        signOutDialog.show();
    }
    /**
     * Dispatches on the item id; an id without a case does nothing, because the switch has no
     * default branch.
     */
    public static void handleMenuItem(final Activity activity, MenuItem item)
    {
        final SharedPreferences apiPreferences = ApiHelper.apiPreferences(activity);
        switch (item.getItemId()) {
            case R.id.action_new_order:
                StreetOrderDetailsActivity.handleNewOrder(activity);
                break;
            case R.id.action_preferred_choice:
            {
                // When no token is stored, the literal "none" is sent as the token.
                String token = apiPreferences.getString("token", "none");
                new APICommand(API.Sector.activatePreferredChoice(token)).executeAsync(activity, new APICommand.Callback() {
					@Override
					public void onCommandExecuted(JSONObjectReader result) {
						// The success message shown is the first entry of the result's "messages"
						// array.
						JSONArrayReader messages = result.readArray("messages");
						String messageString = messages.readString(0);
						Toast.makeText(activity, messageString, Toast.LENGTH_LONG).show();
						// Persisting the flag lets updateMenu show the active preferred-choice
						// icon the next time it runs; commit writes synchronously.
						apiPreferences.edit().putBoolean("doesCarHavePreferredChoice", true).commit();
					}

                    @Override
                    public void onCommandFailed(APICommand.Failure failure) {
                        // Failures are reported in priority order: the first entry of a result's
                        // "messages" array, then the "message" field of a non-null error object,
                        // then the generic failure string.
                        Response response = failure.getErrorResponse();

                        if (response.hasResult()) {
                            JSONArrayReader messages = new JSONObjectReader(response.getResult()).readArray("messages");
                            String messageString = messages.readString(0);
                            Toast.makeText(activity, messageString, Toast.LENGTH_LONG).show();
                        } else if (response.isError()) {
                            JSONObjectReader error = new JSONObjectReader(response.getError());
                            if(!error.isNull()){
                                String message = error.readString("message");
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(activity, activity.getResources().getText(R.string.home_activate_preferred_choice_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(activity, activity.getResources().getText(R.string.home_activate_preferred_choice_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            }
            case R.id.action_pause:
            {
                // The pause state is read when the item is tapped and captured as final, so the
                // Yes handler acts on the state the dialog described, even if the preference
                // changes while the dialog is open.
                final boolean paused = apiPreferences.getBoolean("carPause", false);
                AlertDialog pauseDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.pause_title)
                        .setMessage(paused ?
                                R.string.pause_message_stop :
                                R.string.pause_message_start)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String token = apiPreferences.getString("token", "none");
                                // A paused car gets stopPause and an unpaused car gets startPause,
                                // so each confirmation toggles the state.
                                if(paused) {
                                    new APICommand(API.Car.stopPause(token))
                                            .executeAsync(activity, new APICommand.Callback() {
                                                @Override
                                                public void onCommandExecuted(JSONObjectReader result) {
                                                    // Only a successful stop clears "carPause"; both
                                                    // flags are written in a single commit.
                                                    apiPreferences.edit()
                                                            .putBoolean("carPause", false)
                                                            .putBoolean("carPauseKeepState", false)
                                                            .commit();
                                                }

                                                @Override
                                                public void onCommandFailed(APICommand.Failure failure) {
                                                    // On failure "carPause" is left unchanged and only
                                                    // the keep-state flag is cleared. A dialog appears
                                                    // only when the result carries a non-empty
                                                    // "messages" array.
                                                    apiPreferences.edit().putBoolean("carPauseKeepState", false).commit();
                                                    Response response = failure.getErrorResponse();
                                                    if (response.hasResult()) {
                                                        JSONArrayReader messagesReader = new JSONArrayReader(response.getResult().optJSONArray("messages"));
                                                        if(messagesReader.size()>0) {
                                                            String errorMessage = messagesReader.readString(0);
                                                            new AlertDialog.Builder(activity)
                                                                    .setMessage(errorMessage)
                                                                    .setNeutralButton(android.R.string.ok, null)
                                                                    .show();
                                                        }
                                                    }
                                                }
                                            });
                                    // Set once the request has been started; it stays true until
                                    // one of the two callbacks writes false.
                                    apiPreferences.edit().putBoolean("carPauseKeepState", true).commit();
                                } else {
                                    new APICommand(API.Car.startPause(token))
                                            .executeAsync(activity, new APICommand.Callback() {
                                                @Override
                                                public void onCommandExecuted(JSONObjectReader result) {
                                                    apiPreferences.edit()
                                                            .putBoolean("carPause", true)
                                                            .putBoolean("carPauseKeepState", false)
                                                            .commit();
                                                }

                                                @Override
                                                public void onCommandFailed(APICommand.Failure failure) {
                                                    // Mirrors the stop-pause failure path: "carPause"
                                                    // stays false and only the keep-state flag is
                                                    // cleared.
                                                    apiPreferences.edit().putBoolean("carPauseKeepState", false).commit();
                                                    Response response = failure.getErrorResponse();
                                                    if (response.hasResult()) {
                                                        JSONArrayReader messagesReader = new JSONArrayReader(response.getResult().optJSONArray("messages"));
                                                        if(messagesReader.size()>0) {
                                                            String errorMessage = messagesReader.readString(0);
                                                            new AlertDialog.Builder(activity)
                                                                    .setMessage(errorMessage)
                                                                    .setNeutralButton(android.R.string.ok, null)
                                                                    .show();
                                                        }
                                                    }
                                                }
                                            });
                                    // As in the stop branch, this marks the request as started
                                    // until a callback clears the flag.
                                    apiPreferences.edit().putBoolean("carPauseKeepState", true).commit();
                                }
                            }
                        }).setNegativeButton(R.string.no, null).create();
                pauseDialog.show();
                break;
            }
            case R.id.action_new_message:
                // The thread screen receives a one-element id array holding 0 under the
                // "messageIds" extra.
                Intent messagesIntent = new Intent(activity, MessageThreadActivity.class);
                long[] ids = {0};
                messagesIntent.putExtra("messageIds", ids);
                activity.startActivity(messagesIntent);
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(settingsIntent);
                break;
			case R.id.action_bug_report:
				// The inflated view is kept final so the Send handler can read the typed text from
				// it after the dialog closes.
				final View messageView = activity.getLayoutInflater().inflate(
						R.layout.bug_report, null);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.action_bug_report)
						.setIcon(R.drawable.ic_action_warning)
						.setView(messageView)
						.setPositiveButton(R.string.messages_send,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// getBugReportText throws when the message is blank. The
										// catch then shows a toast instead of sending, and the
										// dialog still closes, as positive buttons do by default.
										try {
											final String bugReportText = getBugReportText();

                                            // The AsyncTask only reads the token and starts the
                                            // APICommand, which itself executes asynchronously.
                                            // The report text is built beforehand on the calling
                                            // thread, including the logcat read.
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void ... params) {
                                                    SharedPreferences prefs = ApiHelper.apiPreferences(activity);
                                                    String token = prefs.getString("token", "none");
                                                    API.Call call = API.Error.logError(token, bugReportText);
                                                    new APICommand(call).executeAsync(activity);
                                                    return null;
                                                }
                                            }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);

										} catch (NoBugReportMessageException ignore) {
											Toast.makeText(activity,
                                                    "Please enter a message",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // Builds the report from the trimmed user message, the app
                                    // version and the logcat dump. It throws
                                    // NoBugReportMessageException before any logcat work when the
                                    // message is empty.
                                    private String getBugReportText()
                                            throws NoBugReportMessageException {
                                        final StringBuilder log = new StringBuilder();

                                        TextView messageTextView = (TextView) messageView
                                                .findViewById(R.id.bug_report_message);
                                        String userEnteredMessage = messageTextView
                                                .getText().toString().trim();
                                        if (userEnteredMessage.isEmpty()) {
                                            throw new NoBugReportMessageException();
                                        }

                                        // If logcat cannot be started, the Optional is empty, log
                                        // stays empty, and the report is still sent with an empty
                                        // LogCat section.
                                        Optional<Process> process = getLogCatProcess();
                                        process.ifPresent(new Consumer<Process>() {
                                            @Override
                                            public void accept(Process process) {
                                                BufferedReader logCatReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                                try {
                                                    // Reads in chunks of up to 42 characters until read
                                                    // returns -1 at end of stream. For example, 100
                                                    // characters arrive as reads of 42, 42 and 16, then
                                                    // -1.
                                                    char[] buf = new char[42];
                                                    int n = 0;
                                                    while ((n = logCatReader.read(buf)) > 0) {
                                                        log.append(new String(buf, 0, n));
                                                    }
                                                } catch (IOException e) {
                                                    Log.wtf(TAG, e);
                                                } finally {
                                                    try {
                                                        // Closing in finally releases the reader even when a
                                                        // read fails partway; whatever was appended before
                                                        // the failure is kept.
                                                        logCatReader.close();
                                                    } catch (IOException e) {
                                                        Log.wtf(TAG, e);
                                                    }
                                                }
                                            }
                                        });

                                        // For a message "Map frozen" and a version string V, the
                                        // result is "Map frozen V", a blank line, "LogCat:", then
                                        // the dump.
                                        return String.format("%s %s\n\nLogCat:\n%s",
                                                userEnteredMessage,
                                                AppVersion.get(activity),
                                                log
                                        );
                                    }

                                    private Optional<Process> getLogCatProcess() {
                                        try {
                                            // "-d" makes logcat dump the current buffer and exit,
                                            // so the read loop ends; "-v long" selects the long
                                            // output format.
                                            Process process = Runtime.getRuntime()
                                                    .exec("logcat -d -v long");
                                            return Optional.ofNullable(process);
                                        } catch (IOException e) {
                                            // An exec failure is logged rather than thrown, so a
                                            // report can still be sent without logs.
                                            Log.wtf(TAG, e);
                                            return Optional.empty();
                                        }
                                    }
                                }).show();
                break;
            case R.id.action_sign_out:
                SharedActionBarHelper.handleActionSignOut(activity, null);
                break;
        }
    }
    /**
     * With no tracker, the non-tracking branch of the private overload is used.
     */
    public static void updateMenu(Activity activity, Menu menu){
        updateMenu(activity, menu, Optional.empty());
    }

    /**
     * A null tracker is treated the same as calling the two-argument overload.
     */
    public static void updateMenu(final Activity activity, Menu menu, OrderStatusTracker tracker){
        updateMenu(activity, menu, Optional.ofNullable(tracker));
    }
    /**
     * Removes or adjusts items in an already inflated menu. findItem results are used without null
     * checks, so in the non-tracking branch the menu must contain action_new_order and
     * action_pause. It must also contain action_preferred_choice whenever that flag is true.
     */
    private static void updateMenu(final Activity activity, Menu menu, Optional<OrderStatusTracker> optionalTracker){
        final SharedPreferences apiPreferences = ApiHelper.apiPreferences(activity);
        if (optionalTracker.isPresent()){
            OrderStatusTracker tracker = optionalTracker.get();
            // While an order is tracked, cancel stays only if the tracker allows it. Start stays
            // only if a new order could be tracked, and the new-order, message and pause items are
            // always removed.
            if(!tracker.canCancelOrder()) {
                menu.removeItem(R.id.action_cancel);
            }
            if(!OrderStatusTracker.canStartTrackingNewOrder()) {
                menu.removeItem(R.id.action_start);
            }
            menu.removeItem(R.id.action_new_order);
            menu.removeItem(R.id.action_new_message);
            menu.removeItem(R.id.action_pause);
        } else {
            // Without a tracker the order-specific items start, cancel and navigate are removed.
            menu.removeItem(R.id.action_start);
            menu.removeItem(R.id.action_cancel);
            menu.removeItem(R.id.action_navigate);
            // The new-order item stays visible but is enabled exactly when
            // canStartTrackingNewOrder returns true.
            if (OrderStatusTracker.canStartTrackingNewOrder()){
                menu.findItem(R.id.action_new_order).setEnabled(true);
            }else{
                menu.findItem(R.id.action_new_order).setEnabled(false);
            }
            //set initial pause state
            boolean carPause = apiPreferences.getBoolean("carPause", false);
            // Only the paused state changes the icon; when not paused, the icon from the inflated
            // menu is left as it is.
            if(carPause) menu.findItem(R.id.action_pause).setIcon(R.drawable.ic_action_pause_ac);
        }

        // This flag is set to true by a successful preferred-choice activation in handleMenuItem.
        boolean doesCarHavePreferredChoice = apiPreferences.getBoolean("doesCarHavePreferredChoice", false);
        if(doesCarHavePreferredChoice) menu.findItem(R.id.action_preferred_choice).setIcon(R.drawable.ic_action_preferred_choice_ac);
    }

    /**
     * Unchecked signal thrown by getBugReportText for a blank message and caught in the Send
     * handler to show the "Please enter a message" toast.
     */
    private static class NoBugReportMessageException extends RuntimeException {
    }
}
