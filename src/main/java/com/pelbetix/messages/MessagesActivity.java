/*
 * Hosts the received and sent message lists as two action bar tabs, each backed by a fragment
 * through FragmentsTabListener. onCreate builds the tabs, forces them onto their own row and
 * reports a screen view to analytics, and the selected tab index survives recreation through the
 * saved state. A background service listener configured with setIgnoreMessages is registered in
 * onResume and unregistered in onPause. Each resume also zeroes the unread estimate and cancels
 * earlier notifications.
 */
package com.pelbetix.messages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelbetix.PelbetixApplication;
import com.pelbetix.R;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MessagesActivity
        extends Activity {

    private boolean isActionBarInitialized = false;

    /**
     * Created lazily by getBackgroundServiceListener, so onResume and onPause always work on the
     * same instance.
     */
    private BackgroundServiceListener backgroundServiceListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActionBar();
        forceTabs();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PelbetixApplication application = (PelbetixApplication) getApplication();
        Tracker tracker = application.tracker(PelbetixApplication.TrackerName.AppTracker);
        tracker.setScreenName(MessagesActivity.class.getName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void forceTabs() {
        try {
            ActionBar actionBar = getActionBar();
            assert actionBar != null;
            // Calls the non-public setHasEmbeddedTabs(false) by reflection so the tabs sit in
            // their own row instead of inside the action bar; where that method is missing, the
            // exceptions are ignored and the default layout stays.
            Method setHasEmbeddedTabs
                    = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabs.setAccessible(true);
            setHasEmbeddedTabs.invoke(actionBar, false);
        } catch (IllegalAccessException ignored) { }
        catch (NoSuchMethodException ignored) { }
          catch (InvocationTargetException ignored) { }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has added both tabs, so the stored index 0 or 1 resolves to an
        // existing tab; a missing key falls back to the received tab at 0.
        int selectedTab = savedInstanceState.getInt("selectedTab", 0);
        getActionBar().selectTab(getActionBar().getTabAt(selectedTab));
    }

    @Override
    public void onResume() {
        super.onResume();
        resetUnreadMessagesEstimate();
        removeNotifications();
        getBackgroundServiceListener().register();
    }

    private void resetUnreadMessagesEstimate() {
        SharedPreferences apiPreferences = ApiHelper.apiPreferences(this);
        // commit writes synchronously, so the reset is stored before notifications are cleared.
        apiPreferences.edit()
                .putLong("unreadMessagesEstimate", 0)
                .commit();
    }

    private void removeNotifications() {
        NotificationManager manager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts down from the stored id to 3: with a stored value of 5, ids 5, 4 and 3 are
        // cancelled and ids 1 and 2 are left, while the default -1 cancels nothing.
        int lastNotificationId = ApiHelper.apiPreferences(this).getInt("lastNotificationId", -1);
        for (int notificationId = lastNotificationId; notificationId > 2; notificationId--) {
            manager.cancel(notificationId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab's position under the key read back in onRestoreInstanceState.
        outState.putInt("selectedTab", getActionBar().getSelectedTab().getPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.clearLastActivity(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration done after super.onResume.
        getBackgroundServiceListener().unregister();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages_new:
                // The newMessage extra is set to true when opening NewMessageActivity; the
                // handler's return value then comes from the superclass.
                Intent newMessage = new Intent(this, NewMessageActivity.class);
                newMessage.putExtra("newMessage", true);
                startActivity(newMessage);
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // The up button enabled in initializeActionBar returns to the parent activity.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private BackgroundServiceListener getBackgroundServiceListener() {
        if (backgroundServiceListener == null) {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);
            // setIgnoreMessages is applied once, when the listener is first built.
            backgroundServiceListener.setIgnoreMessages();
        }
        return backgroundServiceListener;
    }

    private void initializeActionBar() {
        if (!isActionBarInitialized) {
            // The flag keeps the tabs from being added twice if this is called again.
            isActionBarInitialized = true;
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(getResources().getText(R.string.messages_title));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ActionBar.Tab receivedTab = actionBar.newTab()
                    .setText(getResources().getText(R.string.messages_received))
                    .setTabListener(new FragmentsTabListener<ReceivedMessagesFragment>(this,
                            "received", ReceivedMessagesFragment.class));
            // Passing true selects the received tab first; the sent tab is added unselected,
            // giving positions 0 and 1.
            actionBar.addTab(receivedTab, true);
            ActionBar.Tab sentTab = actionBar.newTab()
                    .setText(getResources().getText(R.string.messages_sent))
                    .setTabListener(new FragmentsTabListener<SentMessagesFragment>(this,
                            "sent", SentMessagesFragment.class));
            actionBar.addTab(sentTab);
        }
    }
}
