/*
 * Four-slide introduction shown before the main screen. A boolean appIntroFlag in the "appIntro"
 * preferences records that the intro was finished or skipped, and once it is true onCreate opens
 * MainActivity and closes this activity at once. Skip and Done both open MainActivity, set that
 * flag and finish, so later launches bypass the slides.
 */
package com.galvedex.magicwhistle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class MyAppIntro extends AppIntro {

    SharedPreferences Preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(AppIntroFragment.newInstance("WELCOME TO MAGIC WHISTLE", "Find and Lock your Phone by Whistling.", R.drawable.whistle_logo_intro, ContextCompat.getColor(getApplicationContext(), R.color.thirdColor)));
        addSlide(AppIntroFragment.newInstance("PRESS START BUTTON TO ACTIVATE APP", "", R.drawable.start_button, ContextCompat.getColor(getApplicationContext(), R.color.thirdColor)));
        addSlide(AppIntroFragment.newInstance("WHISTLE TO FIND PHONE", "Simply, Find your phone by Whistling.", R.drawable.women_whistle, ContextCompat.getColor(getApplicationContext(), R.color.thirdColor)));
        addSlide(AppIntroFragment.newInstance("WHISTLE TO LOCK PHONE", "This App ads up Another Feature of Locking Your Phone On Whistling.", R.drawable.phone_off, ContextCompat.getColor(getApplicationContext(), R.color.thirdColor)));
        setFadeAnimation();

        // A preference file separate from "MAGIC_WHISTLE" holds only the intro flag.
        Preferences = getSharedPreferences("appIntro",MODE_PRIVATE);
        editor = Preferences.edit();

        if(Preferences!=null) {
            boolean appIntroFlag = Preferences.getBoolean("appIntroFlag", false);
            // The slides are already added by now, but finish() closes this activity right after
            // MainActivity is started.
            if (appIntroFlag) {
                startActivity(new Intent(MyAppIntro.this,MainActivity.class));
                finish();
            }
        }

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Open the main screen and skip the intro next time.
        startActivity(new Intent(MyAppIntro.this,MainActivity.class));
        // apply() updates the in-memory value at once and writes to disk in the background.
        // finish() then removes the intro so Back does not return to it.
        editor.putBoolean("appIntroFlag",true);
        editor.apply();
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Open the main screen and skip the intro next time.
        startActivity(new Intent(MyAppIntro.this,MainActivity.class));
        // Finishing the last slide leaves the same way as skipping and also marks the intro as
        // seen.
        editor.putBoolean("appIntroFlag",true);
        editor.apply();
        finish();
    }
}
