/*
 * Screen for writing a message, either a new one or a reply, chosen once from the launching
 * intent's extras when the action bar is set up. The send action rejects empty text, shows an
 * indeterminate progress dialog, and sends the text, the stored API token and the optional reply
 * id through an asynchronous APICommand. MessageSentCallback dismisses the dialog. On success it
 * closes the screen; on failure the screen stays open with the text. A background-service listener
 * is registered while the activity is resumed and unregistered when it pauses.
 */
package com.pelbetix.messages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.services.APICommand;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;

public class NewMessageActivity extends Activity
{
    /**
     * Guards initializeActionBar so that the title and replyToMessageId are set only once.
     */
    private boolean isActionBarInitialized = false;

    private EditText messageField = null;

    /**
     * Stays null for a new message and is set only in reply mode; it goes unchanged into
     * API.Message.sendMessage.
     */
    private Long replyToMessageId = null;

    /**
     * Kept as a field so MessageSentCallback can dismiss the dialog that doSendMessage showed.
     */
    private Dialog progressDialog = null;

    /**
     * Built lazily by getBackgroundServiceListener, so register and unregister always act on the
     * same instance.
     */
    private BackgroundServiceListener backgroundServiceListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);

        this.messageField = (EditText)findViewById(R.id.message_text);

        this.initializeActionBar();

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHelper.clearLastActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getBackgroundServiceListener().register();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume.
        getBackgroundServiceListener().unregister();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.new_message_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The two handled items report the event as consumed; any other item returns whatever the
        // superclass decides.
        boolean consume = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one and finishes this screen, so
                // an unsent draft is dropped.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_message_send:
                this.sendMessage();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    private void sendMessage() {
        // Only an empty string is rejected; the text is not trimmed, so "  " passes as a valid
        // message.
        boolean validMessage = (this.messageField != null && !this.messageField.getText().toString().isEmpty());
        if (validMessage) {
            this.doSendMessage();
        } else {
            this.onCanNotSendMessage();
        }
    }

    private void doSendMessage() {
        // Each send builds a new dialog and overwrites the field, so the callback dismisses the
        // most recent one.
        this.progressDialog = this.buildMessageSendingDialog();
        this.progressDialog.show();

        APICommand apiCommand = this.buildAPICommandToSendMessage();
        apiCommand.executeAsync(this, new MessageSentCallback());
    }

    private APICommand buildAPICommandToSendMessage() {
        SharedPreferences apiPrefs = ApiHelper.apiPreferences(this);
        // With no stored token, the literal "none" is sent as the token; the send is not stopped.
        String token = apiPrefs.getString("token", "none");

        return new APICommand(API.Message.sendMessage(
                token,
                this.messageField.getText().toString(),
                this.replyToMessageId
        ));
    }

    private Dialog buildMessageSendingDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(this.getResources().getString(R.string.message_sending));
        return progressDialog;
    }

    private void onCanNotSendMessage() {
        Toast toast = Toast.makeText(this, R.string.message_no_message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private BackgroundServiceListener getBackgroundServiceListener() {
        if (this.backgroundServiceListener == null) {
            this.backgroundServiceListener = new BackgroundServiceListenerImpl(this);
        }
        return this.backgroundServiceListener;
    }

    private void initializeActionBar() {
        if (! this.isActionBarInitialized) {
            this.isActionBarInitialized = true;

            Intent intent = this.getIntent();
            ActionBar actionBar = this.getActionBar();
            assert actionBar != null;

            // When the "newMessage" extra is missing it defaults to true, so a plain launch opens
            // a new message; reply mode needs the extra set to false.
            boolean isNewMessage = intent.getBooleanExtra("newMessage", true);
            if (isNewMessage) {
                actionBar.setTitle(R.string.messages_new_message);
            } else {
                actionBar.setTitle(this.getResources().getText(R.string.messages_reply_message));
                // A reply launched without "replyToMessageId" gets 0, boxed into the Long field.
                this.replyToMessageId = intent.getLongExtra("replyToMessageId", 0);
            }

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Makes the home icon act as Up, which onOptionsItemSelected handles through
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    private class MessageSentCallback implements APICommand.Callback {

        @Override
        public void onCommandExecuted(JSONObjectReader result) {
            NewMessageActivity.this.progressDialog.dismiss();
            Toast toast = Toast.makeText(NewMessageActivity.this, R.string.message_sent_success, Toast.LENGTH_SHORT);
            toast.show();
            // The screen closes only on success.
            finish();
        }

        @Override
        public void onCommandFailed(APICommand.Failure failure) {
            NewMessageActivity.this.progressDialog.dismiss();
            Toast toast = Toast.makeText(NewMessageActivity.this, R.string.message_sent_failed, Toast.LENGTH_SHORT);
            // On failure the activity stays open with the typed text, so the user can press send
            // again.
            toast.show();
        }
    }
}
