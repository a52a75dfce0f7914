package com.ralvaza.kamapp.call.webrtc.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio with Android's AudioManager: communication mode and audio focus while the call
 * runs, earpiece or speaker phone, and the proximity sensor that moves a speaker call to the
 * earpiece while the phone is held to the ear. The audio state found at start is put back at stop.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private final Set<AudioDevice> availableDevices;
    /**
     * Null when the device has no proximity sensor.
     */
    public final ProximitySensor proximitySensor;

    private AudioManagerEvents events;
    private boolean running;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice userSelectedDevice;
    private AudioDevice selectedDevice;
    private boolean forceEarpiece;
    private boolean near;

    private int savedMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "audio focus change " + focusChange);
                }
            };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // An earpiece is there only on devices that can make phone calls.
        availableDevices = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                ? EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE)
                : EnumSet.of(AudioDevice.SPEAKER_PHONE);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        proximitySensor = sensor != null ? new ProximitySensor(sensorManager, sensor) : null;
    }

    /**
     * Takes the audio for the call and routes it to the device last selected, else the default.
     */
    public void start(AudioManagerEvents events) {
        if (running) {
            return;
        }
        this.events = events;
        selectedDevice = null;
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        route();
        if (proximitySensor != null) {
            proximitySensor.start();
        }
    }

    /**
     * Gives the audio back as it was before start.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (proximitySensor != null) {
            proximitySensor.stop();
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusChangeListener);
        events = null;
    }

    /**
     * The device used when none is selected. EARPIECE falls back to the speaker phone on devices
     * without an earpiece.
     */
    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = availableDevices.contains(device) ? device : AudioDevice.SPEAKER_PHONE;
        if (running) {
            route();
        }
    }

    public void selectAudioDevice(AudioDevice device) {
        if (!availableDevices.contains(device)) {
            Log.w(TAG, device + " is not available");
            return;
        }
        userSelectedDevice = device;
        if (running) {
            route();
        }
    }

    /**
     * While forced, the proximity sensor leaves the routing alone.
     */
    public void setForceEarpiece(boolean forceEarpiece) {
        this.forceEarpiece = forceEarpiece;
        if (running) {
            route();
        }
    }

    /**
     * The device the call should use now: the selected (or default) one, except that a speaker
     * call goes to the earpiece while something is near the sensor, unless the earpiece is forced.
     */
    AudioDevice deviceToUse() {
        AudioDevice device = userSelectedDevice != null ? userSelectedDevice : defaultDevice;
        if (!forceEarpiece && near && device == AudioDevice.SPEAKER_PHONE
                && availableDevices.contains(AudioDevice.EARPIECE)) {
            return AudioDevice.EARPIECE;
        }
        return device;
    }

    private void route() {
        AudioDevice device = deviceToUse();
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device != selectedDevice) {
            selectedDevice = device;
            if (events != null) {
                events.onAudioDeviceChanged(device, Collections.unmodifiableSet(availableDevices));
            }
        }
    }

    private void onProximityChanged(boolean isNear) {
        near = isNear;
        if (running) {
            route();
        }
    }

    /**
     * Listens to the proximity sensor while started.
     */
    public class ProximitySensor implements SensorEventListener {
        private final SensorManager sensorManager;
        private final Sensor sensor;
        private boolean listening;

        ProximitySensor(SensorManager sensorManager, Sensor sensor) {
            this.sensorManager = sensorManager;
            this.sensor = sensor;
        }

        public void start() {
            if (!listening) {
                listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        public void stop() {
            if (listening) {
                sensorManager.unregisterListener(this, sensor);
                listening = false;
            }
            onProximityChanged(false);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Values below the sensor's range mean something is near.
            onProximityChanged(event.values[0] < sensor.getMaximumRange());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
