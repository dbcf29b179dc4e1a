/*
 * Robolectric test of the launcher screen's instruction player. The player has a video, a subtitle
 * that follows the playback position, and a play/replay button. playTo seeks the VideoView and
 * advances the main looper by 100 ms, so that updates driven by the position get to run. The test
 * fires the shadow video's prepared and completion callbacks by hand. After pausing, it reads the
 * last analytics hit through OldHandlersTestBase.hits.
 */
package com.sollenia.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollenia.android.calendar.ui.views.InstructionsPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest extends TestStatics {
    private static void playTo(VideoView video, int millis) {
        video.seekTo(millis);
        // The idle gives main-looper callbacks the player has scheduled a chance to run after the
        // seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void launcherScreenPlaysInstructionsWithSubtitlesInTurnAndReportsViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent must point at InfoActivity; the screen is then built from
        // that same intent.
        assertEquals(InfoActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class, launch).setup();

        InstructionsPlayer player = screen.get().findViewById(R.id.instructionsPlayer);
        // The player's children are read by position: video, subtitle, then button.
        VideoView video = (VideoView) player.getChildAt(0);
        TextView subtitle = (TextView) player.getChildAt(1);
        ImageView button = (ImageView) player.getChildAt(2);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.instructions, shadowVideo.getVideoURIString());
        // Robolectric does not prepare the video by itself, so the test calls onPrepared. After
        // that the button must show the play drawable.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // While the video plays, the button shows no drawable.
        assertNull(button.getDrawable());
        // 500, 3100 and 11600 ms each fall in a different subtitle's span, so the text changes at
        // each step.
        playTo(video, 500);
        assertEquals(app.getString(R.string.subtitle_home_screen), subtitle.getText().toString());
        playTo(video, 3100);
        assertEquals(app.getString(R.string.subtitle_tap_and_hold), subtitle.getText().toString());
        playTo(video, 11600);
        assertEquals(app.getString(R.string.subtitle_drag_widget), subtitle.getText().toString());
        shadowVideo.getOnCompletionListener().onCompletion(null);
        // On completion the button turns to replay, and one view is counted.
        assertEquals(R.drawable.replay, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(1, player.getViews());

        // Pausing sends the count as an instructions_viewed event with value "1" and resets the
        // player's count to 0.
        screen.pause();
        assertEquals(0, player.getViews());
        List<Map<String, String>> hits = OldHandlersTestBase.hits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("instructions_viewed", hit.get("&ea"));
        assertEquals("1", hit.get("&ev"));
    }
}
