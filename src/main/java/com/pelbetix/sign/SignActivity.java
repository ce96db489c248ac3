/*
 * Sign-in screen that prefills server, username and password from the API preferences and passes
 * the credentials to SignProcessActivity. Sign-in starts from the keyboard Done action, from the
 * button, or automatically in onResume when a password is stored and auto_signin is true. Before
 * launching, it resets the shared API client and closes the database if the server changed, then
 * saves the entered values. auto_signin is set to true before launch and set to false for any
 * result other than RESULT_FIRST_USER, which finishes this screen instead.
 */
package com.pelbetix.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.api.NetworkHelper;
import com.pelbetix.database.DatabaseHelper;

/**
 * Activity which displays the sign in screen to the user.
 */
public class SignActivity extends Activity {

  // UI references.
  private EditText serverField = null;
  private EditText usernameField = null;
  private EditText passwordField = null;
  private Button signInButton = null;
  /**
   * Assigned in fillViews during onCreate; onResume and every sign-in path read it, so onCreate
   * must complete first.
   */
  private SharedPreferences apiPreferences = null;
  private Resources resources = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up the login form.
    setContentView(R.layout.sign);

    // Views must be found before they are filled and before listeners are attached to them.
    initializeViews();
    setSignInListeners();
    resources = getResources();
  }

  @Override protected void onResume() {
    super.onResume();
    // auto_signin defaults to true, so a stored password alone triggers sign-in. onActivityResult
    // sets it to false after a failed attempt and runs before onResume, which keeps the screen
    // from looping straight back into sign-in. The server comes from the preferences, not from the
    // field.
    final String password = apiPreferences.getString("password", "");
    final boolean autoSignin =
      apiPreferences.getBoolean("auto_signin", true);
    if (!password.isEmpty() && autoSignin) {
      final String server = apiPreferences.getString("server", "");
      startSignInTask(server);
    }
  }

  //region initializeViews()

  private void initializeViews() {
    findViews();
    fillViews();
  }

  private void findViews() {
    serverField = (EditText) findViewById(R.id.sign_server);
    usernameField = (EditText) findViewById(R.id.sign_username);
    passwordField = (EditText) findViewById(R.id.sign_password);
    signInButton = (Button) findViewById(R.id.sign_confirm);
  }

  private void fillViews() {
    apiPreferences = ApiHelper.apiPreferences(this);
    final String server = apiPreferences.getString("server", "");
    final String username = apiPreferences.getString("username", "");
    final String password = apiPreferences.getString("password", "");

    serverField.setText(server);
    usernameField.setText(username);
    passwordField.setText(password);
    
    initializeFieldsFocus(server, username);
  }

  /**
   * Focus goes to the first empty field in the order server, username; if both are filled, it goes
   * to password. For example, with a server stored and no username, the username field gets focus.
   */
  private void initializeFieldsFocus(String server, String username) {
    if (!server.isEmpty()) {
      if (!username.isEmpty()) {
        passwordField.requestFocus();
      } else {
        usernameField.requestFocus();
      }
    } else {
      serverField.requestFocus();
    }
  }

  //endregion
  
  //region setSignInListeners()

  private void setSignInListeners() {
    setInputSignInListener();
    setButtonSignInListener();
  }

  private void setInputSignInListener() {
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (actionIsDone(id, keyEvent)) {
          startSignIn();
        }
        // Returning true consumes every editor action, including those other than Done, so the
        // default keyboard handling never runs.
        return true;
      }

      private boolean actionIsDone(int id, KeyEvent keyEvent) {
        // A Done action can arrive with a null event from a soft keyboard, or as separate down and
        // up events from a hardware key; accepting only null or ACTION_DOWN starts sign-in once
        // per press.
        return id == EditorInfo.IME_ACTION_DONE
            && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN);
      }
    });
  }

  private void setButtonSignInListener() {
    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startSignIn();
      }
    });
  }

  //endregion

  void startSignIn() {
    // Connectivity is checked before the server field. Without a network, a dialog offers to open
    // the settings app and its cancel button does nothing. An empty server after trimming only
    // shows a toast.
    if (NetworkHelper.hasNetworkConnectivity(this)) {
      final String server = serverField.getText().toString().trim();
      if (!server.isEmpty()) {
        startSignInTask(server);
      } else {
        final CharSequence text = resources.getString(R.string.sign_empty_server);
        final int duration = Toast.LENGTH_SHORT;
        final Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
      }
    } else {
      AlertDialog.Builder aBuilder = new AlertDialog.Builder(this)
          .setTitle(R.string.message_type_warning)
          .setIcon(R.drawable.ic_action_warning)
          .setMessage(R.string.sign_requires_internet)
          .setPositiveButton(R.string.alert_service_io_error_settings,
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  NetworkHelper.openSettingsApp(SignActivity.this);
                }
              })
          .setNegativeButton(android.R.string.cancel,
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  /* Do nothing */
                }
              });
      aBuilder.show();
    }
  }

  //region startSignInTask()

  private void startSignInTask(String server) {
    // The comparison with the stored server must come before saveServerAndUsername overwrites it.
    resetClientIfServerIsDifferent(server);
    saveServerAndUsername(server);
    
    final Intent signProcessIntent =
        new Intent(this, SignProcessActivity.class);
    signProcessIntent.putExtra("server", server);
    signProcessIntent.putExtra("username", usernameField.getText().toString());
    signProcessIntent.putExtra("password", passwordField.getText().toString());

    apiPreferences.edit().putBoolean("auto_signin", true).commit();
    startActivityForResult(signProcessIntent, 64);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RESULT_FIRST_USER closes the sign-in screen. Any other result, including a cancel, turns
    // auto_signin off so that the next onResume does not retry; the request code is not checked.
    if (resultCode == Activity.RESULT_FIRST_USER) {
      finish();
    } else {
      apiPreferences.edit().putBoolean("auto_signin", false).commit();
    }
  }

  /**
   * The server is always saved, but username and password only when not empty, so clearing a field
   * keeps the value stored earlier.
   */
  private void saveServerAndUsername(String server) {
    SharedPreferences.Editor editor = apiPreferences.edit();
    editor.putString("server", server);
    
    String username = usernameField.getText().toString().trim();
    if (!username.isEmpty()) {
      editor.putString("username", username);
    }
    
    String password = passwordField.getText().toString();
    if (!password.isEmpty()) {
      editor.putString("password", password);
    }
    
    editor.commit();
  }

  private void resetClientIfServerIsDifferent(String server) {
    final String originalServer = apiPreferences.getString("server", "");
    if (!originalServer.equals(server)) {
      API.resetSharedClient(); // Force client recreation
      DatabaseHelper.getSharedInstance(this).forceClose(); // Close the database
    }
  }

  //endregion
}
