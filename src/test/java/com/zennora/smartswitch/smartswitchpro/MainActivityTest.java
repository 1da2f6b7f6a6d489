/*
 * Tests MainActivity's launch, the smart switch toggle and the settings controls by reading
 * started and stopped services and scheduled alarms from Robolectric shadows. The settings live in
 * MainActivity's static fields, so a second activity built within one test sees the values the
 * first one left. NetworkTestBase resets those statics after each test.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

public class MainActivityTest extends NetworkTestBase {

    /**
     * Records startService and stopService calls in order; getNextStartedService and
     * getNextStoppedService each remove and return the oldest one.
     */
    ShadowApplication shadowApp = shadowOf(app);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /**
     * Reduces an intent to its explicit target class name; a null intent or one without a
     * component throws NullPointerException.
     */
    static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launchCreatesChannelAndStartsSsidService() {
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("smartwifiswitch"));
        assertEquals(SsidService.class.getName(), component(shadowApp.getNextStartedService()));
    }

    @Test
    public void smartSwitchRunsRssiServiceWithTimedCheckAndOffReverses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the SsidService start made by onCreate, so the next started service read comes
        // from the switch.
        shadowApp.clearStartedServices();
        Switch smartSwitch = activity.findViewById(R.id.smartSwitch);

        smartSwitch.setChecked(true);
        assertTrue(MainActivity.smartSwitchSetting);
        // Stops and starts are queued separately, so each is checked against its own service.
        assertEquals(SsidService.class.getName(), component(shadowApp.getNextStoppedService()));
        assertEquals(RssiService.class.getName(), component(shadowApp.getNextStartedService()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // The alarm's PendingIntent is unwrapped to its saved intent to confirm the target is
        // TimedReceiver.
        assertEquals(TimedReceiver.class.getName(), component(shadowOf(alarm.operation).getSavedIntent()));

        smartSwitch.setChecked(false);
        // cancel() with an equal PendingIntent removes the repeating alarm, leaving none
        // scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(RssiService.class.getName(), component(shadowApp.getNextStoppedService()));
        assertEquals(SsidService.class.getName(), component(shadowApp.getNextStartedService()));
    }

    @Test
    public void controlsSetTheSwitchingSettingsAndShowThemWhenReopened() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ((RadioButton) activity.findViewById(R.id.band5)).setChecked(true);
        assertTrue(MainActivity.GHz5SwitchSetting);
        assertFalse(MainActivity.GHz2SwitchSetting);
        ((RadioButton) activity.findViewById(R.id.band2)).setChecked(true);
        assertFalse(MainActivity.GHz5SwitchSetting);
        assertTrue(MainActivity.GHz2SwitchSetting);
        ((SeekBar) activity.findViewById(R.id.signalLimitBar)).setProgress(12);
        assertEquals(12, MainActivity.signalLimit);
        assertEquals("Switch when stronger by 12 dB",
                ((TextView) activity.findViewById(R.id.signalLimitText)).getText().toString());
        ((Switch) activity.findViewById(R.id.smartSwitch)).setChecked(true);
        // Destroying the activity leaves the static settings as they are, and the reopened
        // activity must rebuild its controls from them.
        controller.pause().stop().destroy();

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        // band2 was the last choice, so onCreate's ternary must check band2 rather than band5 or
        // anyBand.
        assertTrue(((RadioButton) reopened.findViewById(R.id.band2)).isChecked());
        assertEquals(12, ((SeekBar) reopened.findViewById(R.id.signalLimitBar)).getProgress());
        // With the switch restored to on, the reopened onCreate skips starting SsidService.
        assertTrue(((Switch) reopened.findViewById(R.id.smartSwitch)).isChecked());

        ((RadioButton) reopened.findViewById(R.id.anyBand)).setChecked(true);
        // Any band is stored as both flags false.
        assertFalse(MainActivity.GHz5SwitchSetting);
        assertFalse(MainActivity.GHz2SwitchSetting);
    }
}
