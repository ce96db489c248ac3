/*
 * Runs remote API calls as one JSON-RPC batch in the background and hands each result to the
 * callback of the command that asked for it. An APICommand only carries an API.Call and a
 * callback. Chain turns each appended command's call into a Request, sends them all in a single
 * client.send, and matches every Response back to its command by request id. Access-denied and
 * IO-error responses, and an outdated app version reported in the first response, also reach an
 * OnAPIGlobalFailureListener, whose default turns them into local broadcasts.
 */
package com.pelbetix.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelbetix.api.API;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Batch;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class APICommand extends BackgroundCommand<Void, Void, APICommand.Callback> {
  private static final String TAG = BackgroundCommand.class.getSimpleName();

  private final API.Call remoteCall;

  public APICommand(API.Call remoteCall) {
    this.remoteCall = remoteCall;
  }

  @Override
  public Pair<Void, Void> execute() {
    // Both executeAsync overloads of APICommand go through Chain, so this method does no network
    // work.
    return Pair.of(null, null);
  }

  @Override
  public void handleSuccess(Void successValue) {
    // nop
  }

  @Override
  public void handleFailure(Void failureValue) {
    // nop
  }

  @Override
  public void handleFailure() {
    // nop
  }

  API.Call getRemoteCall() {
    return remoteCall;
  }

  @Override
  public String toString() {
    return String.format("%s[%s]", super.toString(), getRemoteCall().toString());
  }

  @Override
  public void executeAsync(Activity activity, Callback callback) {
    Log.w(TAG, "Directly using APICommand.executeAsync(), beware");
    setCallback(callback);

    // The command's activity is not set on this path, so callbackOnUi is false. Chain therefore
    // runs the callback directly inside its onPostExecute, which AsyncTask already runs on the UI
    // thread; Chain itself carries no callback.
    new Chain(activity).appendCommand(this).executeAsync(activity);
  }

  public static class Chain extends BackgroundCommand<Batch<Response>, Void, APICommand.Callback> {
    private final List<APICommand> commandList;
    private final Context context;
    private final Client client;
    private final OnAPIGlobalFailureListener globalFailureListener;

    /**
     * Index i of both arrays belongs to one command. They are set by execute on the worker thread
     * and read later by handleSuccess or handleFailure on the UI thread.
     */
    private Request[] requests = null;
    private APICommand[] commands = null;

    public Chain(Context context, Client client, OnAPIGlobalFailureListener globalFailureListener) {
      this.context = context;
      this.client = Objects.requireNonNull(client);
      this.globalFailureListener = Objects.requireNonNull(globalFailureListener);
      commandList = new LinkedList<>();
    }

    public Chain(Context context) {
      this(context, API.getSharedClient(context), new DefaultAPIGlobalFailureListener(context));
    }

    public Chain appendCommand(APICommand command) {
      commandList.add(command);
      return this;
    }

    @Override
    public Pair<Batch<Response>, Void> execute() {
      requests = new Request[commandList.size()];
      commands = new APICommand[commandList.size()];
      Pair pair;

      if (requests.length > 0) {
        createRequests(requests, commands);
        // Any non-null batch counts as success, even if some of its responses are errors; those
        // are sorted out per command in reportResponse.
        pair = Pair.of(sendRequests(requests), null);
      } else {
        // An empty chain returns two nulls, which leads to handleFailure() over an empty array, so
        // no callback fires.
        pair = Pair.of(null, null);
      }
      return pair;
    }

    /**
     * Does the same steps without AsyncTask; callbacks of commands without an activity run on the
     * calling thread.
     */
    public void executeOnCurrentThread() {
      requests = new Request[commandList.size()];
      commands = new APICommand[commandList.size()];

      if (requests.length > 0) {
        createRequests(requests, commands);

        Batch<Response> responses = sendRequests(requests);
        readResponses(requests, responses, commands);
      }
    }

    @Override
    public void handleSuccess(Batch<Response> responses) {
      readResponses(requests, responses, commands);
    }

    @Override
    public void handleFailure(Void failureValue) {
      for (APICommand command : commands) {
        returnFailure(command, null);
      }
    }

    @Override
    public void handleFailure() {
      // Reached when no batch came back; every command fails with a null error response, so
      // getErrorResponse returns null.
      for (APICommand command : commands) {
        returnFailure(command, null);
      }
    }

    private void createRequests(Request[] requests, APICommand[] commands) {
      APICommand command;
      API.Call call;

      for (int i = 0; i < commandList.size(); i++) {
        command = commandList.get(i);
        call = command.getRemoteCall();

        requests[i] = call.createRequest(client);
        commands[i] = command;
      }
    }

    private Batch<Response> sendRequests(Request[] requests) {
      return client.send(requests);
    }

    private void readResponses(Request[] requests, Batch<Response> responses, APICommand[] commands) {
      int i;

      for (i = 0; i < commands.length; i++) {
        // Pairs each command with its response by the id of requests[i], not by position in the
        // batch.
        reportResponse(i, commands[i], responses.getMessageById(requests[i].getId()));
      }
    }

    private void reportResponse(int i, APICommand command, Response response) {
      // Only the first response is version-checked. For example, data.vAndroid 42 against
      // versionCode 40 fails command 0 and fires onAPINeedUpdate once, while later commands are
      // still judged on their own status.
      if (i == 0 && !checkResponseVersion(response)) {
        returnFailure(command, response);
        reportOldVersion();
      } else if (response.isOk()) {
        returnOk(command, response);
      } else if (response.isAccessDenied()) {
        returnFailure(command, response);
        reportAccessDenied();
      } else if (response.isIOException()) {
        returnFailure(command, response);
        reportIOException(response);
      } else {
        returnFailure(command, response);
      }
    }

    private boolean checkResponseVersion(Response response) {
    	// Starts true so any missing piece passes: no result, a null result, no "data" object, or
    	// a failed package lookup. An absent vAndroid reads as 0, and only a strictly greater
    	// value fails.
    	boolean versionOk = true;
    	
    	if (response.hasResult()) {
    		JSONObjectReader resultReader = new JSONObjectReader(response.getResult());
    		if (!resultReader.isNull()) {
    			JSONObjectReader dataReader = resultReader.readObject("data");
    			if (dataReader != null) {
    				try {
    					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    					Long backendAPIVersion = dataReader.readLong("vAndroid", Long.valueOf(0));
    					
    					if (backendAPIVersion > packageInfo.versionCode) {
    						versionOk = false; 
    					}
    					
    				} catch (PackageManager.NameNotFoundException e) {}
    			}
    		}
    	}
    	
    	return versionOk;
    }
    
    private void reportIOException(Response response) {
      globalFailureListener.onAPIIOException((IOException) response.getAttachedError());
    }

    private void reportAccessDenied() {
      globalFailureListener.onAPIAccessDenied();
    }
    
    private void reportOldVersion() {
    	globalFailureListener.onAPINeedUpdate();
    }

    private void returnOk(final APICommand command, final Response response) {
      // Does nothing without a callback. With an activity the call is posted to that activity's UI
      // thread; otherwise it runs on whichever thread reads the responses.
      command.getCallback().ifPresent(new Consumer<APICommand.Callback>() {
        @Override
        public void accept(final APICommand.Callback callback) {
          if (command.callbackOnUi()) {
            command.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                callback.onCommandExecuted(new JSONObjectReader(response.getResult()));
              }
            });
          } else {
            callback.onCommandExecuted(new JSONObjectReader(response.getResult()));
          }
        }
      });
    }

    private void returnFailure(final APICommand command, final Response response) {
      command.getCallback().ifPresent(new Consumer<APICommand.Callback>() {
        @Override
        public void accept(final APICommand.Callback callback) {
          if (command.callbackOnUi()) {
            command.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                callback.onCommandFailed(new FailureImpl(response));
              }
            });
          } else {
            callback.onCommandFailed(new FailureImpl(response));
          }
        }
      });
    }
  }

  private static class FailureImpl implements APICommand.Failure {
    private final Response errorResponse;

    FailureImpl(Response errorResponse) {
      this.errorResponse = errorResponse;
    }

    @Override
    public Response getErrorResponse() {
      return errorResponse;
    }
  }

  /**
   * Hooks for app-wide conditions; reportResponse calls them in addition to failing the affected
   * command.
   */
  interface OnAPIGlobalFailureListener {
    public void onAPIIOException(IOException exception);
    public void onAPIAccessDenied();
    public void onAPINeedUpdate();
  }

  public interface Failure extends BackgroundCommand.Failure {
    Response getErrorResponse();
  }

  public interface Callback extends BackgroundCommand.Callback<JSONObjectReader, APICommand.Failure> {
  }


  /**
   * Its three actions, each with the DEFAULT category, are among those BackgroundServiceReceiver's
   * local filter accepts and maps to listener calls.
   */
  private static class DefaultAPIGlobalFailureListener implements OnAPIGlobalFailureListener {
    private final Context context;

    private DefaultAPIGlobalFailureListener(Context context) {
      this.context = Objects.requireNonNull(context);
    }

    @Override
    public void onAPIAccessDenied() {
      Intent localIntent = new Intent("com.pelbetix.intent.action.ACCESS_DENIED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastLocalIntent(localIntent);
      Log.i(TAG, "Broadcasting token expired");
    }

    @Override
    public void onAPIIOException(IOException exception) {
      Intent localIntent = new Intent("com.pelbetix.intent.action.IO_ERROR");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("exception", exception);

      broadcastLocalIntent(localIntent);
      Log.i(TAG, "Broadcasting IO exception");
    }
    
    @Override
    public void onAPINeedUpdate() {
        Intent localIntent = new Intent("com.pelbetix.intent.action.NEED_UPDATE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastLocalIntent(localIntent);
        Log.i(TAG, "Broadcasting update needed");
    }

    private void broadcastLocalIntent(Intent localIntent) {
      LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
  }
}
