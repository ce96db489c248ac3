/*
 * Lists one row per sound event from a string array resource, each shown with the sound name
 * stored for it in the API preferences, and lets the user pick another sound in a single-choice
 * dialog that previews each choice. rebuildData fills the shared data list that the SimpleAdapter
 * displays. onListItemClick opens the dialog, keeps the pending choice in a DialogData, writes it
 * on OK and rebuilds the list. A row position maps to a preference key through soundEventIdToKey,
 * and a dialog position maps to a sound name through sounds and to a raw resource through
 * positionToResRawId, so these must keep the same order.
 */
package com.pelbetix.settings;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelbetix.R;
import com.pelbetix.api.ApiHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SoundsFragment extends ListFragment {
  /**
   * Filled by rebuildData and read in onListItemClick for the dialog title, so onActivityCreated
   * must run before any row click.
   */
  private String[] soundEvents = null;
  /**
   * The index in this array is the dialog position, and positionToResRawId follows the same order:
   * for example, index 3 is "tm20" and positionToResRawId(3) returns R.raw.tm20.
   */
  private final String[] sounds = new String[]{
    "tm4", "tm7", "tm15", "tm20", "tm21", "tm23", "tm30", "tm31", "tm32"
  }; // Must match raw resources
  private SimpleAdapter soundsAdapter = null;
  /**
   * rebuildData clears and refills this same list object, so the adapter built once keeps pointing
   * at it and notifyDataSetChanged is enough to show new values.
   */
  private final List<Map<String, String>> data = new LinkedList<>();

  @Override public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    final View rootView =
      inflater.inflate(R.layout.sound_settings, container, false);
    assert rootView != null;
    rootView.setBackgroundResource(android.R.color.white);
    final int padding =
      getResources().getDimensionPixelSize(R.dimen.larger_padding);
    rootView.setPadding(padding, padding, padding, padding);
    return rootView;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    rebuildData();
    // rebuildData runs before the adapter is built so that the first display already has rows; the
    // "name" and "file" entries feed text1 and text2 of the two-line row.
    setListAdapter(soundsAdapter =
        new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2,
          new String[]{ "name", "file" },
          new int[]{ android.R.id.text1, android.R.id.text2 }));
  }

  private void rebuildData() {
    soundEvents = getResources().getStringArray(R.array.settings_sound_events);
    final SharedPreferences apiPreferences =
      ApiHelper.apiPreferences(getActivity());
    // i is the row index, so row n reads the key for event n; every index from 3 up maps to
    // "warningsSound".
    int i = 0;
    data.clear();
    for (String soundEvent : soundEvents) {
      final Map<String, String> map = new HashMap<>(2);
      map.put("name", soundEvent);
      map.put("file", getSelectedSoundFile(apiPreferences, i++));
      data.add(map);
    }
  }

  private String getSelectedSoundFile(SharedPreferences apiPreferences,
      int soundEventId) {
    // When nothing is stored, the fallback "tm4" matches the default case of positionToResRawId.
    return apiPreferences.getString(soundEventIdToKey(soundEventId),
        "tm4");
  }

  @Override public void onListItemClick(ListView l, View v, int position,
      long id) {
    final SharedPreferences apiPreferences =
      ApiHelper.apiPreferences(getActivity());
    final DialogData dialogData = new DialogData(soundEventIdToKey(position));
    // selected starts from the stored sound, so pressing OK without tapping an item writes back
    // the current choice.
    dialogData.selected = soundToPosition(
        apiPreferences.getString(soundEventIdToKey(position),
          "tm4"));
    // One player serves the whole dialog: it starts loaded with tm4, each tap reuses it through
    // reset, and it is released when the dialog is dismissed or cancelled.
    final MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.tm4);
    mediaPlayer.setLooping(false);
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
    .setTitle(soundEvents[position])
    .setSingleChoiceItems(sounds,
        soundToPosition(apiPreferences.getString(dialogData.key, "tm4")),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Change selected
            dialogData.selected = which;
            // Stop previous sound
            try {
              // Stopping first ends any preview still playing; stop throws IllegalStateException
              // in some player states, and that is logged and ignored so the new preview still
              // loads.
              mediaPlayer.stop();
            } catch (IllegalStateException e) {
              Log.wtf(SettingsActivity.TAG, e);
            }
            // Play new sound
            try {
              final AssetFileDescriptor afd =
                getResources().openRawResourceFd(
                    positionToResRawId(dialogData.selected));
              // reset returns the player to idle so that setDataSource accepts a new source. The
              // listener is set before prepareAsync so that playback starts as soon as preparation
              // completes, and it clears itself after one use.
              mediaPlayer.reset();
              mediaPlayer.setOnPreparedListener(
                  new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer mp) {
                      mp.setOnPreparedListener(null);
                      mp.start();
                    }
                  });
              mediaPlayer.setDataSource(afd.getFileDescriptor(),
                  afd.getStartOffset(), afd.getLength());
              // Under the MediaPlayer contract the caller may close the descriptor once
              // setDataSource has returned.
              afd.close();
              mediaPlayer.prepareAsync();
            } catch (IllegalStateException | IOException e) {
              Log.wtf(SettingsActivity.TAG, e);
            }
          }
        })
    .setCancelable(false)
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the rebuildData right after it reads the new value
        // before the adapter is notified.
        apiPreferences.edit()
        .putString(dialogData.key, sounds[dialogData.selected])
        .commit();
        rebuildData();
        soundsAdapter.notifyDataSetChanged();
        dialog.dismiss();
      }
    })
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    })
    .create();
    // The dismiss and cancel paths both stop and release the player, so it is not kept after the
    // dialog closes.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        try {
          mediaPlayer.stop();
          mediaPlayer.release();
        } catch (IllegalStateException e) {
          Log.wtf(SettingsActivity.TAG, e);
        }
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        try {
          mediaPlayer.stop();
          mediaPlayer.release();
        } catch (IllegalStateException e) {
          Log.wtf(SettingsActivity.TAG, e);
        }
      }
    });
    dialog.show();
  }

  private String soundEventIdToKey(int id) {
    switch (id) {
      case 0:
        return "offersSound";
      case 1:
        return "publicOffersSound";
      case 2:
        return "messagesSound";
      default:
        return "warningsSound";
    }
  }

  private int soundToPosition(String sound) {
    int i = 0;
    for (String s : sounds) {
      if (s.equals(sound)) break;
      i++;
    }
    return i;
  }

  private int positionToResRawId(int position) {
    switch (position) {
      case 1:
        return R.raw.tm7;
      case 2:
        return R.raw.tm15;
      case 3:
        return R.raw.tm20;
      case 4:
        return R.raw.tm21;
      case 5:
        return R.raw.tm23;
      case 6:
        return R.raw.tm30;
      case 7:
        return R.raw.tm31;
      case 8:
        return R.raw.tm32;
    }
    return R.raw.tm4;
  }

  private static class DialogData {
    public final String key;
    public int selected = 0;

    private DialogData(String key) {
      this.key = key;
    }
  }
}
