/*
 * Runs a three-step sign-in on background threads and animates a progress bar as it goes.
 * SignInTask gets a GCM push token, signs in with the server, username and password from the
 * launching Intent, and stores the returned token and user data in preferences. It then fetches
 * the available cars and either picks the only one or asks the user to choose. SelectCarTask
 * registers the driver to the chosen car. UiNotifier posts progress to the UI thread and ends the
 * activity: RESULT_FIRST_USER on success, RESULT_CANCELED on any failure. The client and token set
 * by earlier steps are read by later ones.
 */
package com.pelbetix.sign;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager.BadTokenException;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.API.Call;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.AppVersion;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SignProcessActivity extends Activity {
	private final String TAG = SignProcessActivity.class.getSimpleName();
	
	/**
	 * Shared by both tasks; its methods may be called from background threads and post their UI
	 * work with runOnUiThread.
	 */
	private final UiNotifier uiNotifier = new UiNotifier();
	
	protected ProgressBar progressBar = null;
	
	/**
	 * Created at the start of SignInTask and reused by SelectCarTask, so car registration relies
	 * on sign-in having run first.
	 */
	protected Client client = null;
	protected SharedPreferences apiPreferences = null;
	protected String username = "";
	protected String password = "";
	/**
	 * Filled in by saveCredentialsFromSignInResponse and then sent with the cars and registration
	 * calls; notifyUiDone persists it only once registration succeeds.
	 */
	protected String token = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_process);
		
		progressBar = (ProgressBar) findViewById(R.id.sign_process_progress);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		String server = intent.getStringExtra("server");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		
		apiPreferences = ApiHelper.apiPreferences(this);
		new SignInTask().executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR, server);
	}
	
	private void animateProgress(Optional<Integer> primary, Optional<Integer> secondary) {
		animateProgress(primary, secondary, Optional.empty());
	}
	
	/**
	 * Each present value is a step number scaled by 100 and animated over 300 ms, so step 3 moves
	 * the bar to 300. The listener is attached only to the primary animator.
	 */
	private void animateProgress(
			Optional<Integer> primary,
			Optional<Integer> secondary,
			Optional<AnimatorListener> listener
	) {
		primary.ifPresent(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) {
				Animator animator = ObjectAnimator.ofInt(progressBar, "progress", integer * 100);
				animator.setDuration(300);
				listener.ifPresent(new Consumer<AnimatorListener>() {
					@Override
					public void accept(AnimatorListener animatorListener) {
						animator.addListener(animatorListener);
					}
				});
				animator.start();
			}
		});
		
		secondary.ifPresent(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) {
				Animator animator = ObjectAnimator.ofInt(progressBar, "secondaryProgress", integer * 100);
				animator.setDuration(300);
				animator.start();
			}
		});
	}
	
	private class UiNotifier {
		private AlertDialog errorDialog = null;
		
		/**
		 * Steps 1 to 3 move the primary progress to 100, 200 and 300 just before the matching
		 * request is sent.
		 */
		protected void notifyUiStep1() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animateProgress(Optional.of(1), Optional.<Integer>empty());
				}
			});
		}
		
		private void notifyUiStep2() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animateProgress(Optional.of(2), Optional.<Integer>empty());
				}
			});
		}
		
		private void notifyUiStep3() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animateProgress(Optional.of(3), Optional.<Integer>empty());
				}
			});
		}
		
		/**
		 * The UI animation is posted, but the token commit runs at once on the calling thread.
		 * Because of this, preferences are written before the bar finishes and before the activity
		 * closes.
		 */
		private void notifyUiDone() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AnimatorListener listener = new UiDoneAnimatorListener();
					animateProgress(Optional.of(4), Optional.<Integer>empty(), Optional.of(listener));
				}
			});
			
			apiPreferences
				.edit()
				.putString("token", token)
				.commit()
			;
		}

		/**
		 * The secondary value is the failed step. The bar shows the last completed step as primary
		 * progress and the failed one as secondary: a failure at step 2 animates primary to 100
		 * and secondary to 200. With a null response, no dialog or animation is shown and the
		 * activity simply finishes cancelled.
		 */
		protected void abortSignIn(final Response response, final Integer secondary) {
			if (response != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JSONObjectReader result = new JSONObjectReader(response.getResult());
						errorDialog = new AlertDialog.Builder(SignProcessActivity.this)
							.setMessage(getErrorText(result))
							.create()
						;
						// The show call can throw BadTokenException if the activity window is
						// already gone; the exception is ignored so the abort can still finish.
						try {
							errorDialog.show();
						} catch (BadTokenException e) {
						}
						
						animateProgress(Optional.of(secondary - 1), Optional.of(secondary));
						Toast.makeText(
							SignProcessActivity.this,
							getString(R.string.sign_failed),
							Toast.LENGTH_LONG
						).show();
					}
					
					// Falls back to the generic error string unless the result holds a non-empty
					// "messages" array, in which case its first entry is shown.
					private CharSequence getErrorText(JSONObjectReader result) {
						CharSequence text = getString(R.string.sign_unknown_error);
						if (!result.isNull()) {
							JSONArrayReader messages = result.readArray("messages");
							if (messages != null && messages.size() > 0) {
								text = messages.readString(0);
							}
						}
						return text;
					}
				});
				// Blocks the calling background thread so the error dialog stays visible for
				// DIALOG_SHOW_TIME_MSEC before the dismiss-and-finish runnable is posted.
				SystemClock.sleep(DIALOG_SHOW_TIME_MSEC);
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is dismissed before finishing. Any exception from dismiss is
					// ignored so finish still runs.
					if (errorDialog != null) {
						try {
							errorDialog.dismiss();
						} catch (Exception e) {
						}
					}
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
		
		/**
		 * Only onAnimationEnd does anything; it is attached to the final step-4 animation.
		 */
		private class UiDoneAnimatorListener implements AnimatorListener {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The animator was started on the UI thread, so the finish with RESULT_FIRST_USER is
				// posted 200 ms on, leaving the full bar drawn on screen meanwhile.
				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_FIRST_USER);
						finish();
					}
				}, 200);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		}
	}

	private class SignInTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				client = new Client(SignProcessActivity.this);
				
				// [1] Send sign request
				
				final Integer result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SignProcessActivity.this);
				if (result == ConnectionResult.SUCCESS) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SignProcessActivity.this);
					// Blocking network call, which is why this runs inside doInBackground; an
					// IOException here lands in the GCM registration catch below.
					String devicePushToken = gcm.register(PROJECT_NUMBER);
					Response response = sendSignInRequest(devicePushToken);
					processSignInResponse(response);
					return null;
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shows the standard Play Services resolution dialog for the returned
							// status code, with request code 1.
							GooglePlayServicesUtil.getErrorDialog(result, SignProcessActivity.this, 1).show();
						}
					});
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "Error parsing endpoint URL", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
							SignProcessActivity.this,
							"Bad server",
							Toast.LENGTH_SHORT
						).show();
					}
				});
			} catch (IOException e) {
				Log.e(TAG, "Error registering for GCM notifications", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
							SignProcessActivity.this,
							"Failed GCM registration, please retry",
							Toast.LENGTH_SHORT
						).show();
					}
				});
			}
			uiNotifier.abortSignIn(null, -1);
			return null;
		}
		
		private Response sendSignInRequest(String devicePushToken) {
			uiNotifier.notifyUiStep1();
		
			Call call = API.Sign.in(username, password, devicePushToken, AppVersion.get(SignProcessActivity.this));
			Request request = call.createRequest(client);
			return client.send(request);
		}
		
		/**
		 * On success the cars request runs on the same background thread, so steps 1 and 2 run
		 * strictly one after the other. Failure aborts with step 1 as the failed step.
		 */
		private void processSignInResponse(Response signInResponse) {
			if (signInResponseIsValid(signInResponse)) {
				Log.i(TAG, "Response is ok (token)");
				saveCredentialsFromSignInResponse(signInResponse);
				
				// [2] Send request to retrieve cars
				
				Response availableCarsResponse = loadAvailableCars();
				processAvailableCarsResponse(availableCarsResponse);
			} else {
				Log.e(TAG, "Response is not ok (token)");
				uiNotifier.abortSignIn(signInResponse, 1);
			}
		}
		
		/**
		 * Valid only when the call is ok and result.data holds token, userId and tokenExpireAt,
		 * which are exactly the keys saveCredentialsFromSignInResponse reads without defaults.
		 */
		private boolean signInResponseIsValid(Response signInResponse) {
			boolean result = false;
			
			JSONObject json = signInResponse.getResult();
			
			if (signInResponse.isOk() && json.has("data")) {
				JSONObject data = json.optJSONObject("data");
				if (signInResponse.isOk() && data.has("token") && data.has("userId") && data.has("tokenExpireAt")) {
					result = true;
				}
			}
			
			return result;
		}
		
		private void saveCredentialsFromSignInResponse(Response signInResponse) {
			JSONObjectReader data = new JSONObjectReader(signInResponse.getResult()).readObject("data");
			token = data.readString("token");
			Integer userId = data.readInt("userId");
			Long tokenExpireAt = data.readLong("tokenExpireAt");
			// Points are optional in the response and default to 0.
			Long points = data.readLong("points", 0L);
			
			apiPreferences
				.edit()
				.putInt("userId", userId)
				.putString("username", username)
				.putLong("tokenExpireAt", tokenExpireAt)
				.putLong("points", points)
				.commit()
			;
		}
		
		private void processAvailableCarsResponse(Response availableCarsResponse) {
			if (availableCarsResponseIsValid(availableCarsResponse)) {
				Log.i(TAG, "Response is ok (cars)");
				letUserSelectAvailableCar(availableCarsResponse);
			} else {
				Log.e(TAG, "Response is not ok (cars)");
				uiNotifier.abortSignIn(availableCarsResponse, 2);
			}
		}

		/**
		 * carIds maps dialog position to car id. selectIndex advances only for non-null entries,
		 * so positions stay aligned with the labels even when entries are skipped. For example,
		 * entries [id 7, null, id 9] give two labels and the map {0: 7, 1: 9}.
		 */
		private void letUserSelectAvailableCar(Response availableCarsResponse) {
			JSONObject json = availableCarsResponse.getResult().optJSONObject("data");
			JSONArray availableCarsData = json.optJSONArray("availableCars");
			
			List<String> availableCars = new ArrayList<String>(availableCarsData.length());
			Map<Integer, Integer> carIds = new HashMap<Integer, Integer>(availableCarsData.length());
			int selectIndex = 0;
			int lastId = 0;
			
			for (int i = 0; i < availableCarsData.length(); i++) {
				JSONObject availableCarData = availableCarsData.optJSONObject(i);
				if (availableCarData != null) {
					// optInt yields 0 when "id" is missing. lastId keeps the id of the most recent
					// non-null car, which is the only car when exactly one label is built.
					Integer id = lastId = availableCarData.optInt("id");
					String code = availableCarData.optString("code");
					String make = availableCarData.optString("brand");
					String model = availableCarData.optString("model");
					
					availableCars.add(String.format("%s - %s %s", code, make, model));
					carIds.put(selectIndex++, id);
				} else {
					Log.wtf(TAG, "Found a null car amongst available cars");
				}
			}
			
			// No usable cars aborts as a step-2 failure. One car is registered without asking, and
			// more than one opens the choice dialog.
			switch(availableCars.size()) {
				case 0:
					uiNotifier.abortSignIn(availableCarsResponse, 2);
					break;
				case 1:
					registerToCar(lastId); // select last, that is also the only available
					break;
				default:
					showSelectCarDialog(availableCars, carIds);
					break;
			}
		}
		
		/**
		 * Registration runs as a separate task, because the dialog click arrives on the UI thread
		 * where blocking network calls cannot run.
		 */
		private void registerToCar(int carId) {
			new SelectCarTask().executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR, carId);
		}
		
		private void showSelectCarDialog(final List<String> availableCars, final Map<Integer, Integer> carIds) {
			final String[] items = availableCars.toArray(new String[availableCars.size()]);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder db = new AlertDialog.Builder(SignProcessActivity.this);
					db.setTitle(R.string.sign_select_car);
					db.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped item's position; it indexes the same order as
							// items, so the map lookup returns that car's id.
							registerToCar(carIds.get(which));
						}
					});
					Dialog dialog = db.create();
					
					try {
						dialog.show();
					} catch (BadTokenException e) {
						Log.wtf(TAG, e);
					}
				}
			});
		}

		private Response loadAvailableCars() {
			uiNotifier.notifyUiStep2();
		
			Call call = API.Driver.getAvailableCars(token);
			Request request = call.createRequest(client);
			return client.send(request);
		}
		
		/**
		 * Only checks that data.availableCars exists. An empty or all-null array passes here and
		 * is caught by the size switch in letUserSelectAvailableCar.
		 */
		private boolean availableCarsResponseIsValid(Response availableCarsResponse) {
			boolean result = false;
			
			JSONObject json = availableCarsResponse.getResult();
			
			if (availableCarsResponse.isOk() && json.has("data")) {
				JSONObject data = json.optJSONObject("data");
				if (availableCarsResponse.isOk() && data.has("availableCars")) {
					result = true;
				}
			}
			
			return result;
		}
	}
	
	private class SelectCarTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			Response registrationResponse = sendCarRegistrationRequest(params[0]);
			processCarRegistrationResponse(registrationResponse);
			return null;
		}
		
		private void processCarRegistrationResponse(Response registrationResponse) {
			if (carRegistrationResponseIsValid(registrationResponse)) {
				uiNotifier.notifyUiDone();
			} else {
				uiNotifier.abortSignIn(registrationResponse, 3);
			}
		}
		
		private boolean carRegistrationResponseIsValid(Response registrationResponse) {
			return registrationResponse.isOk();
		}
		
		private Response sendCarRegistrationRequest(Integer carId) {
			uiNotifier.notifyUiStep3();
		
			Call call = API.Driver.registerToCar(token, carId);
			Request request = call.createRequest(client);
			// The chosen car id is committed before the request is sent, so it stays stored even
			// when registration then fails.
			apiPreferences.edit().putInt("registeredCarId", carId).commit();
			return client.send(request);
		}
	}
	
	/**
	 * Passed to gcm.register as the sender id when obtaining the device push token.
	 */
	protected static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	/**
	 * How long abortSignIn keeps the error dialog up before finishing; 2200 ms.
	 */
	protected long DIALOG_SHOW_TIME_MSEC = 2200;
}
