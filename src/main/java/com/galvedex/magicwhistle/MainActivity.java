/*
 * Main screen that starts and stops the whistle-detection service and keeps its switches in step
 * with flags in the "MAGIC_WHISTLE" preferences. Start sets the whistle, flash, vibration and
 * startStopBtn flags, starts WhistleListeningService (plus NotificationService in the foreground
 * unless hideNotiFlag is set) and schedules a repeating alarm to ServiceBroadCast. Stop clears
 * those flags and lockSwitchFlag, stops both services and cancels the alarm. The whistle and lock
 * switches can be turned on only while startStopBtn is true, and the lock switch also needs this
 * app's device admin, which the admin switch requests or removes.
 */
package com.galvedex.magicwhistle;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {

    private Switch switchBar, lockSwitch, deviceAdminSwitch;
    private ImageButton startBtn, stopBtn;
    /**
     * devicePolicyManager and compName are read by the lock and admin switch listeners and by
     * onResume.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName compName;
    /**
     * Request code for the add-device-admin screen; onActivityResult matches it to report a
     * refused admin.
     */
    public static final int RESULT_ENABLE = 11;
    private InterstitialAd mInterstitialAd;
    /**
     * Shared editor used by the Start, Stop, lock-switch and admin-switch listeners; each of them
     * writes with apply().
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Click sound for the settings icon, released in onDestroy.
     */
    private MediaPlayer mp;

    /**
     * Request code passed with both microphone permission requests.
     */
    static final int MY_PERMISSION_RECORD_AUDIO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Shared Preferences
        preferences = getSharedPreferences("MAGIC_WHISTLE",MODE_PRIVATE);
        editor = preferences.edit();

        //Toolbar
        Toolbar toolbar = findViewById(R.id.customActionBar);

        //Image View
        final ImageView settingIcon = findViewById(R.id.settingBtn);

        //Switch
        switchBar = findViewById(R.id.switchBar);
        lockSwitch = findViewById(R.id.lockSwitch);
        deviceAdminSwitch = findViewById(R.id.deviceAdminSwitch);

        //Image Button
        startBtn = findViewById(R.id.startBtn);
        stopBtn = findViewById(R.id.stopBtn);

        //Permission Mic
        microPhonePermission();

        //Setting Custom ToolBar to Act Bar
        setSupportActionBar(toolbar);



        //Button Click Sound
        mp = MediaPlayer.create(this, R.raw.button_click);

        //Vibration
        final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //DevicePolicyManager Class
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Names the MyAdmin receiver as this app's admin component. isAdminActive,
        // removeActiveAdmin and the add-admin intent all use this same object.
        compName = new ComponentName(this, MyAdmin.class);

        //Init Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        //Show Banner Ad
        bannerAdShow();

        //Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Once the interstitial is dismissed, SettingPage opens and a new ad is requested so the
        // next settings tap can show one again.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startActivity(new Intent(MainActivity.this,SettingPage.class));
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        //Start/Stop buttons follow the running service
        if(isMyServiceRunning(WhistleListeningService.class)){
            // The visible button follows whether WhistleListeningService is running right now, not
            // the stored flag.
            startBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
        }else{
         startBtn.setVisibility(View.VISIBLE);
         stopBtn.setVisibility(View.GONE);
        }


        //Restart services if they were started before
        if(preferences.getBoolean("startStopBtn",false)){
            // When startStopBtn was saved as true, both services are stopped and started again and
            // Stop is shown, even if the check above found the service not running.
            stopServiceFunction();
            startServiceFunction();
            startBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
        }

        //lockSwitch
        if(preferences.getBoolean("lockSwitchFlag",false)){
            // These run before the listeners below are attached, so restoring the switches
            // triggers none of their checks or writes.
            lockSwitch.setChecked(true);
        }else{
            lockSwitch.setChecked(false);
        }

        //WhistleSwitch
        if(preferences.getBoolean("whistleSwitchFlag",false)){
            switchBar.setChecked(true);
        }else{
            switchBar.setChecked(false);
        }

        //Setting icon onClick
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                vibe.vibrate(80);
                mp.start();

                // With a loaded interstitial, SettingPage is opened from its onAdClosed callback
                // instead of here.
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }else{
                    startActivity(new Intent(MainActivity.this,SettingPage.class));
                }
            }
        });

        //Start Button onclick
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibe.vibrate(80);

                // Without microphone permission the request is made and nothing starts on this
                // tap.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSION_RECORD_AUDIO);
                    Toast.makeText(MainActivity.this, "Microphone Permission Required.", Toast.LENGTH_SHORT).show();
                }else {
                    // Start turns the whistle, flash and vibration flags on together and leaves
                    // lockSwitchFlag as it was.
                    editor.putBoolean("whistleSwitchFlag", true);
                    editor.putBoolean("flashSwitchFlag", true);
                    editor.putBoolean("vibrationSwitchFlag", true);

                    stopBtn.setVisibility(View.VISIBLE);
                    startBtn.setVisibility(View.GONE);
                    // startStopBtn is the flag that both switches check before they may be turned
                    // on, and onCreate reads it to restart the services.
                    editor.putBoolean("startStopBtn", true);
                    editor.apply();
                    // Because apply() has already updated the in-memory preferences, the switch
                    // listener reads startStopBtn as true here and keeps whistleSwitchFlag on.
                    switchBar.setChecked(true);


                    startServiceFunction();
                    Toast.makeText(MainActivity.this, "Service Started", Toast.LENGTH_SHORT).show();


                    // Set the alarm here.
                    Intent alarmIntent = new Intent(MainActivity.this, ServiceBroadCast.class);
                    // The Stop handler rebuilds the same ServiceBroadCast intent with request code
                    // 0, so that its cancel() matches this alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, 0);
                    AlarmManager am1 = (AlarmManager)MainActivity.this.getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires at once and then every 20*60*1000 = 1,200,000 ms (20
                    // minutes) of elapsed time, waking the device, so ServiceBroadCast restarts
                    // the services periodically.
                    am1.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime(),20*60*1000L,pendingIntent);
                }
            }
        });

        //Stop Button OnClick
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibe.vibrate(80);


                // Stop clears every feature flag, including lockSwitchFlag, which Start never
                // sets.
                editor.putBoolean("whistleSwitchFlag", false);
                editor.putBoolean("flashSwitchFlag", false);
                editor.putBoolean("vibrationSwitchFlag", false);
                editor.putBoolean("lockSwitchFlag", false);

                startBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);

                // If a switch was on, setChecked(false) runs its listener, which stores the same
                // false value again.
                switchBar.setChecked(false);
                lockSwitch.setChecked(false);

                editor.putBoolean("startStopBtn", false);
                editor.apply();


                // The services stop only after the flags have been applied.
                stopServiceFunction();
                Toast.makeText(MainActivity.this, "Service Stopped", Toast.LENGTH_SHORT).show();

                //Cancel the Alarm here.
                Intent alarmIntent = new Intent(MainActivity.this, ServiceBroadCast.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, 0);
                AlarmManager am2 = (AlarmManager)MainActivity.this.getSystemService(Context.ALARM_SERVICE);
                am2.cancel(pendingIntent);
            }
        });

        switchBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This listener keeps its own editor, separate from the activity's editor field.
            SharedPreferences.Editor editor = preferences.edit();
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is read on every change, so a Start or Stop made since onCreate is
                // seen.
                final boolean startStopBtn = preferences.getBoolean("startStopBtn", false);

                if(switchBar.isChecked()){
                    // Turning the switch on before Start is refused. Flipping it back re-enters
                    // this listener through the else branch, which stores whistleSwitchFlag as
                    // false.
                    if(!startStopBtn){
                        Toast.makeText(MainActivity.this,"Press Start button",Toast.LENGTH_SHORT).show();
                        switchBar.setChecked(false);
                    }else{
                        editor.putBoolean("whistleSwitchFlag",true);
                    }
                }else{
                    editor.putBoolean("whistleSwitchFlag",false);
                }
                editor.apply();
            }
        });
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                final boolean startStopBtn = preferences.getBoolean("startStopBtn", false);
                // The admin state is queried on each change rather than cached.
                final boolean active = devicePolicyManager.isAdminActive(compName);

                if(b){
                    // Brings the admin switch in line with the real state. If this checks it, that
                    // listener returns early because the admin is already active.
                    deviceAdminSwitch.setChecked(active);

                    if(!active){
                        Toast.makeText(MainActivity.this,"Please Enable Device Admin",Toast.LENGTH_SHORT).show();
                        // Unchecking here re-enters this listener with b false, which stores
                        // lockSwitchFlag as false.
                        lockSwitch.setChecked(false);

                    }else{
                        if(!startStopBtn){
                            Toast.makeText(MainActivity.this,"Press Start button",Toast.LENGTH_SHORT).show();
                            lockSwitch.setChecked(false);
                        }else{
                    editor.putBoolean("lockSwitchFlag",true);
                }
            }
        }else{
            editor.putBoolean("lockSwitchFlag",false);
        }
        editor.apply();
    }
});

        deviceAdminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // An admin that is already active is only being shown, so nothing is asked.
                    if(devicePolicyManager.isAdminActive(compName)){
                        return;
                    }
                    // Opens the system screen that grants admin rights to compName; the answer
                    // comes back to onActivityResult under RESULT_ENABLE.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,compName);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,"Additional text explaining why we need this permission");
                    startActivityForResult(intent, RESULT_ENABLE);

                }else{
                    // Turning the admin switch off removes the admin and turns the lock feature
                    // off with it, since that feature is refused without an active admin.
                    devicePolicyManager.removeActiveAdmin(compName);
                    lockSwitch.setChecked(false);

                    editor.putBoolean("lockSwitchFlag",false);
                    editor.apply();
                }
            }
        });



    }
    //Microphone Permission

    void microPhonePermission(){

        // At launch the microphone is requested only when it is not granted and no rationale is
        // due. If a rationale is due, nothing is asked here and the Start button asks instead.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.RECORD_AUDIO)

                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.RECORD_AUDIO)) {

                // No request while a rationale should be shown.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(MainActivity.this,

                        new String[]{Manifest.permission.RECORD_AUDIO},

                        MY_PERMISSION_RECORD_AUDIO);
            }
        }
    }

    //Background Service Function
    public void startServiceFunction(){

        // hideNotiFlag, which defaults to false, decides whether NotificationService is started in
        // the foreground next to the whistle service.
        boolean hideNotiFlag = preferences.getBoolean("hideNotiFlag",false);


        if(!hideNotiFlag){
            Intent notificationService = new Intent(this,NotificationService.class);
            ContextCompat.startForegroundService(this,notificationService);
        }
        Intent whistleService = new Intent(this,WhistleListeningService.class);
        startService(whistleService);
    }
    public void stopServiceFunction(){

        // Both services are stopped whatever hideNotiFlag is, so a notification service started
        // earlier is ended too.
        Intent whistleService = new Intent(this,WhistleListeningService.class);

        stopService(whistleService);


            Intent notificationService = new Intent(this, NotificationService.class);
            stopService(notificationService);

    }

    /**
     * Matches running services by fully qualified class name; onCreate uses it to choose whether
     * Start or Stop is shown.
     */
    boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical cap on how many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The admin switch is refreshed on every return to this screen, including after the
        // add-admin screen closes; a true value hits that listener's early return.
        final boolean active = devicePolicyManager.isAdminActive(compName);
        deviceAdminSwitch.setChecked(active);
    }

    @Override
    protected void onDestroy() {
        // Frees the click-sound player created in onCreate.
        mp.release();
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case RESULT_ENABLE:
                // On success nothing more happens here, because onResume runs afterwards and
                // re-reads the admin state.
                if (resultCode == Activity.RESULT_OK) {

                } else {
                    Toast.makeText(MainActivity.this, "Problem to enable the Admin Device features", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Banner Ad
    void bannerAdShow(){
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

}
