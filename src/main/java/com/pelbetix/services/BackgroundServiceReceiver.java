/*
 * Translates broadcast intents into calls on a BackgroundServiceListener. onReceive first asks
 * shouldProcessActionNow, then switches on the action string and passes that action's extras as
 * arguments, so the listener never handles the Intent itself. getLocalIntentFilter lists nine
 * actions, including those DefaultAPIGlobalFailureListener broadcasts, and getGlobalIntentFilter
 * lists only the geofence action. Together they cover every case of the switch.
 */
package com.pelbetix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelbetix.lib.std.Objects;
import com.pelbetix.offers.NewOffer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.IOException;
import java.util.List;

public class BackgroundServiceReceiver extends BroadcastReceiver {
  private static final String TAG = BackgroundServiceReceiver.class.getSimpleName();

  private final BackgroundServiceListener listener;

  /**
   * The no-argument constructor supplies a listener whose methods only log through Log.wtf. Its
   * isFinishing returns false, so every received action still reaches those logs.
   */
  public BackgroundServiceReceiver() {
    this(new BackgroundServiceListener() {
    	@Override
    	public void onServiceReceivedNewOffer(NewOffer offer){
    		Log.wtf(TAG, "No receiver");
    	}

    	@Override
    	public void onTokenExpired(){
    		Log.wtf(TAG, "No receiver");
    	}

      	@Override
      	public void onServiceIOError(IOException exception) {
      		Log.wtf(TAG, "No receiver");
      	}

      	@Override
      	public void onServiceReceivedNewMessage(String type, String title, String message, long recipientId, long replyToMessageId) {
      		Log.wtf(TAG, "No receiver");
      	}
      	
      	@Override
      	public void onServiceDetectedRemovedOrder(Long orderId, String orderCode, String reason, String mode) {
      		Log.wtf(TAG, "No receiver");
      	}

      	@Override
      	public void onServiceReceivedNewWonPublicOffer(Long orderRecordId, Long orderId, String orderCode) {
      		Log.wtf(TAG, "No receiver");
      	}

      	@Override
      	public void onServiceReceivedGeofenceNotification(List<Geofence> triggeringGeofences) {
      		Log.wtf(TAG, "No receiver");
      	}

      	@Override
      	public void onBlockedQueueDetected() {
      		Log.wtf(TAG, "No receiver");
      	}
      	
      	@Override
      	public boolean isFinishing() {
      		Log.wtf(TAG, "No receiver");
      		return false;
      	}

      	@Override
      	public void onOfferWasShown(Long offerId) {
      		Log.wtf(TAG, "No receiver");
      	}
      
      	@Override
      	public void register() {
      		Log.wtf(TAG, "No receiver");
      	}

      	@Override
      	public void unregister() {
      		Log.wtf(TAG, "No receiver");
      	}
      	
      	@Override
      	public void setIgnoreMessages() {
      		Log.wtf(TAG, "No receiver");
      	}
      	
      	@Override
      	public void setOnServiceDetectedRemovedOrderListener(
      			OnServiceDetectedRemovedOrderListener listener) {
      		Log.wtf(TAG, "No receiver");
      	}
      	
        @Override
        public void onServiceNeedUpdate() {
            Log.wtf(TAG, "No receiver");
        }
    });
  }

  public BackgroundServiceReceiver(BackgroundServiceListener listener) {
    // Rejects a null listener up front, since onReceive calls it without checking.
    this.listener = Objects.requireNonNull(listener);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // While the listener is finishing, every action except OFFER_SHOWN is dropped without logging.
    if (shouldProcessActionNow(intent)) {
      NewOffer offer;
      GeofencingEvent geofencingEvent;

      switch (intent.getAction()) {
        case "com.pelbetix.intent.action.NEW_OFFER_AVAILABLE":
          // A missing "offer" extra arrives as null.
          offer = intent.getParcelableExtra("offer");
          listener.onServiceReceivedNewOffer(offer);
          break;

        case "com.pelbetix.intent.action.ACCESS_DENIED":
          listener.onTokenExpired();
          break;

        case "com.pelbetix.intent.action.IO_ERROR":
          // Expects the IOException that DefaultAPIGlobalFailureListener stores under "exception";
          // a missing extra gives null.
          listener.onServiceIOError((IOException) intent.getSerializableExtra("exception"));
          break;

        case "com.pelbetix.intent.action.NEW_MESSAGE":
          // Missing long extras become 0 and missing strings null, so the listener cannot tell an
          // absent id from id 0.
          listener.onServiceReceivedNewMessage(
            intent.getStringExtra("type"),
			intent.getStringExtra("title"), 
            intent.getStringExtra("message"),
            intent.getLongExtra("recipientId", 0),
            intent.getLongExtra("replyToMessageId", 0)
          );
          break;

        case "com.pelbetix.intent.action.NEW_ORDER":
          listener.onServiceReceivedNewWonPublicOffer(
            intent.getLongExtra("orderRecordId", 0),
            intent.getLongExtra("orderId", 0),
            intent.getStringExtra("orderCode")
          );
          break;
          
        case "com.pelbetix.intent.action.ORDER_DELETED":
          // The same defaults apply here: an absent orderId arrives as 0 and absent strings as
          // null.
          listener.onServiceDetectedRemovedOrder(
        	intent.getLongExtra("orderId", 0),
        	intent.getStringExtra("orderCode"),
        	intent.getStringExtra("reason"),
        	intent.getStringExtra("mode")
          );
          break;

        case "com.pelbetix.intent.action.GEOFENCE_EVENT":
          Log.d(TAG, "Geofence event");

          geofencingEvent = GeofencingEvent.fromIntent(intent);

          // Events that report an error are dropped without telling the listener.
          if (!geofencingEvent.hasError()) {
            listener.onServiceReceivedGeofenceNotification(geofencingEvent.getTriggeringGeofences());
          }
          break;

        case "com.pelbetix.intent.action.OFFER_SHOWN":
          listener.onOfferWasShown(intent.getLongExtra("offerId", 0));
          break;

        case "com.pelbetix.intent.action.BLOCKED_QUEUE":
          listener.onBlockedQueueDetected();
          break;

        case "com.pelbetix.intent.action.NEED_UPDATE":
            listener.onServiceNeedUpdate();
            break;

        default:
          // Any other action is only logged, so adding an action to a filter also needs a case
          // here.
          Log.wtf("PelbetixService", "Received an unexpected action: " + intent.getAction());
          break;
      }
    }
  }

  private boolean shouldProcessActionNow(Intent intent) {
    // OFFER_SHOWN is checked first, so isFinishing is not called for it.
    return intent.getAction().equals("com.pelbetix.intent.action.OFFER_SHOWN") || !listener.isFinishing();
  }

  public IntentFilter getLocalIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.pelbetix.intent.action.NEW_OFFER_AVAILABLE");
    filter.addAction("com.pelbetix.intent.action.ACCESS_DENIED");
    filter.addAction("com.pelbetix.intent.action.IO_ERROR");
    filter.addAction("com.pelbetix.intent.action.NEED_UPDATE");
    filter.addAction("com.pelbetix.intent.action.NEW_MESSAGE");
    filter.addAction("com.pelbetix.intent.action.NEW_ORDER");
    filter.addAction("com.pelbetix.intent.action.ORDER_DELETED");
    filter.addAction("com.pelbetix.intent.action.OFFER_SHOWN");
    filter.addAction("com.pelbetix.intent.action.BLOCKED_QUEUE");
    // An intent matches only if every category it carries is in the filter, so the DEFAULT
    // category added by senders such as DefaultAPIGlobalFailureListener needs this line.
    filter.addCategory(Intent.CATEGORY_DEFAULT);

    return filter;
  }

  public IntentFilter getGlobalIntentFilter() {
    IntentFilter filter = new IntentFilter();
    // Holds only GEOFENCE_EVENT, whose intent onReceive decodes with GeofencingEvent.fromIntent
    // instead of plain extras.
    filter.addAction("com.pelbetix.intent.action.GEOFENCE_EVENT");
    filter.addCategory(Intent.CATEGORY_DEFAULT);

    return filter;
  }
}
