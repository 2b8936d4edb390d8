/*
 * Background service that listens to the microphone for whistles using the musicg WhistleApi and,
 * once a running score passes the stored sensitivity, reacts according to the saved settings:
 * ringtone, torch, vibration or screen lock through device admin. onCreate builds the recorder,
 * and onStartCommand calls create() and then start(), which runs whistleRecord on a RecordThread.
 * That loop keeps going while the static start_stop_Flag is 0 and isRecording is true. onDestroy
 * clears both and releases the recorder. Settings come from the same preferences file the settings
 * screen writes to.
 */
package com.galvedex.magicwhistle;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

import java.io.IOException;
import java.util.LinkedList;

public class WhistleListeningService extends Service {
    /**
     * Static, so other classes can read the latest score, which is recorded once per frame before
     * the decay.
     */
    public static int whistleValue;
    private int fftSampleSize = 1024;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    AudioRecord audioRecord;
    MediaPlayer mp;
    private boolean isRecording;
    PowerManager pm;
    WhistleApi whistleApi;
    static boolean isScreenOn;
    /**
     * 0 keeps the outer detection loop running; onDestroy sets it to 1.
     */
    static int start_stop_Flag = 0;
    Context mContext;
    static String aPath;
    AudioManager audio;

    private DevicePolicyManager devicePolicyManager;
    private ComponentName compName;

    private CameraManager mCameraManager;
    private String mCameraId;

    private int bitsPerSample = 16;
    private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int recBufSize;
    private int sampleRate = 44100;

    @Override
    public void onCreate() {
        super.onCreate();
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // This minimum only sizes the recorder's internal buffer; each read takes recBufSize
        // bytes.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfiguration, audioEncoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfiguration, audioEncoding, bufferSize);

        mCameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // The first camera id is used for the torch; if the lookup throws, mCameraId stays
            // null.
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset to 0 so that starting the service again after onDestroy lets the loop run.
        start_stop_Flag = 0;
        // Must run before start(), because the thread uses recBufSize and whistleApi, which are
        // set here.
        this.create(this, audioRecord, sampleRate, bitsPerSample);
        this.start();
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    public void start() {
        isRecording = true;
        new RecordThread().start();
    }

    public void stop() {
        isRecording = false;
    }

    public void create(Context context, AudioRecord audioRecord,
                       int sampleRate, int bitsPerSample) {
        // 1024 * 16 / 8 = 2048 bytes, that is 1024 mono 16-bit samples, or about 23 ms at 44100
        // Hz.
        this.recBufSize = fftSampleSize * bitsPerSample / 8;
        this.mContext = context;

        this.audioRecord = audioRecord;
        // The header tells WhistleApi the format of each buffer: 1 channel, 16 bits, 44100 Hz.
        WaveHeader waveHeader = new WaveHeader();
        waveHeader.setChannels(1);
        waveHeader.setBitsPerSample(bitsPerSample);
        waveHeader.setSampleRate(sampleRate);
        this.whistleApi = new WhistleApi(waveHeader);
    }

    void whistleRecord() {
        // Each pass waits for one detection, reacts to it, and then starts listening again.
        while (start_stop_Flag == 0) {
            try {
                boolean isWhistleDetected;
                LinkedList<Boolean> peekList;
                byte[] audioSamples;


                audioSamples = new byte[recBufSize];
                peekList = new LinkedList<>();

                // A ten-slot window of recent results: one entry is removed and one added per
                // frame, so its size stays 10.
                for (int i = 0; i < 10; i++) {
                    peekList.add(false);
                }

                // Recording is started again on every pass; it is stopped only when isRecording is
                // cleared.
                audioRecord.startRecording();

                int score = 0;
                int sensitivityValue;

                // Keep reading until the whistle score passes the chosen sensitivity
                do {

                    // Checked every frame, so stop() ends the thread within one buffer.
                    if (!isRecording) {
                        audioRecord.stop();
                        return;
                    }


                    audioRecord.read(audioSamples, 0, recBufSize);

                    // The decay stops at -20: from -19 the score drops to -20, and from there it
                    // no longer falls.
                    if (score > -20) {
                        whistleValue=score;
                        score--;
                    }

                    isWhistleDetected = whistleApi.isWhistle(audioSamples);

                    peekList.removeFirst();
                    peekList.add(isWhistleDetected);

                    // With the decay above, a whistle frame adds 4 net; e.g. starting at 0 with
                    // threshold 80, the score reaches 84 after 21 whistle frames and the loop
                    // exits.
                    if (isWhistleDetected) {
                        score += 5;
                    }


                    // This is read every frame, so a sensitivity change in settings takes effect
                    // without restarting the service. Until a sensitivity button has been pressed,
                    // medium (80) applies, as the settings page shows.
                    SharedPreferences preferences = getSharedPreferences("MAGIC_WHISTLE", MODE_PRIVATE);
                    sensitivityValue = preferences.getInt("sensitivityValue", 80);
                    Log.d("TAG", "run:" + score);
                } while (score <= sensitivityValue);

            } catch (Throwable t) {
                // Any error, including from the recorder or WhistleApi, ends the thread without
                // reacting.
                return;
            }

            // The screen state is sampled once per detection and decides between locking and
            // ringing.
            isScreenOn = pm.isInteractive();
            SharedPreferences sharedPreferences = getSharedPreferences("MAGIC_WHISTLE", MODE_PRIVATE);
            int volume = sharedPreferences.getInt("volumeFlag", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            boolean flashSwitchFlag = sharedPreferences.getBoolean("flashSwitchFlag", false);
            boolean vibrationSwitchFlag = sharedPreferences.getBoolean("vibrationSwitchFlag", false);
            boolean whistleSwitchFlag = sharedPreferences.getBoolean("whistleSwitchFlag", false);
            boolean lockSwitchFlag = sharedPreferences.getBoolean("lockSwitchFlag", false);
            boolean startStopBtnFlag = sharedPreferences.getBoolean("startStopBtn", false);

            ringSelected();

            // Nothing happens during a call, while other music is playing, or when the start
            // button flag is off.
            Boolean audioMode = audio.getMode() == AudioManager.MODE_IN_CALL;
            if (startStopBtnFlag && !audio.isMusicActive() && !audioMode) {
                // Forces the music stream to the volume saved on the settings screen before
                // ringing.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                // With both flags on, a whistle locks the screen if it is on and rings if it is
                // off; with whistle only, it always rings; with lock only, it locks only an active
                // screen; with neither, nothing happens.
                if (whistleSwitchFlag && lockSwitchFlag) {
                    if (isScreenOn) {
                        if (devicePolicyManager.isAdminActive(compName)) {
                            // lockNow is called only when this app's device admin is active.
                            devicePolicyManager.lockNow();
                        }
                    } else {
                        if (!isScreenOn) {
                            if (flashSwitchFlag) {
                                // Turns the torch on and immediately off again.
                                flash(true);
                                flash(false);
                            }
                            if (vibrationSwitchFlag) {
                                vibrateOnWhistle();
                            }
                            // Playback does not block, so the loop resumes listening while the
                            // sound plays.
                            mp.start();
                        }
                    }
                } else if (whistleSwitchFlag && !lockSwitchFlag) {
                    if (flashSwitchFlag) {
                        flash(true);
                        flash(false);
                    }
                    if (vibrationSwitchFlag) {
                        vibrateOnWhistle();
                    }
                    mp.start();
                } else if (!whistleSwitchFlag && lockSwitchFlag) {
                    if (isScreenOn) {
                        if (devicePolicyManager.isAdminActive(compName)) {
                            devicePolicyManager.lockNow();
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so clients can only start the service.
        return null;
    }

    class RecordThread extends Thread {
        public void run() {
            whistleRecord();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing isRecording ends the inner frame loop, and the flag ends the outer loop.
        stop();
        start_stop_Flag = 1;
        audioRecord.release();
        super.onDestroy();
    }


    public void flash(Boolean value) {
        try {
            mCameraManager.setTorchMode(mCameraId, value);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void vibrateOnWhistle() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Vibrates for 1000 ms, using VibrationEffect on Android O and later and the older
            // call below that.
            v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(1000);
        }
    }

    public void ringSelected() {
        // A new player is built for each detection, and the previous one is released. It is
        // prepared before the branches above, so mp.start() has a source.
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        SharedPreferences preferences = getSharedPreferences("MAGIC_WHISTLE", MODE_PRIVATE);
        // The stored value is a resource name under raw, defaulting to "heaven".
        String ringChoiceFlag = preferences.getString("ringChoiceFlag", "heaven");

        aPath = "android.resource://" + getPackageName() + "/raw/" + ringChoiceFlag;
        Uri myUri = Uri.parse(aPath);
        try {
            mp.setDataSource(WhistleListeningService.this, myUri);
            // prepare() runs synchronously on the listening thread; on IOException the player is
            // left without a prepared source.
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
