/*
 * Lists the timer choices. The chosen minutes become an absolute end time stored in preferences,
 * and JAlarmReceiver then gets action 1 to set or cancel the alarm. The activity finishes whenever
 * the dialog is dismissed, whether by a choice or by going back.
 */
package com.selneria.jetaudio.utils.TimerAlarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.selneria.jetaudio.R;

import unnamed.AppUtils;

/**
 * The sleep timer: playback pauses after the chosen minutes (0 = off). The end time is kept in
 * "com.selneria.jetaudio.timertime" (-1 = none) and JAlarmReceiver is asked to set the alarm.
 */
public class JTimerTaskDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parallel to timer_names: the tapped index selects both the label and its minutes.
        final int[] minutes = getResources().getIntArray(R.array.timer_minutes);
        new AlertDialog.Builder(this).setTitle(R.string.player_sleep_timer)
                .setItems(R.array.timer_names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, 30 minutes gives now plus 1,800,000 ms. The 60000L makes
                        // the multiplication long.
                        long end = minutes[which] == 0 ? -1 : System.currentTimeMillis() + minutes[which] * 60000L;
                        AppUtils.putLong(JTimerTaskDialog.this, JAlarmReceiver.TIMER_TIME, end);
                        sendBroadcast(new Intent(JTimerTaskDialog.this, JAlarmReceiver.class).putExtra("action", 1));
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }
}
