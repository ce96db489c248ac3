package com.pelbetix.api;

import android.location.Location;
import android.util.Log;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.services.LocationProvider;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton location tracker of tracked route.
 */
public class LocationTracker implements LocationProvider.OnLocationChangedListener {
  private static final String TAG = LocationTracker.class.getSimpleName();

  /**
   * Monitor object for tracking state change synchronization.
   */
  private final Object isTrackingLock = new Object();
  
  /**
   * Read-write lock for tracked locations.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

  /**
   * Route tracking flag.
   */
  private boolean isTracking = false;

  /**
   * Tracked route id.
   */
  private Long routeId = null;

  /**
   * Locations buffer of tracked route.
   */
  private Deque<Location> routeLocations = null;

  /**
   * Tracking start date.
   */
  private Date trackingSince = null;

  /**
   * Caches latest location.
   */
  private Location lastKnownLocation = null;

  /**
   * Returns singleton instance.
   */
  public static LocationTracker getSharedInstance() {
    return Holder.INSTANCE;
  }

  /*
   * Returns last location identified.
   * 
   * @return Last known location if any.
   */
  public Optional<Location> lastKnownLocation() {
    return Optional.ofNullable(this.lastKnownLocation);
  }

  /*
   * Starts tracking route locations delivered to this listener.
   * 
   * @param newRouteId Route id to start tracking
   * 
   * @return If route was successfuly started tracking by this call.
   */
  public boolean startTrackingRoute(Long newRouteId) {
    synchronized (this.isTrackingLock) {
      if (this.isTracking == false) {
        this.isTracking = true;
        this.routeId = newRouteId;
        this.routeLocations = new ArrayDeque<>();
        this.trackingSince = new Date();
        if (this.lastKnownLocation != null) {
          this.routeLocations.add(this.lastKnownLocation);
        }
        return true;
      }
      Log.w(TAG, String.format("Can't start tracking route id=%d, already tracking route id=%d",
                               newRouteId, this.routeId));
      return false;
    }
  }

  /**
   * Stops tracking route.
   *
   * @return If route was successfuly stopped tracking by this call.
   */
  public boolean stopTrackingRoute(Long trackedRouteId) {
    synchronized(this.isTrackingLock) {
      if (this.isTracking) {
        if (this.routeId.equals(trackedRouteId)) {
          this.isTracking = false;
          this.routeId = null;
          this.trackingSince = null;
          return true;
        }
        Log.w(TAG, String.format("Can't stop tracking route id=%d, tracking different route id=%d",
                                 trackedRouteId, this.routeId));
      } else {
        Log.w(TAG, String.format("Can't stop tracking route id=%d, no route is being tracked",
                                 trackedRouteId));
      }
      return false;
    }
  }

  /*
   * Reads tracked locations of tracked route.
   *
   * @param trackedRouteId Id of tracked route.
   * 
   * @return A copy of the tracked route locations or empty option.
   */
  public Optional<Deque<Location>> readRouteLocations(Long trackedRouteId) {
    this.rwLock.readLock().lock();
    try {
      synchronized (this.isTrackingLock) {
        if (!this.isReaderTracking()) {
          Log.w(TAG, String.format("Can't read route id=%d, no route is being tracked",
                                   trackedRouteId));
          return Optional.empty();
        }
        if (this.routeId.equals(trackedRouteId)) {
          return Optional.<Deque<Location>>of(new ArrayDeque<>(this.routeLocations));
        }
        Log.w(TAG, String.format("Can't read route id=%d, tracking different route id=%d",
                                 trackedRouteId, this.routeId));
        return Optional.empty();
      }
    } finally {
      this.rwLock.readLock().unlock();
    }
  }

  /*
   * Reads the tracking flag; callers hold the read lock and the tracking monitor,
   * so the flag and the route id are read together.
   */
  private boolean isReaderTracking() {
    return this.isTracking;
  }

  /*
   * Reads tracked route start and end dates.
   * 
   * @return Start / End dates of tracked route or empty option.
   */
  public Optional<Pair<Date,Date>> readRouteStartAndEndDate(Long trackedRouteId) {
    this.rwLock.readLock().lock();
    try {
      synchronized (this.isTrackingLock) {
        if (!this.isReaderTracking()) {
          Log.w(TAG, String.format("Can't read time of route id=%d, no route is being tracked",
                                   trackedRouteId));
          return Optional.empty();
        }
        if (this.routeId.equals(trackedRouteId)) {
          return Optional.of(Pair.of(this.trackingSince, new Date()));
        }
        Log.w(TAG, String.format("Can't read time of route id=%d, tracking different route id=%d",
                                 trackedRouteId, this.routeId));
        return Optional.empty();
      }
    } finally {
      this.rwLock.readLock().unlock();
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    this.enqueueLocation(location);
  }

  /*
   * Adds location to tracked locations.
   */
  private void enqueueLocation(Location location) {
    this.rwLock.writeLock().lock();
    try {
      this.lastKnownLocation = location;
      if (this.isTracking()) {
        this.routeLocations.addLast(location);
      }
    } finally {
      this.rwLock.writeLock().unlock();
    }
  }

  /*
   * Checks if tracker is tracking a route atm.
   * 
   * @return If tracker is tracking a route atm.
   */
  private boolean isTracking() {
    synchronized (this.isTrackingLock) {
      return this.isTracking;
    }
  }

  /**
   * Stops tracking regardless of which route is being tracked.
   */
  public void ensureStoppedTracking() {
    synchronized(this.isTrackingLock) {
      if (this.isTracking) {
        this.isTracking = false;
        this.routeId = 0L;
        this.trackingSince = null;
      }
    }
  }

  /**
   * Singleton location tracker of tracked route instance holder.
   */
  private static class Holder {
    static final LocationTracker INSTANCE = new LocationTracker();
  }
}
