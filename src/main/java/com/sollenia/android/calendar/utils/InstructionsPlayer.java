/*
 * Plays a bundled instruction clip with timed subtitles and a play/pause overlay button. initViews
 * stacks a full-size video view, a subtitle label at the bottom left and a full-size button. The
 * button toggles playback, and the completion listener shows a replay icon and counts finished
 * plays. updateSubtitle picks the subtitle for the current position from a table of start times
 * and reschedules itself every 100 ms while the video plays. prepareVideo loads the clip and sets
 * one of its frames as the background while it loads.
 */
package com.sollenia.android.calendar.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sollenia.android.calendar.R;

import java.io.IOException;

public class InstructionsPlayer extends MaxWidthFrameLayout {

    /**
     * Start times in milliseconds mapped to string resource ids, where 0 means no subtitle. Keys
     * are appended in ascending order, and the lookup in updateSubtitle depends on that.
     */
    private static final SparseIntArray subtitleMap = new SparseIntArray();
    static {
        subtitleMap.append(0, 0);
        subtitleMap.append(400, R.string.subtitle_home_screen);
        subtitleMap.append(2500, 0);
        subtitleMap.append(3000, R.string.subtitle_tap_and_hold);
        subtitleMap.append(5200, 0);
        subtitleMap.append(5700, R.string.subtitle_select_widgets);
        subtitleMap.append(8000, 0);
        subtitleMap.append(8500, R.string.subtitle_find_widget);
        subtitleMap.append(11000, 0);
        subtitleMap.append(11500, R.string.subtitle_drag_widget);
        subtitleMap.append(16500, 0);
    }

    /**
     * Milliseconds between subtitle checks while playing.
     */
    private static final int REFRESH_PERIOD = 100;

    /**
     * Shared by every instance. Fill-after keeps the label at the final alpha once the fade ends.
     */
    private static final AlphaAnimation fadeIn;
    private static final AlphaAnimation fadeOut;
    static {
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(250);
        fadeOut.setFillAfter(true);
    }

    private VideoView videoView;
    private TextView subtitleView;
    private ImageView playButton;

    private Handler handler = new Handler();
    private Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            updateSubtitle();
        }
    };

    /**
     * -1 matches no table value, so the first updateSubtitle always starts an animation.
     */
    private int lastSubtitle = -1;
    /**
     * Completed plays since the last resetViewCount, read through getViews.
     */
    private int viewCount;

    public InstructionsPlayer(Context context) {
        super(context);
        initViews();
    }

    public InstructionsPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private Bitmap extractFrame(Uri videoUri) {
        Bitmap bitmap = null;

        // Requires API level 10 to extract frame.
        if (Build.VERSION.SDK_INT >= 10) {
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(getContext(), videoUri);
                // Without a time argument, the retriever chooses which frame to return. On any
                // failure the method returns null.
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException ex) {
                    // nothing more to release
                }
            }
        }

        return bitmap;
    }

    private void initViews() {
        float density = getResources().getDisplayMetrics().density;

        videoView = new VideoView(getContext());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setPlayButtonIcon(R.drawable.replay);
                viewCount++;
                // Runs once at the end. The video is no longer playing, so no further check is
                // scheduled.
                updateSubtitle();
            }
        });
        addView(videoView, new MaxWidthFrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        subtitleView = new TextView(getContext());
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitleView.setBackgroundColor(0x80000000);
        // 3 dp in pixels. At density 2 this gives 6 px top and bottom and 12 px at the sides.
        int padding = Math.round(3 * density);
        subtitleView.setPadding(2 * padding, padding, 2 * padding, padding);
        subtitleView.setTextColor(0xffffffff);
        subtitleView.setTextSize(18);
        MaxWidthFrameLayout.LayoutParams lp = new MaxWidthFrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // 16 dp margin on every side, keeping the label off the video edge.
        int margin = Math.round(16 * density);
        lp.setMargins(margin, margin, margin, margin);
        addView(subtitleView, lp);

        playButton = new ImageView(getContext());
        playButton.setScaleType(ImageView.ScaleType.CENTER);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    setPlayButtonIcon(R.drawable.play);
                } else {
                    // Remove default background. Background is needed during loading.
                    videoView.setBackgroundResource(0);
                    videoView.start();
                    // Resource 0 clears the icon, and setPlayButtonIcon then also drops the dark
                    // backdrop.
                    setPlayButtonIcon(0);
                }

                // Starts or stops the periodic check to match the new playing state.
                updateSubtitle();
            }
        });
        addView(playButton, new MaxWidthFrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setPlayButtonIcon(R.drawable.play);
        // At position 0 the table gives 0, so the label starts with a fade-out.
        updateSubtitle();
    }

    private void updateSubtitle() {
        int position = videoView.getCurrentPosition();
        int index = 0;
        // Walks the ascending keys and keeps the last one not past the position. Position 3100
        // stops at key 3000 (tap_and_hold), and 16600 at key 16500 (none).
        for (int i = 0; i < subtitleMap.size() && subtitleMap.keyAt(i) <= position; i++) {
            index = i;
        }

        int newSubtitle = subtitleMap.valueAt(index);
        // Animates only on a change, so the label does not restart its fade on every 100 ms check.
        if (newSubtitle != lastSubtitle) {
            if (newSubtitle != 0) {
                subtitleView.setText(newSubtitle);
                subtitleView.startAnimation(fadeIn);
            } else {
                subtitleView.startAnimation(fadeOut);
            }

            lastSubtitle = newSubtitle;
        }

        // Removing first keeps at most one check pending, even when both the button and the timer
        // call this.
        handler.removeCallbacks(progressChecker);
        if (videoView.isPlaying()) {
            handler.postDelayed(progressChecker, REFRESH_PERIOD);
        }
    }

    private void setPlayButtonIcon(int resId) {
        playButton.setImageResource(resId);
        // A semi-transparent black backdrop goes behind any icon, and none is drawn when there is
        // no icon.
        playButton.setBackgroundColor(resId == 0 ? 0 : 0x80000000);
    }

    public void resetViewCount() {
        viewCount = 0;
    }

    public void prepareVideo(MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnErrorListener onErrorListener) {
        videoView.setOnErrorListener(onErrorListener);
        videoView.setOnPreparedListener(onPreparedListener);

        // android.resource URI that names the clip by a numeric resource id in this app's package.
        Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/2131034114");
        // The extracted frame is shown while the clip loads. The play click clears this
        // background.
        videoView.setBackgroundDrawable(new BitmapDrawable(getResources(), extractFrame(uri)));
        videoView.setVideoURI(uri);
    }

    public int getViews() {
        return viewCount;
    }
}
