package com.selneria.jetaudio.utils.TimerAlarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import unnamed.AppUtils;

/**
 * The sleep timer's alarm. Action 1 (the timer dialog, and the player on each stop) sets the
 * alarm for the stored end time, or cancels it when there is none; action 2 is the alarm itself:
 * playback pauses and the timer ends.
 */
public class JAlarmReceiver extends BroadcastReceiver {
    public static final String TIMER_TIME = "com.selneria.jetaudio.timertime";

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, JAlarmReceiver.class).putExtra("action", 2), PendingIntent.FLAG_IMMUTABLE);
        long end = context.getSharedPreferences(AppUtils.getSharedPreferencesName(context), Context.MODE_PRIVATE).getLong(TIMER_TIME, -1);
        if (intent.getIntExtra("action", 0) == 1) {
            if (end > 0) {
                alarms.set(AlarmManager.RTC_WAKEUP, end, alarm);
            } else {
                alarms.cancel(alarm);
            }
            return;
        }
        AppUtils.putLong(context, TIMER_TIME, -1);
        try {
            if (AppUtils.playbackService != null) {
                AppUtils.playbackService.pause();
            }
        } catch (RemoteException e) {
        }
    }
}
