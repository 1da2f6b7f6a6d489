/*
 * Settings screen whose controls write the public static switching settings and which decides
 * which background service runs: SsidService while smart switching is off, RssiService plus a
 * repeating TimedReceiver alarm while it is on. onCreate creates the channel, asks for location
 * access, starts SsidService only when smart switching is off, and then sets each control from the
 * statics. Each control's listener is attached only after its initial value is set, so that setup
 * does not write back or toggle services. setSmartSwitch moves between the two modes.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

// Start and settings screen: creates the notification channel, holds the switching settings and
// starts either SsidService or RssiService with the timed switch check.
public class MainActivity extends Activity {

    // Settings read by RssiService, RssiReceiver and TimedReceiver
    public static boolean GHz5SwitchSetting;
    public static boolean GHz2SwitchSetting;
    /**
     * Copied straight from the seek bar's progress, so it is never negative and never above the
     * bar's max.
     */
    public static int signalLimit;
    /**
     * True while RssiService and the timed alarm are meant to run; onCreate reads it to decide
     * whether SsidService should start.
     */
    public static boolean smartSwitchSetting;

    TextView signalLimitText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every notification builder names this channel
        NotificationChannel channel = new NotificationChannel("smartwifiswitch",
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        // Scan results are only given with the location permission
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // With smart switching already on, setSmartSwitch(true) has started RssiService, so
        // starting SsidService here would run both at once.
        if (!smartSwitchSetting) {
            startService(new Intent(this, SsidService.class));
        }

        // The controls show the current settings before their listeners are set
        Switch smartSwitch = findViewById(R.id.smartSwitch);
        smartSwitch.setChecked(smartSwitchSetting);
        smartSwitch.setOnCheckedChangeListener((button, isChecked) -> setSmartSwitch(isChecked));

        RadioGroup bandGroup = findViewById(R.id.bandGroup);
        // Both flags false means any band; if both were set directly to true, 5 GHz wins because
        // it is tested first.
        bandGroup.check(GHz5SwitchSetting ? R.id.band5 : GHz2SwitchSetting ? R.id.band2 : R.id.anyBand);
        bandGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Each selection rewrites both flags, so at most one is true after any change, and
            // anyBand clears both.
            GHz5SwitchSetting = checkedId == R.id.band5;
            GHz2SwitchSetting = checkedId == R.id.band2;
        });

        signalLimitText = findViewById(R.id.signalLimitText);
        signalLimitText.setText(getString(R.string.signal_limit, signalLimit));
        SeekBar signalLimitBar = findViewById(R.id.signalLimitBar);
        signalLimitBar.setProgress(signalLimit);
        signalLimitBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so a setProgress call from code also changes the setting;
                // the setProgress in onCreate runs before this listener exists.
                signalLimit = progress;
                signalLimitText.setText(getString(R.string.signal_limit, signalLimit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // The two services never run together, since each registers SsidReceiver and WidgetRefresh
    void setSmartSwitch(boolean on) {
        smartSwitchSetting = on;
        AlarmManager alarmManager = getSystemService(AlarmManager.class);
        // The same request code and the same explicit intent give an equal PendingIntent in both
        // branches, which lets cancel() find the alarm set earlier.
        PendingIntent timedCheck = PendingIntent.getBroadcast(this, 0, new Intent(this, TimedReceiver.class), 0);
        if (on) {
            stopService(new Intent(this, SsidService.class));
            startService(new Intent(this, RssiService.class));
            // First check about fifteen minutes after now on the elapsed clock, then roughly every
            // fifteen minutes; the WAKEUP type lets it fire while the device sleeps.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, timedCheck);
        } else {
            // Cancelling before the service swap stops a pending check from firing after switching
            // is off.
            alarmManager.cancel(timedCheck);
            stopService(new Intent(this, RssiService.class));
            startService(new Intent(this, SsidService.class));
        }
    }
}
