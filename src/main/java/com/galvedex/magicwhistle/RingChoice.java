/*
 * Lets the user pick one of twelve ring sounds, with a banner ad and a rewarded ad that gates the
 * choice. A tap on a ring view maps its id to a sound name. When the rewarded ad is watched to its
 * reward, that name and the tapped view's text are saved to the "MAGIC_WHISTLE" preferences and
 * SettingPage opens. A static counter counts taps made while the ad was not loaded, and after four
 * such taps with a network connection the ring is saved without an ad.
 */
package com.galvedex.magicwhistle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RingChoice extends AppCompatActivity {

    private RewardedAd rewardedAd;
    /**
     * The counter is static, so it survives this activity restarting itself after a closed ad; it
     * goes back to 0 only in the four-tap branch of onClickRing.
     */
    private static int counter;
    /**
     * ringName and ring hold the last tapped choice so that the reward callback, which runs later,
     * can save it.
     */
    String ringName;
    TextView ring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_choice);

        //Banner Ad
        bannerAdShow();

        //Rewarded Ad
        rewardedAd = new RewardedAd(this,
                "ca-app-pub-0000000000000000/REWARDED_AD_UNIT_ID");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public void onClickRing(View view) {

        int Id = view.getId();
        // The clicked view is read back as a TextView, so each ring entry must be one; its text
        // becomes the stored display name.
        ring = findViewById(Id);

        if(!(rewardedAd.isLoaded())){
            // For example, three taps while the ad is loading leave counter at 3. The fourth tap
            // raises it to 4 before the check below, so with a connection that tap saves the ring
            // directly.
            counter++;
            Toast.makeText(RingChoice.this,"Wait and Press Again...Ad Loading",Toast.LENGTH_SHORT).show();
        }

        // An id outside ring1 to ring12 leaves ringName at its previous value, or null on the
        // first tap.
        if(Id == R.id.ring1){
            ringName = "heaven";
        }else if(Id == R.id.ring2){
            ringName = "slizzy";
        }else if(Id == R.id.ring3){
            ringName = "meow";
        }else if(Id == R.id.ring4){
            ringName = "police_siren";
        }else if(Id == R.id.ring5){
            ringName = "dog_barking";
        }else if(Id == R.id.ring6){
            ringName = "pikachu";
        }else if(Id == R.id.ring7){
            ringName = "whistle_ring";
        }else if(Id == R.id.ring8){
            ringName = "tululu";
        }else if(Id == R.id.ring9){
            ringName = "shinchan";
        }else if(Id == R.id.ring10){
            ringName = "phone_ringing";
        }else if(Id == R.id.ring11){
            ringName = "piche_dekho";
        }else if(Id == R.id.ring12){
            ringName = "popu";
        }


        // Offline, nothing is saved and the counter is not reset, whatever its value.
        if(isNetworkAvailable()){
            if(counter>=4){
                Toast.makeText(RingChoice.this,"Ring Set.",Toast.LENGTH_SHORT).show();
                SharedPreferences preferences = getSharedPreferences("MAGIC_WHISTLE",MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ringChoiceFlag",ringName);
                editor.putString("ringName",ring.getText().toString());
                editor.apply();
                startActivity(new Intent(RingChoice.this,SettingPage.class));
                finish();
                counter = 0;
            }else {
                // With fewer than four waiting taps, the ring is set only through the rewarded ad;
                // if the ad is still not loaded, rewardedAdSetter does nothing.
                rewardedAdSetter();
            }
        }else{
            Toast.makeText(RingChoice.this,"Internet Connection not Available",Toast.LENGTH_SHORT).show();
        }
    }

    public void rewardedAdSetter(){

        if(rewardedAd.isLoaded()){
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.

                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed. After an earned reward this screen is already finishing.
                    if(!isFinishing()){
                        // Closing the ad without a reward restarts this activity, whose onCreate
                        // creates and loads a new RewardedAd for the next tap.
                        startActivity(new Intent(RingChoice.this,RingChoice.class));
                        finish();
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // User earned reward.
                    Toast.makeText(RingChoice.this,"Ring Set.",Toast.LENGTH_SHORT).show();
                    SharedPreferences preferences = getSharedPreferences("MAGIC_WHISTLE",MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // These are the same keys as the four-tap path: ringChoiceFlag gets the sound
                    // name and ringName gets the label shown to the user.
                    editor.putString("ringChoiceFlag",ringName);
                    editor.putString("ringName",ring.getText().toString());
                    editor.apply();
                    startActivity(new Intent(RingChoice.this,SettingPage.class));
                    finish();

                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                }
            };
            rewardedAd.show(RingChoice.this, adCallback);
        }
    }

    void bannerAdShow(){
        AdView mAdView = findViewById(R.id.adViewSetting);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a missing network and one that is not connected count as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
