/*
 * Runs one unit of work off the UI thread and routes its outcome to a success or failure handler.
 * executeAsync posts to the activity's UI thread and starts an AsyncTask there on
 * AsyncUtils.THREAD_POOL_EXECUTOR. The task stores the activity and callback on the command from
 * the background thread, then runs execute. The returned Pair is dispatched on the UI thread: a
 * non-null left value means success, otherwise a non-null right value means failure with a value,
 * and two nulls mean failure with none.
 */
package com.pelbetix.services;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;

public abstract class BackgroundCommand<SuccessReturnType, FailureReturnType, CallbackType extends BackgroundCommand.Callback> {
    private CallbackType callback = null;
    private Activity activity = null;

    public BackgroundCommand() {
    }

    /**
     * Runs with the callback given to setCallback, if any.
     */
    public void executeAsync(Activity activity) {
        executeAsync(activity, callback);
    }

    public void executeAsync(final Activity activity, final CallbackType callback) {
        // Creating the task inside runOnUiThread starts it from the UI thread even when
        // executeAsync is called elsewhere; a null activity throws here before anything runs.
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Pair<SuccessReturnType, FailureReturnType>>() {
                    @Override
                    protected Pair<SuccessReturnType, FailureReturnType> doInBackground(Void... params) {
                        // The callback passed in replaces any stored by setCallback, even when it
                        // is null.
                        return usingActivity(activity).withCallback(callback).execute();
                    }

                    @Override
                    protected void onPostExecute(Pair<SuccessReturnType, FailureReturnType> result) {
                        if (result.getLeft() != null) {
                            handleSuccess(result.getLeft());
                        } else if (result.getRight() != null) {
                            handleFailure(result.getRight());
                        } else {
                            handleFailure();
                        }
                    }

                    @Override
                    protected void onCancelled(Pair<SuccessReturnType, FailureReturnType> result) {
                        // Cancellation is reported exactly like completion.
                        if (result.getLeft() != null) {
                            handleSuccess(result.getLeft());
                        } else if (result.getRight() != null) {
                            handleFailure(result.getRight());
                        } else {
                            handleFailure();
                        }
                    }
                }.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public interface Failure {
    }
    public interface Callback<SuccessReturnType, FailureType extends Failure> {
        public void onCommandExecuted(SuccessReturnType successValue);
        public void onCommandFailed(FailureType failure);
    }

    public abstract Pair<SuccessReturnType, FailureReturnType> execute();
    public abstract void handleSuccess(SuccessReturnType successValue);
    public abstract void handleFailure(FailureReturnType failureValue);
    public abstract void handleFailure();

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    Optional<CallbackType> getCallback() {
        return Optional.ofNullable(callback);
    }

    /**
     * True once usingActivity has stored an activity in doInBackground; APICommand.Chain uses it
     * to decide whether to post callbacks to that activity's UI thread.
     */
    boolean callbackOnUi() {
        return activity != null;
    }

    private BackgroundCommand<SuccessReturnType, FailureReturnType, CallbackType> withCallback(CallbackType callback) {
        this.callback = callback;
        return this;
    }

    private BackgroundCommand<SuccessReturnType, FailureReturnType, CallbackType> usingActivity(Activity activity) {
        this.activity = Objects.requireNonNull(activity);
        return this;
    }

    public void setCallback(CallbackType callback) {
        this.callback = callback;
    }

    Activity getActivity() {
        return activity;
    }
}
