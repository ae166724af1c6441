/*
 * Displays one segment of a video as a labelled entry with a mark that lights up while playback is
 * inside the segment. bind stores the segment, the page and the play item, registers this view as
 * the listener of the page's play controller, and sets the click action. A click seeks when
 * playback is running. Otherwise it stores the segment start on the play item and retries starting
 * playback every 100 ms until it succeeds. Of the PlayerListener callbacks, only onSeekRange has a
 * body.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.utils.TongJi;

import app.player.PlayItem;
import app.player.PlayViewBase;
import app.player.PlayerControl;
import app.player.PlayerListener;
import tv.base.player.util.SegmentParser.Segment;

public class VideoSegmentView extends LinearLayout implements PlayerListener
{
	private ImageView markView;
	private TextView textView;
	private Segment segment;
	private PlayViewBase page;
	private PlayItem player;
	private boolean active = false;

	public VideoSegmentView(Context context)
	{
		super(context);
		initViews();
	}

	private void initViews()
	{
		// The container itself is not focusable.
		setFocusable(false);
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.view_video_seg, this);

		markView = (ImageView) findViewById(R.id.mark);
		textView = (TextView) findViewById(R.id.text);
	}

	@Override
	public void onStart2(MediaPlayer mp)
	{
	}

	@Override
	public void onMessage(String message)
	{
	}

	// Shows the mark while the playback position lies inside this segment
	@Override
	public void onSeekRange(int curr, int min, int max)
	{
		if (active)
		{
			// Both bounds are inclusive: with start 10 and end 20, curr 20 keeps the mark, while
			// curr 21 or 9 hides it and ends the active state.
			if (curr < segment.start || segment.end < curr)
			{
				active = false;
				markView.setVisibility(View.INVISIBLE);
				return;
			}
		}
		// If the view is inactive and curr lies outside the segment, nothing changes and the mark
		// keeps its current visibility.
		if (segment.start <= curr && curr <= segment.end)
		{
			active = true;
			markView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		return false;
	}

	@Override
	public void onPause2(MediaPlayer mp)
	{
	}

	@Override
	public void onPrepared2(MediaPlayer mp)
	{
	}

	@Override
	public void onStop2(MediaPlayer mp)
	{
	}

	@Override
	public void onReady()
	{
	}

	@Override
	public void onAudioFocusChanged(MediaPlayer mp, int focusChange)
	{
	}

	@Override
	public void onLoadingChanged(MediaPlayer player, boolean b)
	{
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		return false;
	}

	@Override
	public void onProgress(MediaPlayer player, int duration)
	{
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0)
	{
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer arg0, int width, int height)
	{
	}

	public void bind(Segment segment, PlayViewBase page, final PlayItem videoInfo)
	{
		this.segment = segment;
		this.page = page;
		this.player = videoInfo;
		// Registering the listener is what starts onSeekRange calls, so the segment is stored
		// before the listener is set.
		page.getPlayController().setListener(this);
		// Newlines are removed so the segment text shows as a single line.
		textView.setText(segment.text.replace("\n", ""));
		setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final PlayerControl playController = page.getPlayController();
				// With no play controller the click does nothing, and no event is logged.
				if (playController != null)
				{
					if(playController.isPlaying())
					{
						// While playing, the segment start is passed to seekTo, truncated to
						// int.
						playController.seekTo((int) segment.start);
					}
					else
					{
						// The segment start, truncated to int, is stored as the play item's
						// current index before playback is requested.
						player.setCurrentIndex((int)segment.start);
						page.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The Runnable reposts itself every 100 ms for as long as
								// startPlayback returns false, with no cap on retries. Once it
								// succeeds, enterScreenOff and then exitScreenOff are called, in
								// that order.
								if(!page.startPlayback(player))
								{
									page.postDelayed(this, 100);
								}
								else
								{
									page.enterScreenOff();
									page.exitScreenOff();
								}
							}
						});
					}
					if (player != null && segment != null)
					{
						// The event is logged in both branches right after the seek or the
						// scheduling, not after playback starts, and it joins the item's id, its
						// name and the segment text with underscores.
						TongJi.onEvent(VideoSegmentView.this.getContext(), "playPoint", player.getId() + "_" + player.getName() + "_" + segment.text);
					}
				}
			}
		});
	}

	/**
	 * Overwrites the text set by bind with the given text, newlines included.
	 */
	public void setTitle(String text)
	{
		textView.setText(text);
	}

}
