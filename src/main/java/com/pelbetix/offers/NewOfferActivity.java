/*
 * Shows one incoming offer as a four-row list: pickup time and address, sector and distance, a
 * countdown, and accept/reject buttons. On creation it plays a sound and tells the API the offer
 * was delivered. When the countdown row is first bound, a daemon Timer gets one tick task per
 * second and a final task that closes the screen. A tap on accept or reject cancels that timer and
 * sends the reaction on a background executor. For an accepted non-public offer it then fetches
 * the order, saves it to the database and stores withdraw settings before opening the order
 * details or closing.
 */
package com.pelbetix.offers;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.database.Schema;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.ToastHelper;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.orders.OrderDetailsActivity;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;

import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOfferActivity extends Activity implements OrderHelper.OnOrderSavedListener {

	private static final String TAG = NewOfferActivity.class.getSimpleName();
	/**
	 * Daemon timer, so its thread does not keep the process alive. It is cancelled on destroy and
	 * when a reaction is sent; a cancelled Timer throws IllegalStateException if asked to schedule
	 * again.
	 */
	private final Timer countdownTimer = new Timer(true);

	private NewOffer offer = null;
	/**
	 * Stays -1 unless onOrderSaved is called while the accepted order is being saved; it is then
	 * passed to OrderDetailsActivity.
	 */
	private Long orderRecordId = -1L;

	private SharedPreferences apiPreferences = null;

	private ProgressDialog progressDialog = null;
	private ProgressBar countdownBar = null;
	private TextView countdownText = null;

	private BackgroundServiceListener backgroundServiceListener = null;

	/**
	 * Empty when ApiHelper.playSound returned null, so onStop has nothing to stop.
	 */
	private Optional<MediaPlayer> mediaPlayer = Optional.empty();
	private boolean countdownSet = false;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// The offer comes from the launching intent; the saved state is consulted only when there
		// is no intent, and a missing offer aborts creation.
		final Intent intent = getIntent();
		if(intent != null){
			offer = intent.getParcelableExtra("offer");
		}else if(savedInstanceState.containsKey("offer")){
			offer = savedInstanceState.getParcelable("offer");
		}
		if(offer == null){
			throw new NullPointerException("Could not find offer to display");
		}

		apiPreferences = ApiHelper.apiPreferences(this);
		setContentView(R.layout.new_offer);

		if(offer.isPublic()){
			setTitle(R.string.new_public_offer_title);
		}

		final ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new NewOfferListAdapter());

		// Public and private offers use different preference keys to choose their sound.
		mediaPlayer = Optional.ofNullable(ApiHelper.playSound(this, offer.isPublic() ? "publicOffersSound" : "offersSound"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Long offerId = offer.getId();
		// "none" is the fallback when no token is stored; sendReactionToOffer checks for the same
		// value and sends nothing when it sees it.
		final String token = apiPreferences.getString("token", "none");
		// The delivery confirmation runs asynchronously and its result is not awaited before the
		// list is shown.
		new APICommand(API.Order.confirmOfferDelivery(token, offerId)).executeAsync(this);

	}

	@Override
	protected void onStop(){
		mediaPlayer.ifPresent(new Consumer<MediaPlayer>() {
			@Override
			public void accept(MediaPlayer mediaPlayer){
				// stop() throws IllegalStateException when the player is not in a state that can
				// be stopped.
				try{
					mediaPlayer.stop();
				}catch(IllegalStateException ignored){
					//i don't care that it's not started.
				}
			}
		});
		super.onStop();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so notifications posted while the screen was in the background are
		// cleared as well.
		removeNotifications();
		// Paired with the unregister in onPause, so the listener is registered only while the
		// screen is in the foreground.
		getBackgroundServiceListener().register();
	}

	private BackgroundServiceListener getBackgroundServiceListener(){
		if(backgroundServiceListener == null){
			backgroundServiceListener = new BackgroundServiceListenerImpl(this);
		}
		return backgroundServiceListener;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putParcelable("offer", offer);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause(){
		// Sent on every pause, even when no reaction was made; it only reaches receivers
		// registered with the local broadcast manager.
		Intent offerShownIntent = new Intent("com.pelbetix.intent.action.OFFER_SHOWN");
		offerShownIntent.putExtra("offerId", offer.getId());
		offerShownIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(offerShownIntent);

		getBackgroundServiceListener().unregister();

		super.onPause();
	}

	@Override
	public void onDestroy(){
		// Dismissing here keeps a visible dialog from outliving the activity window, and the
		// countdown of a screen left without a reaction stops with it.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		countdownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Reacts to the offer once: it stops the countdown, shows a non-cancelable spinner and sends
	 * acceptOffer or rejectOffer from a pool thread. The UI work is posted back with
	 * runOnUiThread.
	 */
	private void sendReactionToOffer(final boolean accept){
		// One reaction per screen: a second tap before the screen closes sends nothing.
		if(progressDialog != null){
			return;
		}
		// Cancelling first keeps the timeout task from finishing the activity while the request is
		// still running.
		countdownTimer.cancel();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(R.string.offer_progress_title));

		if(accept){
			progressDialog.setMessage(getString(R.string.offer_progress_subtitle_accept));
		}else{
			progressDialog.setMessage(getString(R.string.offer_progress_subtitle_reject));
		}
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		new AsyncTask<Void, Void, Void>(){
			@Override
			@SuppressWarnings("ConstantConditions")
			protected Void doInBackground(Void... v){
				// Only a branch that closes the screen itself sets this. Otherwise the finally
				// block shows the error toast and closes the screen. That covers a missing token,
				// a failed reaction, a failed order fetch, a MalformedURLException and any
				// unchecked exception, which still propagates after the finally block.
				boolean finished = false;
				try{
					final Client client = new Client(NewOfferActivity.this);
					final String token = apiPreferences.getString("token", "none");

					if(!token.equals("none")){
						final API.Call responseCall;
						if(accept){
							responseCall = API.Order.acceptOffer(token, offer.getId());
						}else{
							responseCall = API.Order.rejectOffer(token, offer.getId());
						}
						final Request request = responseCall.createRequest(client);
						// The request is sent synchronously on the pool thread.
						final Response response = client.send(request);
						final JSONObject resultData = response.getResult();

						if(response.isOk()){
							// May be null when the result has no "messages" array; it is wrapped
							// in a JSONArrayReader either way.
							final JSONArray messages = resultData.optJSONArray("messages");
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									ToastHelper.toastMessages(NewOfferActivity.this, new JSONArrayReader(messages), Toast.LENGTH_LONG);
								}
							});

							final ContentValues valuesToUpdate = new ContentValues(1);
							valuesToUpdate.put("response", accept ? Schema.Offer.RESPONSE_ACCEPTED : Schema.Offer.RESPONSE_REJECTED);

							if(accept){
								// A public offer that is accepted closes the screen without
								// fetching an order.
								if(offer.isPublic()){
									finished = true;
									runOnUiThread(new Runnable(){
										@Override
										public void run(){
											progressDialog.dismiss();
											finish();
										}
									});
								}else{
									// A private offer that is accepted needs the full order, so a
									// second request is made with the same client and token.
									final Request orderRequest = API.Order.getOrder(token, offer.getOrderId()).createRequest(client);
									final Response orderResponse = client.send(orderRequest);

									if(orderResponse.isOk()){
										final JSONObject getOrderResultData = orderResponse.getResult().optJSONObject("data");

										final JSONObjectReader getOrderResultDataReader = new JSONObjectReader(getOrderResultData);

										final JSONObjectReader orderResultReader = getOrderResultDataReader.readObject("order");

										final DatabaseHelper dbHelper = DatabaseHelper.getSharedInstance(NewOfferActivity.this);
										final SQLiteDatabase db = dbHelper.getWritableDatabase();
										// The order is written inside the helper's global
										// transaction. The activity is passed as the
										// OnOrderSavedListener, so it can receive the saved row id
										// through onOrderSaved.
										dbHelper.beginGlobalTransaction();
										OrderHelper.saveOrder(NewOfferActivity.this, orderResultReader, db, NewOfferActivity.this);
										dbHelper.endGlobalTransaction();
										dbHelper.close();

										// These three values come from the "data" object, not from
										// "order"; they are stored below under their preference
										// keys.
										final Integer orderWithdrawMinimumDistancePercent = getOrderResultDataReader.readInt("withdrawMinimumDistancePercent");
										final Integer orderWithdrawMinimumDistance = getOrderResultDataReader.readInt("withdrawMinimumDistance");
										final Integer orderWithdrawTimeout = getOrderResultDataReader.readInt("withdrawTimeout");

										apiPreferences.edit().
										               putInt("order_withdraw_timeout", orderWithdrawTimeout).
										               putInt("order_withdraw_minimum_distance", orderWithdrawMinimumDistance).
										               putInt("order_withdraw_minimum_distance_percent", orderWithdrawMinimumDistancePercent).
										               commit();

										// Set only after the order and the settings are saved, so
										// a failure before this point still takes the error path.
										finished = true;

										// Stored only when present; if the field is absent, any
										// earlier value stays in the preferences.
										Optional<Long> cancelAvailableInSeconds = Optional.ofNullable(getOrderResultDataReader.readLong("cancelAvailableInSec"));
										cancelAvailableInSeconds.ifPresent(new Consumer<Long>() {
											@Override
											public void accept(Long aLong){
												apiPreferences.edit().putLong("cancelAvailableInSeconds", aLong).commit();
											}
										});

										// An immediate pickup opens the order details with the
										// saved record id and the order's id and code; a scheduled
										// pickup simply closes the screen.
										if(offer.pickupTimeIsImmediately()){
											runOnUiThread(new Runnable(){
												@Override
												public void run(){
													final Intent intent = new Intent(NewOfferActivity.this, OrderDetailsActivity.class);
													intent.putExtra("orderRecordId", orderRecordId);
													// The order reader captured from the pool thread is
													// read here on the UI thread.
													intent.putExtra("orderId", orderResultReader.readLong("orderId"));
													intent.putExtra("orderCode", orderResultReader.readString("orderCode"));
													startActivity(intent);
													progressDialog.dismiss();
													finish();
												}
											});
										}else{ //pickup time is scheduled
											runOnUiThread(new Runnable(){
												@Override
												public void run(){
													progressDialog.dismiss();
													finish();
												}
											});
										}
									}else{
										Log.w(TAG, "Order response is not ok");
									}
								}
							}else{
								// After a successful rejection the screen closes once the server
								// messages have been toasted.
								finished = true;
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										progressDialog.dismiss();
										finish();
									}
								});
							}
						}else{
							Log.w(TAG, "Reaction to offer was not replied to correctly");
						}
					}

					// Returning early still runs the finally block, but finished is true there, so
					// no error toast is shown.
					if(finished){
						return null;
					}
				}catch(MalformedURLException wtfException){
					Log.wtf(TAG, wtfException);
				}finally{
					if(!finished){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								Toast.makeText(NewOfferActivity.this, getText(R.string.offer_response_error), Toast.LENGTH_LONG).show();
								progressDialog.dismiss();
								finish();
							}
						});
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncUtils.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onOrderSaved(Long orderRecordId, Long orderId, ContentValues orderValues){
		// Records which database row holds the saved order for the details screen.
		this.orderRecordId = orderRecordId;
	}

	/**
	 * Schedules one countdown tick per second and a time-out task after the last one.
	 *
	 * @param offer
	 * 		the offer object with the timestamp to set countdown to
	 */
	private void setUpCountdown(final NewOffer offer){
		// Only the first binding of the countdown row schedules tasks; later rebinds change
		// nothing.
		if(!countdownSet){
			countdownSet = true;

			//the countdown always lasts at least 5 seconds
			final int secondsLeft = Math.max((int) offer.getSecondsLeft(), 5);

			countdownBar.setMax(secondsLeft * 100);
			countdownBar.setProgress(0);
			countdownText.setText(getResources().getQuantityString(R.plurals.offer_countdown_format, secondsLeft, secondsLeft));

			for(int i = 0; i < secondsLeft; i++){
				// Tick i fires (i+1) seconds from now. Each task keeps the bar and text view it
				// was given, not the fields as they are later.
				countdownTimer.schedule(new CountdownTask(this, i, secondsLeft, countdownBar, countdownText), (i+1) * 1000);
			}
			// The timeout fires one second after the last tick, giving the full bar time to show
			// before the screen closes.
			countdownTimer.schedule(new TimedOutTask(this), (secondsLeft + 1) * 1000);
		}
	}

	private CharSequence getStartingSector(){
		// The sector code decides the choice. With a code and a name, both are shown. With a code
		// only, just the code is shown. An empty or null code gives the outside-of-sectors text.
		return (offer.getSectorStartCode() != null && !offer.getSectorStartCode().isEmpty()) ?
		       ((offer.getSectorStartName() != null && !offer.getSectorStartName().isEmpty()) ?
		        getString(R.string.sector_with_name, offer.getSectorStartCode(), offer.getSectorStartName()) :
		        getString(R.string.sector_without_name, offer.getSectorStartCode())
		       ) :
		       getString(R.string.offer_outside_of_sectors);
	}

	private String getTravelTimeAsString(){
		long time = offer.getTimeToPickUpAddress();
		return DateHelper.timeDurationAsString(getResources(), time);
	}

	private void removeNotifications(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//cancel from lastNotificationId down to 3; ids 1 and 2 are kept
		final int lastId = ApiHelper.apiPreferences(this).getInt("lastNotificationId", -1);
		for(int i = lastId; i > 2; i--){
			notificationManager.cancel(i);
		}
	}

	/**
	 * The list has four fixed rows, and each row is its own view type. A recycled view therefore
	 * always comes from the same layout as its position. getItem has no backing data and returns
	 * null.
	 */
	private class NewOfferListAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount(){
			return 4;
		}

		@Override
		public int getCount(){
			return 4;
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public int getItemViewType(int position){
			return position;
		}

		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}

		@Override
		public boolean isEnabled(int position){
			// Only the buttons row is disabled as a list item; its buttons still take their own
			// clicks.
			return position != 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view;
			if(convertView == null){
				view = buildNewView(position, parent);
			}else{
				// A recycled view is rebound, so its text and click listeners are set again on
				// every call to getView.
				view = convertView(position, convertView);
			}
			return view;
		}

		private View buildNewView(int position, ViewGroup parent){
			final View convertView = LayoutInflater.from(NewOfferActivity.this).inflate(layoutForPosition(position), parent, false);
			return convertView(position, convertView);
		}

		private int layoutForPosition(int position){
			switch(position){
				case 0:
					return R.layout.new_offer_1;
				case 1:
					return R.layout.new_offer_2;
				case 2:
					return R.layout.new_offer_countdown;
				case 3:
					return R.layout.new_offer_buttons;
				default:
					// Not reached while getCount returns 4.
					return android.R.layout.simple_list_item_1;
			}
		}

		private View convertView(int position, View convertView){
			switch(position){
				case 0:{
					// For non-public offers the pickup address is hidden and only the pickup time
					// is shown.
					if(offer.isPublic()){
						TextView addressView = (TextView) convertView.findViewById(R.id.address_from);
						addressView.setText(offer.getAddressFrom());
						TextView timeView = (TextView) convertView.findViewById(R.id.pickup_type_text);
						timeView.setText(getPickupAtAsString());
					}else{
						View addressBox = convertView.findViewById(R.id.address_from);
						addressBox.setVisibility(View.GONE);
						TextView timeView = (TextView) convertView.findViewById(R.id.pickup_type_text);
						timeView.setText(getPickupAtAsString());
					}
					break;
				}
				case 1:{
					TextView sectorView = (TextView) convertView.findViewById(R.id.pickup_sector_text);
					sectorView.setText(getStartingSector());
					TextView distanceView = (TextView) convertView.findViewById(R.id.distance_text);
					distanceView.setText(getString(R.string.offer_pickup_distance,
					                                           offer.getDistance(NewOfferActivity.this),
					                                           getTravelTimeAsString()
					                       ));
					break;
				}
				case 2: {
					// These fields are written before setUpCountdown runs, because that method
					// reads them for its initial values and its tasks.
					countdownBar = (ProgressBar) convertView.findViewById(R.id.countdown_bar);
					countdownText = (TextView) convertView.findViewById(R.id.countdown_text);

					if (offer.isDirectlyAssigned()){
						setUpCountdown(offer);
					} else{
						setUpCountdown(offer);
					}

					break;
				}
				case 3: {
					final Button acceptButton = (Button) convertView.findViewById(R.id.accept_button);
					// A tap on either button reaches sendReactionToOffer; its progress-dialog
					// check drops any tap after the first.
					acceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sendReactionToOffer(true);
						}
					});

					final Button rejectButton = (Button) convertView.findViewById(R.id.reject_button);
					rejectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							sendReactionToOffer(false);
						}
					});
					break;
				}
			}
			return convertView;
		}

		private CharSequence getPickupAtAsString(){
			return offer.pickupTimeIsImmediately() ? getPickupAtImmediatelyString() : getPickupAtScheduledTimeString();
		}

		private CharSequence getPickupAtImmediatelyString(){
			return getText(R.string.offer_pickup_immediately);
		}

		private CharSequence getPickupAtScheduledTimeString(){
			return DateHelper.fullDate(NewOfferActivity.this, offer.getPickupAt());
		}
	}

	/**
	 * Runs on the Timer thread, so the toast and finish are posted to the UI thread.
	 */
	private static class TimedOutTask extends TimerTask {

		private final Activity activity;

		TimedOutTask(Activity activity){
			this.activity = activity;
		}

		@Override
		public void run(){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					Toast timeout = Toast.makeText(activity, R.string.offer_timed_out, Toast.LENGTH_SHORT);
					timeout.show();
					activity.finish();
				}
			});
		}
	}

	/**
	 * One task per second of the countdown. `second` is its zero-based index, and `secondsLeft` is
	 * the full length used for every task.
	 */
	private static class CountdownTask extends TimerTask {
		private final Activity activity;
		private final int second;
		private final int secondsLeft;
		private final ProgressBar countdownBar;
		private final TextView countdownText;

		CountdownTask(Activity activity, int second, int secondsLeft, ProgressBar countdownBar, TextView countdownText){
			this.activity = activity;
			this.second = second;
			this.secondsLeft = secondsLeft;
			this.countdownBar = countdownBar;
			this.countdownText = countdownText;
		}

		@Override
		public void run(){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// Animates over 300 ms to the end of this second. With 12 seconds, tick 0
					// moves the bar to 100, and tick 11 fills it at 1200.
					final ObjectAnimator animation = ObjectAnimator.ofInt(countdownBar, "progress", (second + 1) * 100);
					animation.setDuration(300);
					animation.start();

					// Example: with 12 seconds the tint is applied at tick 9, when 3 seconds
					// remain. It is set on the drawable and stays for the rest of the countdown.
					if(secondsLeft - second == 3){
						countdownBar.getProgressDrawable().setColorFilter(new LightingColorFilter(
						                                                                                      activity.getResources().getColor(R.color.offer_time_almost_up_color_tint),
						                                                                                      activity.getResources().getColor(R.color.offer_time_almost_up_color_tint))
						);
					}

					// The remaining count drops from secondsLeft at tick 0 down to 1 at the last
					// tick; the initial text set by setUpCountdown also shows secondsLeft.
					countdownText.setText(activity.getResources().getQuantityString(R.plurals.offer_countdown_format, secondsLeft - second, secondsLeft - second));

				}
			});
		}
	}
}
