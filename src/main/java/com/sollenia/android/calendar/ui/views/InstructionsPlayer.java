/*
 * Plays a video from the app's own resources, with a play/pause overlay, timed captions and a
 * count of finished plays. A static table maps playback positions in milliseconds to caption
 * strings. updateSubtitle picks the entry for the current position and fades the caption when it
 * changes. While the video plays, it reschedules itself through the handler every 100 ms.
 * prepareVideo must be called first to set the source and show a still frame.
 */
package com.sollenia.android.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.log.Log2;

import com.sollenia.android.calendar.R;

import java.io.IOException;

public class InstructionsPlayer extends MaxWidthFrameLayout {
	/**
	 * Keys must stay in ascending order, because updateSubtitle scans from the start and stops at
	 * the first later key. A value of 0 means no caption, so each caption is followed by a blank
	 * gap.
	 */
	private static final SparseIntArray subtitleByTime = new SparseIntArray();
	static {
		subtitleByTime.append(0, 0);
		subtitleByTime.append(400, R.string.subtitle_home_screen);
		subtitleByTime.append(2500, 0);
		subtitleByTime.append(3000, R.string.subtitle_tap_and_hold);
		subtitleByTime.append(5200, 0);
		subtitleByTime.append(5700, R.string.subtitle_select_widgets);
		subtitleByTime.append(8000, 0);
		subtitleByTime.append(8500, R.string.subtitle_find_widget);
		subtitleByTime.append(11000, 0);
		subtitleByTime.append(11500, R.string.subtitle_drag_widget);
		subtitleByTime.append(16500, 0);
	}
	
	/**
	 * Shared by every instance. Fill-after holds the caption at full or zero opacity once the 250
	 * ms fade ends.
	 */
	private static final AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
	private static final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
	
	static {
		fadeInAnimation.setDuration(250);
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(250);
		fadeOutAnimation.setFillAfter(true);
	}
	
	/**
	 * Counts how often playback reached the end. Completion increments it, resetViewCount clears
	 * it and getViews reads it.
	 */
	private int viewCount;
	
	private VideoView videoView;
	private TextView subtitleView;
	private ImageView playButton;
	
	private Handler handler = new Handler();
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateSubtitle();
		}
	};
	
	
	/**
	 * Holds the caption value last applied. The table holds only 0 and string ids, so -1 matches
	 * none of them and the first updateSubtitle call always starts a fade.
	 */
	private int lastSubtitle = -1;
	

	public InstructionsPlayer(Context context) {
		super(context);
		setupViews();
	}

	public InstructionsPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	/**
	 * Reads a frame from the video to use as a placeholder before playback starts. It returns null
	 * if the source cannot be read, and the retriever is released on both paths.
	 */
	private Bitmap extractFrame(Uri videoResource) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(getContext(), videoResource);
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}
	
	private void setupViews() {
		Resources res = getResources();
		float dens = res.getDisplayMetrics().density;
		
		videoView = new VideoView(getContext());
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The overlay switches to the replay icon. The final updateSubtitle call sees the
				// video stopped, so it does not reschedule.
				setPlayButtonIcon(R.drawable.replay);
				viewCount++;
				updateSubtitle();
				Log2.log("instructions", "video: " + videoView.getCurrentPosition() + " stop");
			}
		});
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(videoView, lp);
		
		
		subtitleView = new TextView(getContext());
		subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
		subtitleView.setBackgroundColor(0x80000000);
		int p = Math.round(dens * 3);
		subtitleView.setPadding(p * 2, p, p * 2, p);
		subtitleView.setTextColor(Color.WHITE);
		subtitleView.setTextSize(18);
		
		lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		p = Math.round(dens * 16);
		lp.setMargins(p, p, p, p);
		
		addView(subtitleView, lp);
		
		playButton = new ImageView(getContext());
		playButton.setScaleType(ImageView.ScaleType.CENTER);
		// Toggles playback. Starting removes the still frame set by prepareVideo, and passing icon
		// 0 clears the overlay's image and tint.
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
					setPlayButtonIcon(R.drawable.play);
					Log2.log("instructions", "video: " + videoView.getCurrentPosition() + " pause");
				} else {
					videoView.setBackgroundResource(0);
					videoView.start();
					setPlayButtonIcon(0);
					Log2.log("instructions", "video: " + videoView.getCurrentPosition() + " play");
				}
				// Starts or stops the 100 ms caption polling to match the new play state.
				updateSubtitle();
			}
		});
		addView(playButton, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setPlayButtonIcon(R.drawable.play);
		
		// Position 0 maps to a blank entry, so the caption starts faded out.
		updateSubtitle();
	}
	
	private void updateSubtitle() {
		int iVideoPos = videoView.getCurrentPosition();
		int iSubtitle = 0;
		// Keeps the last entry whose time is at or before the position. At 4000 ms, keys 0, 400,
		// 2500 and 3000 qualify and 5200 ends the scan, so the tap-and-hold caption is chosen.
		for (int i = 0; i < subtitleByTime.size(); i++) {
			if (subtitleByTime.keyAt(i) <= iVideoPos) {
				iSubtitle = i;
			} else {
				break;
			}
		}
		
		final int newSubtitle = subtitleByTime.valueAt(iSubtitle); 
		if (newSubtitle != lastSubtitle) {
			if (newSubtitle != 0) {
				subtitleView.setText(newSubtitle);				
				subtitleView.startAnimation(fadeInAnimation);
			} else {
				subtitleView.startAnimation(fadeOutAnimation);
			}
			lastSubtitle  = newSubtitle;
		}
		
		// Any pending run is removed first, so repeated calls leave at most one scheduled update.
		handler.removeCallbacks(updateRunnable);
		if (videoView.isPlaying()) {
			handler.postDelayed(updateRunnable, 100);
		}
	}
	
	
	private void setPlayButtonIcon(int resId) {
		playButton.setImageResource(resId);
		// A half-transparent black tint dims the video while an icon shows. With no icon, the
		// overlay is fully transparent.
		playButton.setBackgroundColor(resId == 0 ? Color.TRANSPARENT : 0x80000000);
	}
	
	public void resetViewCount() {
		viewCount = 0;
	}
	
	public void prepareVideo(OnPreparedListener preparedListener, MediaPlayer.OnErrorListener errorListener) {
		// Listeners are attached before the URI is set, so they are in place when loading begins.
		videoView.setOnErrorListener(errorListener);
		videoView.setOnPreparedListener(preparedListener);
		Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/2131492864");
		videoView.setBackgroundDrawable(new BitmapDrawable(getResources(), extractFrame(videoUri)));
		videoView.setVideoURI(videoUri);
	}
	
	public int getViews() {
		return viewCount;
	}
}
