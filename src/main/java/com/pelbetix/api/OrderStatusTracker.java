/*
 * Tracks one order's routes through their states, with route 0 as the initial route whose WAITING
 * state means the driver is at the customer. Trackers are cached per order id, and a static flag
 * under its own lock lets one tracker at a time hold tracking. Routes load through clearRoutes,
 * addRoute and finishedAddingRoutes, and moveToInitialState and startDrive begin tracking. Each
 * moveToNextState stages a change and runs a task that calls the JSON-RPC API and the database;
 * the change is then committed or reverted and the OnChangeListener is told. Geofences and two
 * main-looper timers, a withdrawal warning and cancel availability, follow these moves.
 */
package com.pelbetix.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelbetix.R;
import com.pelbetix.database.DatabaseHelper;
import com.pelbetix.database.OrderHelper;
import com.pelbetix.database.RouteHelper;
import com.pelbetix.database.Schema;
import com.pelbetix.database.proxies.OrderProxy;
import com.pelbetix.lib.android.AsyncUtils;
import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.LocationUtils;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Batch;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;
import com.pelbetix.lib.std.function.Consumer;
import com.pelbetix.lib.std.function.Function;
import com.pelbetix.lib.std.function.Supplier;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.LocationProviderImpl;
import com.pelbetix.services.PutUpGeofencesCommand;
import com.pelbetix.services.TakeDownGeofencesCommand;
import com.google.android.gms.location.Geofence;

import java.io.Closeable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderStatusTracker implements Closeable {
    static final String TAG = OrderStatusTracker.class.getSimpleName();

    /**
     * Lock for the static flag below; moveToInitialState, restoreCurrentRoute, close and the
     * street tracker read and write the flag under it.
     */
    private static final Object isTrackingOrderLock = new Object();
    /**
     * True while some tracker holds tracking. It is shared by every tracker, so
     * canStartTrackingNewOrder and moveToInitialState refuse a second order until close clears it.
     */
    private static boolean isTrackingOrder = false;

    /**
     * Created on first use by prepareHandlerOnThreadWithLooper and bound to the main looper, so
     * delayed runnables posted to it run on the UI thread.
     */
    private static Handler handler = null;

    /**
     * Cache of live trackers keyed by order id; getForOrder and getForStreetOrder add entries and
     * close removes them.
     */
    private static Map<Long,OrderStatusTracker> statusTrackers = new HashMap<>(1);
    private final OrderProxy order;
    final SharedPreferences apiPreferences;
    /**
     * Committed status of each route, in order, with index 0 as the initial route.
     * RouteStatusStaging copies it and writes back into it by index, so its length must not change
     * while a staging exists.
     */
    private final LinkedList<Route.Status> routes;
    /**
     * Runs parallel to routes: the entry at an index holds the location, drive dates and distance
     * of the route at the same index.
     */
    final LinkedList<Route.Tracking> trackingList;
    /**
     * Guards staging, routes, trackingList and currentRoute, which change together.
     */
    private final Object stagingLock = new Object();
    /**
     * Empty until getStaging creates a snapshot; commit and revert set it empty again.
     */
    private Optional<RouteStatusStaging> staging = Optional.empty();
    /**
     * Volatile together with activity, since getForOrder can swap both for a new screen while
     * background tasks and timers still read them.
     */
    private volatile OnChangeListener changeListener;
    volatile Activity activity;
    /**
     * Index of the route being worked on; -1 means this tracker is not tracking.
     * restoreCurrentRoute, moveToInitialState, commit and fixCurrentRoute move it.
     */
    private int currentRoute = -1;
    /**
     * True while the initial route is WAITING; canCancelOrder combines it with canCancel.
     */
    private boolean atCustomer = false;
    /**
     * Fences registered for the routes; buildGeofences fills it and takeDownGeofences empties it.
     */
    private List<Geofence> geofences = null;
    /**
     * Set by the delayed runnable that flagAtCustomer posts, and reset when the driver leaves the
     * customer.
     */
    private final AtomicBoolean canCancel = new AtomicBoolean(false);
    /**
     * Kept so that flagAtCustomer and takeDownWithdrawalWarning can remove the pending posts from
     * the handler.
     */
    private Runnable markCanCancelRunnable = null;
    private Runnable withdrawalWarningRunnable = null;

    /**
     * Used by getForOrder; all three arguments must be non-null, and the API preferences are read
     * once from the activity.
     */
    private OrderStatusTracker(Activity activity, OrderProxy order, OnChangeListener changeListener){
        setActivity( Objects.requireNonNull( activity ));
        this.order = Objects.requireNonNull( order );
        setChangeListener( Objects.requireNonNull( changeListener ));
        this.apiPreferences = ApiHelper.apiPreferences( activity );
        routes = new LinkedList<>();
        trackingList = new LinkedList<>();
        geofences = new LinkedList<>();
    }

    /**
     * Used only through StreetOrderStatusTracker. The preferences and both lists stay null, and no
     * activity or listener is set.
     */
    OrderStatusTracker( Long orderId ){
        this.order = new OrderProxy( orderId );
        apiPreferences = null;
        routes = null;
        trackingList = null;
    }

    /**
     * Creates the shared handler once. It always uses the main looper, whatever thread calls this.
     */
    public static void prepareHandlerOnThreadWithLooper(){
        if( handler == null ){
            handler = new Handler( Looper.getMainLooper() );
        }
    }

    private Handler getHandler(){
        prepareHandlerOnThreadWithLooper();
        return handler;
    }

    /**
     * Scans the cache for the order id. A hit is rebound to the given activity and listener so
     * later callbacks reach the current screen; a miss creates and caches a new tracker. Example:
     * calling twice for order 42 from two screens returns the same tracker, now reporting to the
     * second screen.
     */
    public static OrderStatusTracker getForOrder( Activity activity, OrderProxy order, OnChangeListener changeListener ){
        OrderStatusTracker statusTracker = null;
        if( statusTrackers.size() > 0 ){
            for( Map.Entry<Long, OrderStatusTracker> tracker : statusTrackers.entrySet() ){
                if( tracker.getKey().equals( order.getOrderId() )){
                    statusTracker = tracker.getValue();
                    statusTracker.setActivity( activity );
                    statusTracker.setChangeListener( changeListener );
                    break;
                }
            }
        }
        if( statusTracker == null ){
            statusTracker = new OrderStatusTracker( activity, order, changeListener );
            statusTrackers.put( order.getOrderId(), statusTracker );
        }
        return statusTracker;
    }

    /**
     * Lookup only: returns empty instead of creating a tracker.
     */
    public static Optional<OrderStatusTracker> getForOrder( Long orderId ){
        if( statusTrackers.size() > 0 ){
            for( Map.Entry<Long, OrderStatusTracker> tracker : statusTrackers.entrySet() ){
                if( tracker.getKey().equals( orderId )){
                    return Optional.of( tracker.getValue() );
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Works like getForOrder, but a miss creates a StreetOrderStatusTracker; a tracker already
     * cached for the id is returned whatever its kind.
     */
    public static OrderStatusTracker getForStreetOrder( Long orderId ){
        OrderStatusTracker statusTracker = null;
        if( statusTrackers.size() > 0 ){
            for( Map.Entry<Long, OrderStatusTracker> tracker : statusTrackers.entrySet() ){
                if( tracker.getKey().equals( orderId )){
                    statusTracker = tracker.getValue();
                    break;
                }
            }
        }
        if( statusTracker == null ){
            statusTracker = new StreetOrderStatusTracker( orderId );
            statusTrackers.put( orderId, statusTracker );
        }
        return statusTracker;
    }

    /**
     * True when no tracker holds the global flag; the flag is read under its lock.
     */
    public static boolean canStartTrackingNewOrder(){
        synchronized( isTrackingOrderLock ){
            return !isTrackingOrder;
        }
    }

    /**
     * The snapshot copies routes and currentRoute as they are when it is created, so later edits
     * to routes are not seen until it is dropped. Every move reads and writes through this copy.
     */
    private RouteStatusStaging getStaging(){
        synchronized( stagingLock ){
            if( !staging.isPresent() ){
                staging = Optional.of( new RouteStatusStaging() );
            }
            return staging.get();
        }
    }

    /**
     * Goes through getStaging, so it may create a snapshot only to drop it; afterwards staging is
     * always empty.
     */
    private void clearStaging(){
        getStaging().revert();
    }

    /**
     * Both must hold: the driver is at the customer and the delay posted by flagAtCustomer has
     * passed.
     */
    public boolean canCancelOrder(){
        return atCustomer && canCancel.get();
    }

    /**
     * Leaves the global flag, any staging and the geofences as they are; callers then add the
     * routes again with addRoute.
     */
    public void clearRoutes(){
        synchronized( stagingLock ){
            routes.clear();
            trackingList.clear();
            currentRoute = -1;
        }
    }

    /**
     * Adds a route and lets restoreCurrentRoute advance currentRoute from its state, as happens
     * while an order is loaded.
     */
    public void addRoute( Route.Status routeStatus, Location routeBegin ){
        addRouteStatusAndKeepCurrentRoute( routeStatus, routeBegin, false );
    }

    /**
     * A null status, which the builder gives for a route without a target address, adds nothing to
     * either list. The status and its tracking entry are appended together so the two lists stay
     * index-aligned.
     */
    private void addRouteStatusAndKeepCurrentRoute( Route.Status routeStatus, Location routeBegin, boolean keepCurrentRoute ){
        if( routeStatus != null ){
            synchronized( stagingLock ){
                routes.addLast( routeStatus );
                trackingList.addLast( new Route.Tracking( routeStatus.getRouteId(), routeStatus.getRouteRecordId(), routeBegin ));
                restoreStateFromNewRouteStatus( routeStatus, keepCurrentRoute );
            }
        }
    }

    /**
     * keepCurrentRoute is true when refreshOrderAndRoutes rebuilds the lists, so the index stays
     * put there; the at-customer flag is recomputed either way.
     */
    private void restoreStateFromNewRouteStatus( Route.Status routeStatus, boolean keepCurrentRoute ){
        if( !keepCurrentRoute ){
            restoreCurrentRoute( routeStatus );
        }
        restoreAtCustomerFlag( routeStatus );
    }

    /**
     * Each added non-IDLE route moves currentRoute one forward, starting from 0, and so does an
     * IDLE route right after a FINISHED one. Example: FINISHED, FINISHED, IDLE gives 0, then 1,
     * then 2, while DRIVING, IDLE stops at 0. Both branches claim the global flag.
     */
    private void restoreCurrentRoute( Route.Status routeStatus ){
        if( routeStatus.getState() != Schema.Route.State.IDLE ){
            if( currentRoute == -1 ){
                currentRoute = 0;
            } else {
                ++currentRoute;
            }
            synchronized( isTrackingOrderLock ){
                if( !isTrackingOrder ){
                    isTrackingOrder = true;
                }
            }
        } else if( routes.size() > 1 ) {
            // The new status is already the last element, so size minus two is the route before
            // it.
            final Route.Status previousRouteStatus = routes.get( routes.size() - 2 );
            if (previousRouteStatus.getState() == Schema.Route.State.FINISHED) {
                ++currentRoute;
                synchronized( isTrackingOrderLock ){
                    if( !isTrackingOrder ){
                        isTrackingOrder = true;
                    }
                }
            }
        }
    }

    /**
     * After loading, an IDLE last route that follows a FINISHED one is moved to its next state and
     * committed at currentRoute, which restoreCurrentRoute already advanced to that last route.
     * Example: FINISHED, IDLE leaves currentRoute at 1 and route 1 in the state after IDLE. The
     * get() call relies on IDLE having a next state.
     */
    public void finishedAddingRoutes(){
        if( routes.size() > 1 ){
            final Route.Status previousRouteStatus = routes.get( routes.size() - 2 );
            if( previousRouteStatus.getState() == Schema.Route.State.FINISHED ) {
                Route.Status lastRoute = routes.getLast();
                if( lastRoute.getState() == Schema.Route.State.IDLE ){
                    final Route.Status newDrivingState = lastRoute.getNextStatus().get();
                    getStaging().stageStatus( currentRoute, newDrivingState );
                    getStaging().commit();
                }
            }
        }
    }

    /**
     * At position 0, WAITING means the driver is at the customer, any other non-IDLE state means
     * not, and IDLE keeps the old value. The listener hears of a change before flagAtCustomer
     * runs, and flagAtCustomer runs even when the value is unchanged.
     */
    private void restoreAtCustomerFlag( Route.Status routeStatus ){
        boolean newAtCustomerValue;
        if( positionIsInitial( currentRoute ) && routeStatus.getState() == Schema.Route.State.WAITING ){
            newAtCustomerValue = true;
        } else if( routeStatus.getState() != Schema.Route.State.IDLE ){
            newAtCustomerValue = false;
        } else {
            newAtCustomerValue = atCustomer;
        }
        if( newAtCustomerValue != atCustomer ){
            changeListener.onOrderCancelAvailabilityChanged();
        }
        flagAtCustomer( newAtCustomerValue );
    }

    private boolean positionIsInitial( int position ){
        return position == 0;
    }

    /**
     * Routes may go in at or after the current one. Example: with currentRoute 1, position 0 gives
     * false and positions 1 and 2 give true.
     */
    public boolean canInsertRouteAtPosition( int position ){
        return positionIsCurrent( position ) || positionIsNotYetAvailable( position );
    }

    private boolean positionIsCurrent( int position ){
        return position == currentRoute;
    }

    /**
     * With currentRoute -1 every position of 0 or more counts, and so does any position at or past
     * the end of the list.
     */
    private boolean positionIsNotYetAvailable( int position ){
        synchronized( stagingLock ){
            return position > currentRoute || position >= routes.size();
        }
    }

    /**
     * Sends the new target address through an APICommand chain. On success the returned order
     * replaces the local routes before onTargetAddressChanged; a command failure or a reply
     * without an order gives onTargetAddressNotChanged. A missing token is sent as "none".
     */
    public void changeTargetAddress( String addressTo ){
        final String userToken = ApiHelper.apiPreferences( activity ).getString( "token", "none" );
        final APICommand changeTargetAddressCommand = new APICommand( API.Order.changeOrderTargetAddress(
                userToken,
                order.getOrderId(),
                addressTo
        ));
        changeTargetAddressCommand.setCallback( new APICommand.Callback(){
            @Override
            public void onCommandExecuted( JSONObjectReader data ){
                refreshOrderAndRoutes( data, new Runnable(){
                    @Override
                    public void run(){
                        changeListener.onTargetAddressChanged();
                    }
                }, new Runnable(){
                    @Override
                    public void run(){
                        changeListener.onTargetAddressNotChanged();
                    }
                } );
            }

            @Override
            public void onCommandFailed( APICommand.Failure failure ){
                changeListener.onTargetAddressNotChanged();
            }
        } );
        new APICommand.Chain( activity )
                .appendCommand( changeTargetAddressCommand )
                .executeAsync( activity );
    }

    /**
     * The API receives position plus one, so inserting at local position 2 asks for 3. Success and
     * failure reach the listener as they do for changeTargetAddress.
     */
    public void insertRoute( int position, String addressTo ){
        final String userToken = ApiHelper.apiPreferences( activity ).getString( "token", "none" );
        final Integer newPositionInApi = position + 1;
        final APICommand addRouteCommand = new APICommand( API.Order.addRoute( userToken, order.getOrderId(), newPositionInApi, addressTo ));
        addRouteCommand.setCallback( new APICommand.Callback(){
            @Override
            public void onCommandExecuted( JSONObjectReader data ){
                refreshOrderAndRoutes( data, new Runnable(){
                    @Override
                    public void run(){
                        changeListener.onRouteInserted();
                    }
                }, new Runnable(){
                    @Override
                    public void run(){
                        changeListener.onRouteNotInserted();
                    }
                } );
            }

            @Override
            public void onCommandFailed( APICommand.Failure failure ){
                changeListener.onRouteNotInserted();
            }
        } );
        new APICommand.Chain( activity )
                .appendCommand( addRouteCommand )
                .executeAsync( activity );
    }

    /**
     * Expects the reply under data.order. OrderHelper.updateOrder writes it in one global
     * transaction and returns the order's route rows. The lists are rebuilt as the first old entry
     * plus one entry per row, with currentRoute kept; then staging is dropped and the geofences
     * are rebuilt before onSuccess runs.
     */
    private void refreshOrderAndRoutes( JSONObjectReader data, Runnable onSuccess, Runnable onFailure ){
        JSONObjectReader dataObject = data.readObject( "data" );
        if( dataObject != null ) {
            JSONObjectReader orderResult = dataObject.readObject( "order" );
            if (orderResult != null) {
                DatabaseHelper helper = DatabaseHelper.getSharedInstance( activity );
                SQLiteDatabase db = helper.getWritableDatabase();
                helper.beginGlobalTransaction();
                List<ContentValues> routesValuesList = OrderHelper.updateOrder( activity, orderResult, order.getOrderId(), db );
                helper.endGlobalTransaction();
                helper.close();
                synchronized( stagingLock ){
                    // The first old status and tracking entry are put back ahead of the returned
                    // rows; peekFirst gives null on an empty list, and then nothing is put back.
                    Route.Status initialStatus = routes.peekFirst();
                    Route.Tracking initialTracking = trackingList.peekFirst();
                    routes.clear();
                    trackingList.clear();
                    if( initialStatus != null ){
                        routes.addFirst( initialStatus );
                    }
                    if( initialTracking != null ){
                        trackingList.addFirst( initialTracking );
                    }
                    for( ContentValues routeValues : routesValuesList ){
                        // checkAddressTo makes the builder yield null for a row without
                        // address_to, and addRouteStatusAndKeepCurrentRoute skips such a row.
                        Route.Status routeStatus = new Route.Status.Builder()
                                .checkAddressTo( routeValues.getAsString( "address_to" ) )
                                .setRouteRecordId( routeValues.getAsLong( "_id" ))
                                .setRouteId( routeValues.getAsLong( "route_id" ))
                                .setState( Schema.Route.State.forValue( routeValues.getAsInteger( "state" )))
                                .getRouteStatus();
                        Double toLatitude = routeValues.getAsDouble( "to_latitude" );
                        Double toLongitude = routeValues.getAsDouble( "to_longitude" );
                        // The tracking location stays null unless both coordinates are present;
                        // buildGeofences then makes no fence for that route.
                        Location routeEnd = null;
                        if( toLatitude != null && toLongitude != null ){
                            routeEnd = new Location( "backend" );
                            routeEnd.setLatitude( toLatitude );
                            routeEnd.setLongitude( toLongitude );
                        }
                        addRouteStatusAndKeepCurrentRoute( routeStatus, routeEnd, true );
                    }
                    // An existing snapshot was copied from the old lists; dropping it makes the
                    // next getStaging copy the rebuilt ones, whose size may differ.
                    clearStaging();
                }
                // Old fences go first because takeDownGeofences empties the list that
                // putUpGeofences then refills. In the other order, the freshly built fences would
                // be sent for removal along with the old ones.
                takeDownGeofences();
                putUpGeofences();
                onSuccess.run();
            } else {
                onFailure.run();
            }
        } else {
            onFailure.run();
        }
    }

    /**
     * Does nothing when this tracker already has a current route. Otherwise it fails if another
     * tracker holds the global flag or no routes are loaded, and if neither applies it claims the
     * flag and starts at route 0.
     */
    public void moveToInitialState() throws CanNotStartTrackingOrder{
        if( currentRoute == -1 ){
            synchronized( isTrackingOrderLock ){
                // Inside this block the name refers to the static flag, not to the isTrackingOrder
                // method.
                if( isTrackingOrder ){
                    throw new CanNotStartTrackingOrder( CanNotStartTrackingOrder.Reason.ALREADY_TRACKING_ANOTHER );
                } else if( routes.size() <= 0 ){
                    throw new CanNotStartTrackingOrder( CanNotStartTrackingOrder.Reason.ROUTES_NOT_LOADED );
                }
                isTrackingOrder = true;
                currentRoute = 0;
            }
        }
    }

    /**
     * Works only from route 0: it moves the initial route forward, registers the route geofences
     * and starts the withdrawal-warning timer. The move itself finishes later in a background
     * task.
     */
    public void startDrive() throws CanNotStartTrackingOrder{
        if( !positionIsInitial( currentRoute )){
            throw new CanNotStartTrackingOrder( CanNotStartTrackingOrder.Reason.NOT_IN_INITIAL_POSITION );
        }
        moveToNextState( 0 );
        putUpGeofences();
        putUpWithdrawalWarning();
    }

    /**
     * Tests this tracker's own currentRoute, unlike the static flag of the same name that all
     * trackers share.
     */
    public boolean isTrackingOrder(){
        return currentRoute != -1;
    }

    private void putUpGeofences(){
        // Building the PendingIntent builds the geofences, so it comes before their copy.
        PendingIntent geofenceEventPendingIntent = buildGeofenceEventPendingIntent();
        // The command gets a copy, so clearing geofences later does not change the list it
        // registers.
        PutUpGeofencesCommand command = new PutUpGeofencesCommand(
                new ArrayList<>( geofences ),
                geofenceEventPendingIntent
        );
        command.executeAsync( activity );
    }

    /**
     * If a current location is known, it is kept as the start, and a check is posted to run after
     * the timeout in seconds times 0.34. Example: the default 300 gives (long)102.0 = 102, so
     * 102000 ms. With no location, nothing is posted.
     */
    private void putUpWithdrawalWarning(){
        final int withdrawTimeout = apiPreferences.getInt( "order_withdraw_timeout", 5 * 60 ); // default 5 minutes
        Optional<Location> initialLocationOptional = LocationProviderImpl.getSharedInstance( activity ).getCurrentLocation();
        initialLocationOptional.ifPresent( new Consumer<Location>(){
            @Override
            public void accept( final Location startLocation ){
                withdrawalWarningRunnable = new Runnable(){
                    @Override
                    public void run(){
                        Optional<Location> currentLocationOptional = LocationProviderImpl.getSharedInstance( activity ).getCurrentLocation();
                        currentLocationOptional.ifPresent( new Consumer<Location>(){
                            @Override
                            public void accept( Location currentLocation ){
                                final int withdrawMinimumDistancePercent = getWithdrawMinimumDistancePercent();
                                final int withdrawMinimumDistance = getWithdrawMinimumDistance();
                                float traveledDistance = startLocation.distanceTo( currentLocation );
                                // The check measures against the first tracking entry's location;
                                // when that location is null it does nothing.
                                if( trackingList.getFirst().getLocation() != null ){
                                    // Example with the defaults below, 10 percent and 34: a start
                                    // 500 from the first entry's location gives 500 / 100 * 10 =
                                    // 50, the minimum is min(34, 50) = 34, and a driver who moved
                                    // 20 gets the warning.
                                    float traveledDistanceRelativeToTarget = startLocation.distanceTo( trackingList.getFirst().getLocation() ) / 100.0f * withdrawMinimumDistancePercent;
                                    float minimumTraveledDistance = Math.min( withdrawMinimumDistance, traveledDistanceRelativeToTarget );
                                    Log.v( TAG, String.format( "Withdrawal warning data:\n" +
                                            "traveledDistance = %.2f\n" +
                                            "withdrawMinimumDistance = %d\n" +
                                            "traveledDistanceRelativeToTarget = %.2f\n" +
                                            "minimumTraveledDistance = %.2f\n" +
                                            "withdrawalMinimumDistancePercent = %d",
                                            traveledDistance,
                                            withdrawMinimumDistance,
                                            traveledDistanceRelativeToTarget,
                                            minimumTraveledDistance,
                                            withdrawMinimumDistancePercent
                                    ));
                                    // Compares the straight-line distance from the start, not the
                                    // driven path.
                                    if( traveledDistance < minimumTraveledDistance ){
                                        Log.d( TAG, "Notifying of possible order withdrawal" );
                                        activity.runOnUiThread( new Runnable(){
                                            @Override
                                            public void run(){
                                                // No dialog is shown on a finishing activity; that
                                                // case is only logged.
                                                if( !activity.isFinishing() ){
                                                    new AlertDialog.Builder( activity )
                                                            .setMessage( R.string.order_withdraw_warning )
                                                            .setNeutralButton( android.R.string.ok, null )
                                                            .show()
                                                    ;
                                                } else {
                                                    Log.d( TAG, "Could not show dialog with possible withdrawal warning" );
                                                }
                                            }
                                        } );
                                    } else {
                                        Log.d( TAG, "Traveled distance is ok against order withdrawal" );
                                    }
                                }
                            }

                            // Example: the default 30 gives (int)(30 * 0.34f) = (int)10.2 = 10.
                            final int getWithdrawMinimumDistancePercent(){
                                int withdrawMinimumDistancePercent = apiPreferences.getInt( "order_withdraw_minimum_distance_percent", 30 );
                                return (int)( withdrawMinimumDistancePercent * 0.34f );
                            }

                            // Example: the default 100 gives (int)(100 * 0.34f) = 34.
                            final int getWithdrawMinimumDistance(){
                                int withdrawMinimumDistance = apiPreferences.getInt( "order_withdraw_minimum_distance", 100 );
                                return (int)( withdrawMinimumDistance * 0.34f );
                            }
                        });
                    }
                };
                // The check runs once and is not posted again.
                getHandler().postDelayed( withdrawalWarningRunnable, (long)( withdrawTimeout * 0.34f ) * 1000 );
            }
        });
    }

    /**
     * Removes the pending check if it has not run yet; after it has run this has no effect.
     */
    private void takeDownWithdrawalWarning(){
        getHandler().removeCallbacks( withdrawalWarningRunnable );
    }

    /**
     * Fills geofences first, then wraps the broadcast intent. Request code 0 with
     * FLAG_UPDATE_CURRENT means each call returns the same PendingIntent with its extras
     * refreshed.
     */
    private PendingIntent buildGeofenceEventPendingIntent(){
        buildGeofences( getGeofenceBuilder() );
        Intent routeGeofenceEventIntent = buildRouteGeofenceEventIntent();
        return PendingIntent.getBroadcast( activity, 0, routeGeofenceEventIntent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    private Intent buildRouteGeofenceEventIntent(){
        // Aimed at the action within this app, so the receiver that the screen registered gets it.
        Intent intent = new Intent( "com.pelbetix.intent.action.GEOFENCE_EVENT" );
        intent.setPackage( activity.getPackageName() );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Receivers can tell these fences from others by this extra.
        intent.putExtra( "geofence_kind", "route_midpoint" );
        return intent;
    }

    /**
     * Entries without a positive route id aim the shared builder at their location and leave it
     * pending. The first positive entry turns that pending builder into fence "-id" at the list
     * front before re-aiming it, and each positive entry with a location then gets a 100 m fence
     * "id". Example: ids 0, 7, 9 at L0, L1, L2 give "-7" at L0, "7" at L1 and "9" at L2. Fences
     * are appended to whatever the list already holds.
     */
    private void buildGeofences( Geofence.Builder geofenceBuilder ){
        boolean firstGeofencePlaced = false;
        Geofence.Builder endGeofenceBuilder = null;
        for( Route.Tracking rt : trackingList ){
            if( rt.getRouteId() > 0 ){ // tracking entries without a positive route id only provide the start region
                if( !firstGeofencePlaced ){
                    firstGeofencePlaced = true;
                    // The pending builder is the same object as geofenceBuilder, so it must be
                    // built here, before setCircularRegion below moves it to this route's
                    // location.
                    if( endGeofenceBuilder != null ){
                        Geofence endGeofence = endGeofenceBuilder
                                .setRequestId( String.format( "-%d", rt.getRouteId() ))
                                .build();
                        geofences.add( 0, endGeofence );
                    }
                }
                Location routeEnd = rt.getLocation();
                if( routeEnd != null ){
                    Geofence geofence = geofenceBuilder
                            .setCircularRegion(
                                    routeEnd.getLatitude(),
                                    routeEnd.getLongitude(),
                                    100.0f
                            )
                            .setRequestId( String.format( "%d", rt.getRouteId() ))
                            .build();
                    geofences.add( geofence );
                }
            } else {
                Location routeEnd = rt.getLocation();
                if( routeEnd != null ){
                    endGeofenceBuilder = geofenceBuilder
                            .setCircularRegion(
                                    routeEnd.getLatitude(),
                                    routeEnd.getLongitude(),
                                    100.0f
                            );
                }
            }
        }
    }

    /**
     * Fences never expire, fire only on entering, and may be reported up to 1000 ms late.
     */
    private Geofence.Builder getGeofenceBuilder(){
        return new Geofence.Builder()
                .setExpirationDuration( Geofence.NEVER_EXPIRE )
                .setNotificationResponsiveness( 1000 )
                .setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER );
    }

    /**
     * The command removes its own copy of the list, so the list is cleared at once and fences
     * built after this call are kept.
     */
    private void takeDownGeofences(){
        TakeDownGeofencesCommand command = new TakeDownGeofencesCommand( geofences );
        geofences.clear();
        command.executeAsync( activity, new TakeDownGeofencesCommand.Callback(){
            @Override
            public void onCommandExecuted( Object data ){
            }

            @Override
            public void onCommandFailed( TakeDownGeofencesCommand.Failure failure ){
                // The list is already empty at this point, so a failure is only logged.
                Log.wtf( TAG, "Could not take down geofences" );
            }
        });
    }

    /**
     * Dropping the staging first makes the next getStaging copy the corrected index. The new index
     * is the number of FINISHED routes, that is the route after the last finished one, kept within
     * the list; or 0 if none finished but one is not IDLE. Example: FINISHED, FINISHED, IDLE gives
     * 2, as restoreCurrentRoute does.
     */
    private void fixCurrentRoute(){
        clearStaging();
        currentRoute = -1;
        for( Route.Status route : routes ){
            if( route.getState().value() == Schema.Route.State.FINISHED.value() ){
                currentRoute = Math.max( currentRoute, 0 ) + 1;
            } else if( currentRoute == -1 && route.getState().value() != Schema.Route.State.IDLE.value() ){
                currentRoute = 0;
            }
        }
        // Keeps the index inside the list: with no routes it stays -1, and three FINISHED routes
        // give 3, clamped to 2.
        currentRoute = Math.min( currentRoute, routes.size() - 1 );
    }

    /**
     * Only the current position may move, and its next state is staged. When a route becomes
     * FINISHED, the staged current index also moves and the next route takes its next state in the
     * same step. The last route skips WAITING and goes straight to FINISHED. updateRouteStatus
     * then runs a background task whose result commits or reverts the staging; a rejected move
     * reports at once and reverts.
     */
    public void moveToNextState( int position ){
        // When the position or the current index is past the end of the list, for example after
        // the lists were rebuilt shorter, currentRoute is first recomputed from the route states.
        if( positionIsNotLegit( position )){
            Log.w( TAG, String.format( "Position was not legit: %d, should be less than %d", position, routes.size() ));
            fixCurrentRoute();
        }
        if( positionIsCurrent( position )){
            final Optional<Route.Status> nextState = getStaging().getStagedStatus( position ).getNextStatus();
            // An order with only the initial route has no target to drive to once the driver is
            // waiting or later.
            if( shouldReportUnspecifiedTarget( position )){
                reportResultToListener( position, MoveResult.UNSPECIFIED_TARGET );
                clearStaging();
            } else if( nextState.isPresent() ){
                getStaging().stageStatus( position, nextState.get() );
                if( positionIsLast( position )){
                    // The staged state is now the next one, so getRouteState reads it: a WAITING
                    // state is staged over again with FINISHED in this same move, and any other
                    // state is an error.
                    if( getRouteState( position ).equals( Schema.Route.State.WAITING )){
                        final Route.Status finalState = getStaging().getStagedStatus( position ).getNextStatus().get();
                        getStaging().stageStatus( position, finalState );
                        // Fences and the warning timer are removed as soon as the task starts,
                        // without waiting for its result.
                        updateRouteStatus( position, MoveResult.FINISHED_ALL );
                        takeDownGeofences();
                        takeDownWithdrawalWarning();
                    } else {
                        reportResultToListener( position, MoveResult.ERROR );
                    }
                } else if( positionIsNotLast( position )){
                    // Example: when route 0 moves from WAITING to FINISHED, the staged current
                    // index becomes 1 and route 1 takes the state after IDLE, and
                    // updateRouteStatus handles position 0 as FINISHED.
                    if (nextState.get().getState() == Schema.Route.State.FINISHED) {
                        getStaging().stageCurrentRoute( getStaging().getStagedCurrentRoute() + 1 );
                        final Optional<Route.Status> nextStateOfNextRoute = getStaging().getStagedStatus(getStaging().getStagedCurrentRoute()).getNextStatus();
                        if (nextStateOfNextRoute.isPresent()) {
                            getStaging().stageStatus(getStaging().getStagedCurrentRoute(), nextStateOfNextRoute.get());
                            updateRouteStatus(position, MoveResult.MOVED);
                        } else {
                            reportResultToListener( position, MoveResult.ERROR );
                        }
                    } else {
                        updateRouteStatus(position, MoveResult.MOVED);
                    }
                } else {
                    reportResultToListener(position, MoveResult.ERROR);
                }
            } else {
                // No next state means the route is already in its final state, so the whole order
                // is reported finished and the unchanged staging is committed.
                reportResultToListener( position, MoveResult.FINISHED_ALL );
                takeDownGeofences();
                takeDownWithdrawalWarning();
            }
        } else if( positionIsAlreadyPassed( position )){
            reportResultToListener( position, MoveResult.ALREADY_PASSED );
        } else if( positionIsNotYetAvailable( position )){
            reportResultToListener( position, MoveResult.NOT_YET_AVAILABLE );
        } else {
            reportResultToListener( position, MoveResult.ERROR );
        }
    }

    /**
     * True when the position or the current index is at or past the end of the list, for example
     * position 3 in a list of three.
     */
    private boolean positionIsNotLegit( int position ){
        return position >= routes.size() || currentRoute >= routes.size();
    }

    /**
     * Example: a single route at position 0, in a state whose value is at least WAITING's, gives
     * true; with two routes the result is always false.
     */
    private boolean shouldReportUnspecifiedTarget( int position ){
        return positionIsInitial( position ) && routes.size() < 2 && getRouteState( position ).value() >= Schema.Route.State.WAITING.value();
    }

    /**
     * Picks a task from the kind of position and the staged new state. The initial route sends
     * sub-statuses, middle routes send drive data on WAITING and switch routes on FINISHED, and
     * the last route handles FINISHED only. Each task runs on AsyncUtils.THREAD_POOL_EXECUTOR and
     * reports in onPostExecute.
     */
    private void updateRouteStatus( int position, MoveResult resultOnSuccess ){
        final Route.Status newState = getStaging().getStagedStatus( position );
        if( positionIsInitial( position )){
            switch( newState.getState() ){
                case DRIVING: {
                    createAsyncTaskForInitialDrivingState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "initial, IDLE -> DRIVING" );
                } break;
                case WAITING: {
                    createAsyncTaskForInitialWaitingState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "initial, DRIVING -> WAITING" );
                } break;
                case FINISHED: {
                    createAsyncTaskForInitialFinishedState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "initial, WAITING -> FINISHED" );
                } break;
            }
        } else if( positionIsNotLast( position )){
            switch( newState.getState() ){
                case WAITING: {
                    createAsyncTaskForWaitingState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "midpoint, DRIVING -> WAITING" );
                } break;
                case FINISHED: {
                    createAsyncTaskForFinishedState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "midpoint, WAITING -> FINISHED" );
                } break;
            }
        } else { // last position: the waiting state is skipped
            switch( newState.getState() ){ // only DRIVING -> FINISHED is handled
                case FINISHED: {
                    createAsyncTaskForLastState( position, resultOnSuccess )
                            .executeOnExecutor( AsyncUtils.THREAD_POOL_EXECUTOR );
                    Log.d( TAG, "last, DRIVING -> WAITING (skipped) -> FINISHED" );
                } break;
            }
        }
    }

    /**
     * The guard makes a call with a non-initial position throw before any task exists. When
     * ON_THE_WAY is accepted, the staged state is written to the database; otherwise the result is
     * ERROR.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForInitialDrivingState( int position, MoveResult resultOnSuccess ){
        if( !positionIsInitial( position )){
            throw new IllegalArgumentException( "Position is not initial" );
        }
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                MoveResult result;
                if( callAPISetSubStatus( API.Order.SubStatus.ON_THE_WAY )){
                    updateDatabaseRouteStatus( position );
                    result = resultOnSuccess;
                } else {
                    result = MoveResult.ERROR;
                }
                return result;
            }
        };
    }

    /**
     * Reaching the customer also removes the pending withdrawal check.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForInitialWaitingState( int position, MoveResult resultOnSuccess ){
        if( !positionIsInitial( position )){
            throw new IllegalArgumentException( "Position is not initial" );
        }
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                MoveResult result;
                if( callAPISetSubStatus( API.Order.SubStatus.AT_CUSTOMER )){
                    takeDownWithdrawalWarning();
                    updateDatabaseRouteStatus( position );
                    result = resultOnSuccess;
                } else {
                    result = MoveResult.ERROR;
                }
                return result;
            }
        };
    }

    /**
     * The staged current index has already moved to the next route, so when it is above 0 the
     * finished initial route and the next one are written together. Location tracking then starts
     * for the route at that index.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForInitialFinishedState( int position, MoveResult resultOnSuccess ){
        if( !positionIsInitial( position )){
            throw new IllegalArgumentException( "Position is not initial" );
        }
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                MoveResult result;
                if( callAPISetSubStatus( API.Order.SubStatus.TO_THE_TARGET )){
                    if( getStaging().getStagedCurrentRoute() > 0 ){
                        updateDatabaseRoutes( getStaging().getStagedCurrentRoute() );
                    } else {
                        updateDatabaseRouteStatus( getStaging().getStagedCurrentRoute() );
                    }
                    Route.Tracking route = trackingList.get( getStaging().getStagedCurrentRoute() );
                    route.markDriveStarted();
                    result = resultOnSuccess;
                } else {
                    result = MoveResult.ERROR;
                }
                return result;
            }
        };
    }

    /**
     * No API call is made here, so the result is always resultOnSuccess. Both route rows are
     * written, tracking starts on the next route, and the finished route's drive end time is set
     * to now locally.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForFinishedState( int position, MoveResult resultOnSuccess ){
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                updateDatabaseRoutes( getStaging().getStagedCurrentRoute() );
                Route.Tracking route = trackingList.get( getStaging().getStagedCurrentRoute() );
                route.markDriveStarted();
                updateDatabaseRouteProperties(
                        position,
                        Optional.<Double>empty(),
                        Optional.<Long>empty(),
                        Optional.of( DateHelper.timestamp() )
                );
                return resultOnSuccess;
            }
        };
    }

    /**
     * Stops tracking the current route and sends its distance and drive times; a time the tracker
     * lacks is read back from the routes table. If the call fails, the distance and end time are
     * kept locally but the state is not written.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForWaitingState( int position, MoveResult resultOnSuccess ){
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                // Uses the committed currentRoute; moveToNextState starts this task only for the
                // current position, and the staging is committed only after the task.
                Route.Tracking route = trackingList.get( currentRoute );
                route.markDriveEnded();
                boolean apiCalledSuccessfully = callAPISetRouteProperties(
                        route.getRouteId(),
                        route.getDistance(),
                        DateHelper.timestamp( route.getDriveStarted().orElseGet( new DateSupplier( route.getRouteRecordId(), "drive_started_at" ))),
                        DateHelper.timestamp( route.getDriveEnded().orElseGet( new DateSupplier( route.getRouteRecordId(), "drive_ended_at" )))
                );
                MoveResult result;
                if( apiCalledSuccessfully ){
                    updateDatabaseRouteStatus( position );
                    result = resultOnSuccess;
                } else {
                    updateDatabaseRouteProperties(
                            position,
                            Optional.of( route.getDistance() ),
                            Optional.<Long>empty(),
                            route.getDriveEnded().map( new Function<Date, Long>(){
                                @Override
                                public Long apply( Date input ){
                                    return DateHelper.timestamp( input );
                                }
                            } )
                    );
                    result = MoveResult.ERROR;
                }
                return result;
            }
        };
    }

    /**
     * Works like the middle WAITING task, but the route data and the AT_TARGET sub-status go in
     * one batch, and a missing end time falls back to now instead of the database.
     */
    private AsyncTask<Void,Void,MoveResult> createAsyncTaskForLastState( int position, MoveResult resultOnSuccess ){
        if( !positionIsLast( position )){
            throw new IllegalArgumentException( "Position is not last" );
        }
        return new StatusChangeTask( position ){
            @Override
            protected MoveResult doInBackground( Void... params ){
                Route.Tracking route = trackingList.get( getStaging().getStagedCurrentRoute() );
                route.markDriveEnded();
                boolean apiCalledSuccessfully = callAPISetRouteProperties(
                        route.getRouteId(),
                        route.getDistance(),
                        DateHelper.timestamp( route.getDriveStarted().orElseGet( new DateSupplier( route.getRouteRecordId(), "drive_started_at" ))),
                        DateHelper.timestamp( route.getDriveEnded().orElse( new Date() )),
                        API.Order.SubStatus.AT_TARGET
                );
                MoveResult result;
                if( apiCalledSuccessfully ){
                    updateDatabaseRouteStatus( position );
                    result = resultOnSuccess;
                } else {
                    updateDatabaseRouteProperties(
                            position,
                            Optional.of( route.getDistance() ),
                            Optional.<Long>empty(),
                            route.getDriveEnded().map( new Function<Date, Long>(){
                                @Override
                                public Long apply( Date input ){
                                    return DateHelper.timestamp( input );
                                }
                            } )
                    );
                    result = MoveResult.ERROR;
                }
                return result;
            }
        };
    }

    private void setActivity( Activity activity ){
        this.activity = activity;
    }

    private void setChangeListener( OnChangeListener changeListener ){
        this.changeListener = changeListener;
    }

    /**
     * Releases the global flag only when this tracker's own test says it is tracking, and then
     * stops location tracking. It then forgets the position and the cache entry and drops any
     * staging, so a later getForOrder builds a new tracker.
     */
    @Override
    public void close(){
        synchronized( isTrackingOrderLock ) {
            if( isTrackingOrder() ){
                isTrackingOrder = false;
                LocationTracker.getSharedInstance().ensureStoppedTracking();
            }
            currentRoute = -1;
            statusTrackers.remove( order.getOrderId() );
        }
        synchronized( stagingLock ){
            staging = Optional.empty();
        }
    }

    /**
     * Success results commit the staging and other results revert it, so the listener always sees
     * committed state. The at-customer test then reads a fresh snapshot of the committed routes.
     * For FINISHED_ALL the extra carries totalDistance, and the cancel-availability callback comes
     * after onMovedWithResult.
     */
    private void reportResultToListener( int position, MoveResult result ){
        if( result.isSuccess() ){
            getStaging().commit();
            Log.d( TAG, "Moved successfully" );
        } else {
            getStaging().revert();
            Log.d( TAG, "Could not proceed" );
        }
        boolean newAtCustomerValue = detectDriverAtCustomer( position );
        Bundle extra = new Bundle();
        if( result.equals( MoveResult.FINISHED_ALL )){
            // The distances of all tracking entries add up to the total.
            double totalDistance = 0.0;
            // Example: entries of 1200.0 and 3400.5 give 4600.5.
            for( Route.Tracking tracking : trackingList ){
                totalDistance += tracking.getDistance();
            }
            extra.putDouble( "totalDistance", totalDistance );
        }
        changeListener.onMovedWithResult( position, result, extra );
        if( newAtCustomerValue != atCustomer ){
            changeListener.onOrderCancelAvailabilityChanged();
        }
        flagAtCustomer( newAtCustomerValue );
    }

    /**
     * Setting true posts a runnable that, after cancelAvailableInSeconds (default 25 * 60 = 1500
     * s, so 1500000 ms), enables cancelling and notifies the listener on the UI thread. Setting
     * false removes that runnable, disables cancelling and notifies at once.
     */
    private void flagAtCustomer( boolean flag ){
        atCustomer = flag;
        if( atCustomer ){
            markCanCancelRunnable = new Runnable(){
                @Override
                public void run(){
                    canCancel.set( true );
                    activity.runOnUiThread( new Runnable(){
                        @Override
                        public void run(){
                            changeListener.onOrderCancelAvailabilityChanged();
                        }
                    });
                }
            };
            getHandler().postDelayed( markCanCancelRunnable, apiPreferences.getLong( "cancelAvailableInSeconds", 25 * 60 ) * 1000 );
        } else {
            if( markCanCancelRunnable != null ){
                getHandler().removeCallbacks( markCanCancelRunnable );
            }
            canCancel.set( false );
            changeListener.onOrderCancelAvailabilityChanged();
        }
    }

    /**
     * Only the initial route in WAITING counts as being at the customer.
     */
    private boolean detectDriverAtCustomer( int position ){
        return positionIsInitial( position ) && getRouteState( position ) == Schema.Route.State.WAITING;
    }

    /**
     * Reads the staged state, which equals the committed one when nothing is staged. Positions
     * past the end read as IDLE, so getStaging is not asked for them.
     */
    public Schema.Route.State getRouteState( int position ){
        return position < routes.size() ? getStaging().getStagedStatus( position ).getState() : Schema.Route.State.IDLE;
    }

    /**
     * Covers positions before currentRoute; with -1, none qualify.
     */
    private boolean positionIsAlreadyPassed( int position ){
        return position < currentRoute;
    }

    private boolean positionIsNotLast( int position ){
        return !positionIsLast( position );
    }

    /**
     * Position 0 is never last, so a single route is handled as the initial one. Example: with
     * three routes, 2 is the last.
     */
    private boolean positionIsLast( int position ){
        return position == routes.size() - 1 && !positionIsInitial( position );
    }

    /**
     * Thrown by moveToInitialState and startDrive; getReason tells which check failed.
     */
    public static class CanNotStartTrackingOrder extends Exception{
        public enum Reason {
            ALREADY_TRACKING_ANOTHER, ROUTES_NOT_LOADED, NOT_IN_INITIAL_POSITION
        }

        private final Reason reason;

        public CanNotStartTrackingOrder( Reason reason ){
            this.reason = reason;
        }

        public Reason getReason(){
            return reason;
        }

        @Override
        public String toString(){
            return super.toString() + ", " + reason.toString();
        }
    }

    /**
     * The flag decides whether reportResultToListener commits or reverts the staging.
     */
    public enum MoveResult {
        MOVED(true),
        ALREADY_PASSED(false),
        NOT_YET_AVAILABLE(false),
        FINISHED_ALL(true),
        UNSPECIFIED_TARGET(false),
        ERROR(false);

        private final boolean success;

        private MoveResult( boolean success ){
            this.success = success;
        }

        public boolean isSuccess(){
            return success;
        }
    }

    /**
     * Receives every outcome of moves, address changes and route inserts, plus changes in whether
     * the order can be cancelled.
     */
    public interface OnChangeListener {
        public void onMovedWithResult( int position, MoveResult result, Bundle extra );
        public void onOrderCancelAvailabilityChanged();
        public void onTargetAddressChanged();
        public void onTargetAddressNotChanged();
        public void onRouteInserted();
        public void onRouteNotInserted();
    }

    /**
     * Holds the route types and cannot be instantiated.
     */
    public static class Route {
        private Route(){
            throw new UnsupportedOperationException();
        }

        /**
         * Immutable; a state change produces a new Status with the same ids.
         */
        public static class Status {
            private final Long routeId;
            private final Long routeRecordId;
            private final Schema.Route.State state;

            private Status( Long routeId, Long routeRecordId, Schema.Route.State state ){
                this.routeId = routeId;
                this.routeRecordId = routeRecordId;
                this.state = state;
            }

            /**
             * Empty when the state has no next state.
             */
            private Optional<Status> getNextStatus(){
                return state.hasNextState() ?
                        Optional.of( new Builder()
                                    .setRouteId( routeId )
                                    .setRouteRecordId( routeRecordId )
                                    .setState( state.getNextState() )
                                    .getRouteStatus() ) :
                        Optional.<Status>empty();
            }

            private Schema.Route.State getState(){
                return state;
            }

            public Long getRouteId(){
                return routeId;
            }

            public Long getRouteRecordId(){
                return routeRecordId;
            }

            /**
             * Makes a builder chain started by checkAddressTo end in null instead of a Status,
             * skipping the required-field checks.
             */
            private static class NullBuilder extends Builder{
                @Override
                public Status getRouteStatus(){
                    return null;
                }
            }

            public static class Builder {
                private Long routeId = null;
                private Long routeRecordId = null;
                private Schema.Route.State state = null;

                public Builder(){
                }

                /**
                 * Returns a NullBuilder for a null or empty address, so the remaining setters go
                 * to it and getRouteStatus yields null.
                 */
                public Builder checkAddressTo( String addressTo ){
                    return addressTo == null || addressTo.isEmpty() ? new NullBuilder() : this;
                }

                public Builder setState( Schema.Route.State state ){
                    this.state = state;
                    return this;
                }

                public Builder setRouteId( Long routeId ){
                    this.routeId = routeId;
                    return this;
                }

                public Builder setRouteRecordId( Long routeRecordId ){
                    this.routeRecordId = routeRecordId;
                    return this;
                }

                /**
                 * The route id may stay null; the record id and the state are required.
                 */
                public Status getRouteStatus(){
                    if( routeRecordId == null ){
                        throw new IllegalStateException( "Record id of route must be filled" );
                    } if( state == null ){
                        throw new IllegalStateException( "State of route must be filled" );
                    }
                    return new Status( routeId, routeRecordId, state );
                }
            }
        }

        /**
         * Per-route driving data; the drive dates and distance stay empty until markDriveEnded
         * fills them.
         */
        static class Tracking {
            private final Long routeId;
            private final Long routeRecordId;
            private final Location location;
            private Date driveStarted = null;
            private Date driveEnded = null;
            private double distance = 0.0;

            private Tracking( Long routeId, Long routeRecordId, Location location ){
                this.routeId = routeId;
                this.routeRecordId = routeRecordId;
                this.location = location;
            }

            public Optional<Date> getDriveStarted(){
                return Optional.ofNullable( driveStarted );
            }

            public Optional<Date> getDriveEnded(){
                return Optional.ofNullable( driveEnded );
            }

            public double getDistance(){
                return distance;
            }

            public Long getRouteId(){
                return routeId;
            }

            public Location getLocation(){
                return location;
            }

            /**
             * Routes without an id are not tracked, and a refused start is only logged.
             */
            private void markDriveStarted(){
                if( hasRouteId() ){
                    if( !LocationTracker.getSharedInstance().startTrackingRoute( getRouteId() )){
                        Log.wtf( TAG, "Could not start tracking route even though no other should be tracked" );
                    }
                }
            }

            private boolean hasRouteId(){
                return routeId != null;
            }

            public Long getRouteRecordId(){
                return routeRecordId;
            }

            /**
             * Only when both the dates and the locations are available are the fields set and
             * tracking stopped. Otherwise the fields keep their previous values, and callers fall
             * back to the database or the current time.
             */
            private void markDriveEnded(){
                if( hasRouteId() ) {
                    Optional<Pair<Date, Date>> startAndEndDate = LocationTracker.getSharedInstance().readRouteStartAndEndDate( getRouteId() );
                    Optional<Deque<Location>> locations = LocationTracker.getSharedInstance().readRouteLocations( getRouteId() );
                    if( startAndEndDate.isPresent() && locations.isPresent() ){
                        driveStarted = startAndEndDate.get().getLeft();
                        driveEnded = startAndEndDate.get().getRight();
                        distance = LocationUtils.getRouteDistance( locations.get() );
                        if( !LocationTracker.getSharedInstance().stopTrackingRoute( getRouteId() )){
                            Log.wtf( TAG, "Could not stop tracking route even though no other should be tracked" );
                        }
                    } else {
                        Log.wtf( TAG, "Could not read route start+end and/or locations even though no other should be tracked" );
                    }
                }
            }
        }
    }

    /**
     * A working copy of routes and currentRoute. moveToNextState edits it, a task reads it, and
     * reportResultToListener commits or reverts it.
     */
    private class RouteStatusStaging {
        private final List<Route.Status> stagedStates;
        private int newCurrentRoute;

        RouteStatusStaging(){
            stagedStates = new ArrayList<>( routes );
            newCurrentRoute = currentRoute;
        }

        /**
         * The index must lie within the copied list, or ArrayList.set throws.
         */
        void stageStatus( int position, Route.Status status ){
            stagedStates.set( position, status );
        }

        Route.Status getStagedStatus( int position ){
            return stagedStates.get( position );
        }

        void stageCurrentRoute( int position ) {
            newCurrentRoute = position;
        }

        int getStagedCurrentRoute() {
            return newCurrentRoute;
        }

        /**
         * Writes back only while a staging is still set; if close or a revert emptied it in the
         * meantime, the committed state is left alone. Writing by index assumes routes still has
         * the copied length.
         */
        void commit(){
            Log.d( TAG, "Committing" );
            synchronized( stagingLock ){
                if( staging.isPresent() ){
                    for( int i = 0; i < stagedStates.size(); ++i ){
                        routes.set( i, stagedStates.get( i ));
                    }
                    currentRoute = newCurrentRoute;
                    staging = Optional.empty();
                }
            }
            Log.d( TAG, "Committed" );
        }

        /**
         * Dropping the copy is enough, since nothing was written to routes.
         */
        void revert(){
            Log.d( TAG, "Reverting" );
            synchronized( stagingLock ){
                staging = Optional.empty();
            }
            Log.d( TAG, "Reverted" );
        }
    }

    /**
     * Base of the move tasks: doInBackground does the network and database work off the UI thread,
     * and onPostExecute reports the result on it.
     */
    private abstract class StatusChangeTask extends AsyncTask<Void,Void,MoveResult> {
        private final int position;
        /**
         * Null means no client has been tried yet; an empty Optional means the client could not be
         * built.
         */
        private Optional<Client> client = null;

        public StatusChangeTask( int position ){
            this.position = position;
        }

        /**
         * Sends one setSubStatus request and returns whether the reply is OK; without a client it
         * returns false.
         */
        protected boolean callAPISetSubStatus( API.Order.SubStatus status ){
            boolean ok = false;
            if( getClient().isPresent() ){
                Client client = getClient().get();
                final String userToken = apiPreferences.getString( "token", "none" );
                API.Call setSubStatusCall = API.Order.setSubStatus( userToken, order.getOrderId(), status );
                Request setSubStatus = setSubStatusCall.createRequest( client );
                Response setSubStatusResponse = client.send( setSubStatus );
                ok = setSubStatusResponse.isOk();
            }
            return ok;
        }

        /**
         * Builds the client once per task. A MalformedURLException leaves it empty, so every API
         * call of that task returns false.
         */
        protected Optional<Client> getClient(){
            if( client == null ){
                try{
                    client = Optional.of( new Client( activity ));
                }catch( MalformedURLException wtf ){
                    client = Optional.empty();
                    Log.wtf( TAG, wtf );
                }
            }
            return client;
        }

        protected boolean callAPISetRouteProperties( Long routeId, Double distance, Long driveStarted, Long driveEnded ){
            return callAPISetRouteProperties( routeId, distance, driveStarted, driveEnded, null );
        }

        /**
         * Sends the route properties and, when a status is given, the sub-status in one batch.
         * Each reply is found by its request id, and the result is true only when every request
         * sent succeeded.
         */
        protected boolean callAPISetRouteProperties( Long routeId, Double distance, Long driveStarted, Long driveEnded, API.Order.SubStatus status ){
            boolean ok = false;
            if( getClient().isPresent() ){
                Client client = getClient().get();
                final String userToken = apiPreferences.getString( "token", "none" );
                API.Call setRoutePropertiesCall = API.Order.setRouteProperties( userToken, routeId, distance, driveStarted, driveEnded );
                Optional<Request> setRouteProperties = Optional.of( setRoutePropertiesCall.createRequest( client ));
                Optional<Request> setSubStatus = Optional.empty();
                if( status != null ){
                    API.Call setSubStatusCall = API.Order.setSubStatus( userToken, order.getOrderId(), status );
                    setSubStatus = Optional.of( setSubStatusCall.createRequest( client ));
                }
                Batch<Response> responses = client.send( setRouteProperties, setSubStatus );
                if( setSubStatus.isPresent() ){
                    ok = responses.getMessageById( setRouteProperties.get().getId() ).isOk() && responses.getMessageById( setSubStatus.get().getId() ).isOk();
                } else {
                    ok = responses.getMessageById( setRouteProperties.get().getId() ).isOk();
                }
            }
            return ok;
        }

        /**
         * Writes the staged state of the position, by its record id, in one global transaction.
         */
        protected void updateDatabaseRouteStatus( int position ){
            final DatabaseHelper helper = DatabaseHelper.getSharedInstance( activity );
            final SQLiteDatabase db = helper.getWritableDatabase();
            Route.Status routeStatus = getStaging().getStagedStatus( position );
            helper.beginGlobalTransaction();
            RouteHelper.updateRouteState(
                    activity,
                    routeStatus.getRouteRecordId(),
                    routeStatus.getState(),
                    db
            );
            helper.endGlobalTransaction();
            helper.close();
        }

        /**
         * Empty optionals are passed on to RouteHelper.updateRouteProperties as they are.
         */
        protected void updateDatabaseRouteProperties( int position, Optional<Double> route_distance, Optional<Long> state_drive_started, Optional<Long> state_drive_ended ){
            final DatabaseHelper helper = DatabaseHelper.getSharedInstance( activity );
            final SQLiteDatabase db = helper.getWritableDatabase();
            Route.Status routeStatus = getStaging().getStagedStatus( position );
            helper.beginGlobalTransaction();
            RouteHelper.updateRouteProperties(
                    activity,
                    routeStatus.getRouteRecordId(),
                    route_distance,
                    state_drive_started,
                    state_drive_ended,
                    db
            );
            helper.endGlobalTransaction();
            helper.close();
        }

        /**
         * Writes the route before the position and the position itself together, so the position
         * must be at least 1. Example: a staged current index of 2 writes the rows of routes 1 and
         * 2.
         */
        protected void updateDatabaseRoutes( int position ){
            final DatabaseHelper helper = DatabaseHelper.getSharedInstance( activity );
            final SQLiteDatabase db = helper.getWritableDatabase();
            Route.Status prevRouteStatus = getStaging().getStagedStatus( position - 1 );
            Route.Status routeStatus = getStaging().getStagedStatus( position );
            Collection<Pair<Long, Schema.Route.State>> newValues = new ArrayList<>( 2 );
            newValues.add( Pair.of( prevRouteStatus.getRouteRecordId(), prevRouteStatus.getState() ) );
            newValues.add( Pair.of( routeStatus.getRouteRecordId(), routeStatus.getState() ) );
            helper.beginGlobalTransaction();
            RouteHelper.updateRoutesStates(
                    activity,
                    newValues,
                    db
            );
            helper.endGlobalTransaction();
            helper.close();
        }

        @Override
        protected void onPostExecute( MoveResult result ){
            reportResultToListener( position, result );
        }
    }


    /**
     * Reads a stored date from one route row when the tracker has none.
     */
    private class DateSupplier implements Supplier<Date> {
        private final Long routeRecordId;
        private final String whichDate;

        private DateSupplier( Long routeRecordId, String whichDate ){
            this.routeRecordId = routeRecordId;
            this.whichDate = whichDate;
        }

        /**
         * The column name comes from the callers in this class, and the record id is bound as a
         * parameter. A missing row raises SQLiteDoneException, which gives a Date whose getTime
         * returns 0. The helper is closed either way.
         */
        @Override
        public Date get(){
            final DatabaseHelper helper = DatabaseHelper.getSharedInstance( activity );
            final SQLiteDatabase db = helper.getReadableDatabase();
            try{
                long date = DatabaseUtils.longForQuery(
                        db,
                        String.format(
                                "SELECT %s FROM %s WHERE %s = ? LIMIT 1",
                                whichDate,
                                "routes",
                                "_id"
                        ),
                        new String[]{ routeRecordId.toString() }
                );
                return DateHelper.dateFromProperTimestamp( date );
            } catch( SQLiteDoneException e ){
                return new Date(){
                    @Override
                    public long getTime(){
                        return 0;
                    }
                };
            } finally{
                helper.close();
            }
        }
    }


    /**
     * A tracker with no routes: it only claims and releases the global flag.
     */
    private static class StreetOrderStatusTracker extends OrderStatusTracker {
        /**
         * Whether this tracker holds the global tracking flag, so that it may open its order again.
         */
        private boolean claimedTracking = false;

        private StreetOrderStatusTracker( Long orderId ){
            super( orderId );
        }

        /**
         * Lets the same tracker claim the flag again, but refuses when another tracker holds it.
         */
        @Override
        public void moveToInitialState() throws CanNotStartTrackingOrder{
            synchronized( isTrackingOrderLock ){
                if( isTrackingOrder && !claimedTracking ){
                    throw new CanNotStartTrackingOrder( CanNotStartTrackingOrder.Reason.ALREADY_TRACKING_ANOTHER );
                }
                isTrackingOrder = true;
                claimedTracking = true;
            }
        }

        /**
         * Always true, so close always clears the global flag and stops location tracking for a
         * street tracker.
         */
        @Override
        public boolean isTrackingOrder(){
            return true;
        }
    }
}
