/*
 * Declares the callbacks that BackgroundServiceReceiver invokes for each broadcast action it
 * handles, with the intent extras already unpacked into parameters, plus register, unregister and
 * setter methods for implementers to provide.
 */
package com.pelbetix.services;

import com.pelbetix.offers.NewOffer;
import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.List;

public interface BackgroundServiceListener {

	public void onServiceReceivedNewOffer(NewOffer offer);
	public void onServiceReceivedNewMessage(String type, String title, String message, long recipientId, long replyToMessageId);
	public void onServiceDetectedRemovedOrder(Long orderId, String orderCode, String reason, String mode);
	public void onServiceReceivedNewWonPublicOffer(Long orderRecordId, Long orderId, String orderCode);
	public void onServiceReceivedGeofenceNotification(List<Geofence> triggeringGeofences);
	public void onTokenExpired();
	public void onServiceNeedUpdate();
	public void onServiceIOError(IOException exception);
	/**
	 * BackgroundServiceReceiver drops every action except OFFER_SHOWN while this returns true.
	 */
	public boolean isFinishing();
	public void onOfferWasShown(Long offerId);
	public void onBlockedQueueDetected();

	public void register();
	public void unregister();

	public void setIgnoreMessages();
	
	public void setOnServiceDetectedRemovedOrderListener(OnServiceDetectedRemovedOrderListener listener);
	
	public static interface OnServiceDetectedRemovedOrderListener {
		public boolean onServiceDetectedRemovedOrder_shouldDeleteOrder(Long orderId, String reason);
		public boolean onServiceDetectedRemovedOrder_shouldAlert(Long orderId, String reason);
		public boolean onServiceDetectedRemovedOrder_shouldClearDrivenOrder(Long orderId, String reason);
		public void onServiceDeletedOrder(Long deletedOrderId, String reason);
	}
}
