/*
 * Launcher screen that prepares the instructions video once in onCreate and counts its views
 * through the player. Each onPause sends the views gathered since the last report as one analytics
 * event, resets the count, then flushes the app log, so each batch of views is reported only once
 * however often the screen is left.
 */
package com.sollenia.android.calendar;

import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.log.Log2;

import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.ui.views.InstructionsPlayer;

/**
 * The launcher screen: shows how to add the widget with the instructions player, and reports how
 * often the instructions were watched when the screen is left.
 */
public class BaseInfoActivity extends AppCompatActivity {

    private InstructionsPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        player = findViewById(R.id.instructionsPlayer);
        player.prepareVideo(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log2.log("info", "video prepared");
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log2.log("info", String.format("video error (what=%s, extra=%s)", what, extra));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        int views = player.getViews();
        // No event is sent for a visit without views.
        if (views > 0) {
            AnalyticsTracker2.getInstance().eventWithValue("info", "instructions_viewed", null, (long) views).send();
            player.resetViewCount();
        }
        App.getApp(this).flushLog();
    }
}
