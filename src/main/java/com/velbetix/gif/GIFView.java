/*
 * Decodes a GIF once with Movie and plays it by redrawing continuously. Each draw sets the frame
 * time to the time elapsed since the first draw, modulo the animation's length.
 */
package com.velbetix.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF. A GIF that the platform can't decode draws nothing.
 */
public class GIFView extends View {

	private final Movie movie;
	private long movieStart = 0;

	public GIFView(Context context, InputStream input) {
		super(context);
		movie = Movie.decodeStream(input);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Sizes itself to the GIF's own pixel size, without regard to the parent's measure
			// specs.
			setMeasuredDimension(movie.width(), movie.height());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		// For example, 2500 ms after the first draw with a 1000 ms GIF, the frame time is 500; a
		// zero duration holds the first frame.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		movie.draw(canvas, 0, 0);
		// Invalidating on every draw requests the next frame.
		invalidate();
	}
}
