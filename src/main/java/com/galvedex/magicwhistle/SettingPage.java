/*
 * Settings screen that restores and saves the user's whistle options in the "MAGIC_WHISTLE"
 * preferences file, which the listening service reads when it detects a whistle. onCreate restores
 * every control from its stored key and only afterwards attaches listeners, each of which writes
 * its new value back with apply(). onButtonSensitivity sets both the score threshold and which
 * button is highlighted. Dark mode is applied through AppCompatDelegate, and hiding the
 * notification stops NotificationService. Back always opens MainActivity and closes this screen.
 */
package com.galvedex.magicwhistle;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class SettingPage extends AppCompatActivity {
    Switch flashSwitch, vibrationSwitch, darkModeSwitch, hideNotiSwitch;
    SeekBar volumeSeekBar;
    Button lowSensitivityBtn, mediumSensitivityBtn, highSensitivityBtn;
    /**
     * A single editor taken from preferences is shared by every listener; each one ends with
     * apply(), which saves in the background.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * sensitivityValue is the whistle score the service must exceed (50, 80 or 150);
     * sensitivityColor is the index 0, 1 or 2 of the highlighted button, stored so the highlight
     * can be restored.
     */
    int sensitivityValue, sensitivityColor;
    AudioManager audio;
    Calendar calendar;
    TextView ringName;
    RelativeLayout aboutUsLayout, ringChoiceLayout;
    /**
     * mpClick plays the click sound on navigation; both players are released in onDestroy.
     */
    MediaPlayer mp, mpClick;
    AlarmManager alarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_page);
        // Must follow setContentView, because bannerAdShow looks up the ad view in this layout.
        bannerAdShow();

        // Same file name and mode as the service, so keys written here are the ones it reads.
        preferences = getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE);
        editor = preferences.edit();
        calendar = Calendar.getInstance();

        ringName = findViewById(R.id.ringName);
        ringChoiceLayout = findViewById(R.id.ringChoiceLayout);
        flashSwitch = findViewById(R.id.flashSwitch);
        vibrationSwitch = findViewById(R.id.vibrationSwitch);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        darkModeSwitch = findViewById(R.id.darkModeSwitch);
        hideNotiSwitch = findViewById(R.id.hideNotiSwitch);
        lowSensitivityBtn = findViewById(R.id.lowSensitivityBtn);
        mediumSensitivityBtn = findViewById(R.id.mediumSensitivityBtn);
        highSensitivityBtn = findViewById(R.id.highSensitivityBtn);
        aboutUsLayout = findViewById(R.id.aboutUsLayout);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mpClick = MediaPlayer.create(this, R.raw.button_click);

        // "ringName" is only the label shown here; the service picks the sound from the separate
        // key "ringChoiceFlag".
        ringName.setText(preferences.getString("ringName", "Heaven"));

        volumeSeekBar.setProgress(preferences.getInt("volumeFlag", volumeSeekBar.getMax()));
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The bar's maximum becomes the music stream's maximum volume, so a saved progress value
        // is a volume index the service can pass straight to setStreamVolume.
        volumeSeekBar.setMax(volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic changes are saved too; while dragging,
                // every intermediate value is written and the last one wins.
                editor.putInt("volumeFlag", progress);
                editor.apply();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        boolean flashFlag = preferences.getBoolean("flashSwitchFlag", false);
        boolean vibrationFlag = preferences.getBoolean("vibrationSwitchFlag", false);
        // Default 1 highlights medium, which agrees with the service's default threshold of 80.
        int sensFlag = preferences.getInt("sensitivityColor", 1);
        boolean darkModeFlag = preferences.getBoolean("darkModeFlag", false);
        boolean hideNotiFlag = preferences.getBoolean("hideNotiFlag", false);

        // Only the stored choice is recoloured; the other two keep their layout background.
        if (sensFlag == 0) {
            lowSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect, null));
        } else if (sensFlag == 1) {
            mediumSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect, null));
        } else if (sensFlag == 2) {
            highSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect, null));
        }

        // Checked states are restored before the listeners below are attached, so restoring does
        // not fire them, rewrite preferences or switch night mode.
        if (flashFlag) {
            flashSwitch.setChecked(true);
        }
        if (vibrationFlag) {
            vibrationSwitch.setChecked(true);
        }
        if (darkModeFlag) {
            darkModeSwitch.setChecked(true);
        }
        if (hideNotiFlag) {
            hideNotiSwitch.setChecked(true);
        }

        // Plays the click sound, then opens the ring picker.
        ringChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.start();
                Intent intent = new Intent(SettingPage.this, RingChoice.class);
                startActivity(intent);
            }
        });

        flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (flashSwitch.isChecked()) {
                    editor.putBoolean("flashSwitchFlag", true);
                } else
                    editor.putBoolean("flashSwitchFlag", false);
                editor.apply();
            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (vibrationSwitch.isChecked()) {
                    editor.putBoolean("vibrationSwitchFlag", true);
                } else
                    editor.putBoolean("vibrationSwitchFlag", false);
                editor.apply();
            }
        });

        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (darkModeSwitch.isChecked()) {
                    // setDefaultNightMode changes the theme for the whole app, not just this
                    // screen.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    editor.putBoolean("darkModeFlag", true);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    editor.putBoolean("darkModeFlag", false);
                }
                editor.apply();
            }
        });

        hideNotiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on stops NotificationService; turning it off only stores the
                // flag and starts nothing.
                if (isChecked) {
                    editor.putBoolean("hideNotiFlag", true);
                    Intent intent = new Intent(SettingPage.this, NotificationService.class);
                    stopService(intent);
                } else {
                    editor.putBoolean("hideNotiFlag", false);
                }
                editor.apply();
            }
        });

        aboutUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpClick.start();
                Intent intent = new Intent(SettingPage.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Each frame without a whistle lowers the service's score by 1, and each frame with one raises
     * it by 5, so a whistle frame adds 4 net. From 0, low needs 13 such frames (52 > 50), medium
     * 21 (84 > 80) and high 38 (152 > 150). At about 23 ms per frame, medium needs roughly half a
     * second of whistling.
     */
    public void onButtonSensitivity(View view) {
        int id = view.getId();
        if (id == R.id.lowSensitivityBtn) {
            sensitivityValue = 50;
            sensitivityColor = 0;
            lowSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect, null));
            mediumSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect, null));
            highSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect, null));
        } else if (id == R.id.mediumSensitivityBtn) {
            sensitivityValue = 80;
            sensitivityColor = 1;
            lowSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect, null));
            mediumSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect, null));
            highSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect, null));
        } else if (id == R.id.highSensitivityBtn) {
            sensitivityValue = 150;
            sensitivityColor = 2;
            lowSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect));
            mediumSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonDeselect));
            highSensitivityBtn.setBackgroundColor(getResources().getColor(R.color.buttonSelect));
        }
        // If the id matches none of the three buttons, the current field values are written again;
        // before any match they are both 0.
        editor.putInt("sensitivityValue", sensitivityValue);
        editor.putInt("sensitivityColor", sensitivityColor);
        editor.apply();
    }

    void bannerAdShow() {
        AdView mAdView = findViewById(R.id.adViewSetting);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request is built with default settings.
        mAdView.loadAd(adRequest);
    }
    @Override
    protected void onDestroy() {
        mp.release();
        mpClick.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly and finishes, rather than returning to whatever screen
        // opened this one.
        startActivity(new Intent(SettingPage.this, MainActivity.class));
        finish();
    }
}
