/*
 * Reads API settings from the private "api" preferences file: the server host, which becomes the
 * JSON endpoint URL, and a sound choice per event, which is played through MediaPlayer from the
 * app's raw resources.
 */
package com.pelbetix.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.pelbetix.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class to deal with common api tasks
 */
public class ApiHelper {
  private static final String TAG = ApiHelper.class.getSimpleName();

  public static URL server(SharedPreferences preferences) throws MalformedURLException {
    return serverURL(preferences.getString("server", "localhost"));
  }
  public static SharedPreferences apiPreferences(Context packagePermissionsContext) {
    return packagePermissionsContext.getSharedPreferences("api", Context.MODE_PRIVATE);
  }

  private static URL serverURL(String host) throws MalformedURLException {
    return new URL(String.format("http://%s/api/json", host));
  }

  public static MediaPlayer playSound(Activity context, String event) {
    SharedPreferences prefs = apiPreferences(context);
    String defaultSound = "tm4";
    // Public offers default to tm7; every other event defaults to tm4.
    if ("publicOffersSound".equals(event)) {
      defaultSound = "tm7";
    }
    String soundToPlay = prefs.getString(event, defaultSound);

    MediaPlayer player = null;
    try {
      player = MediaPlayer.create(context, soundNameToResRawId(soundToPlay));
      // MediaPlayer.create returns null when the sound can't be prepared; nothing is then started
      // and null is returned.
      if (player != null) {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Offer sounds loop until stopped, so the caller must keep the returned player to stop and
        // release it.
        player.setLooping("offersSound".equals(event) || "publicOffersSound".equals(event));
        player.start();
      }
    } catch (IllegalStateException exception) {
      Log.wtf(TAG, exception);
      player = null;
    }
    return player;
  }

  private static int soundNameToResRawId(String name) {
    // Any name not listed below, including "tm4" itself, resolves to R.raw.tm4.
    int resId = R.raw.tm4;
    switch (name) {
      case "tm7":
        resId = R.raw.tm7;
        break;
      case "tm15":
        resId = R.raw.tm15;
        break;
      case "tm20":
        resId = R.raw.tm20;
        break;
      case "tm21":
        resId = R.raw.tm21;
        break;
      case "tm23":
        resId = R.raw.tm23;
        break;
      case "tm30":
        resId = R.raw.tm30;
        break;
      case "tm31":
        resId = R.raw.tm31;
        break;
      case "tm32":
        resId = R.raw.tm32;
        break;
      default: break;
    }
    return resId;
  }

}
