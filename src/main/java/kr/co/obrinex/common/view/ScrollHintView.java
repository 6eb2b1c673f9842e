/*
 * Plays an animated image resource in a loop, anchored to the bottom-right corner of the view; the
 * image is decoded once at construction and redrawn every frame.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import eco.app.libropia.v2.R;

public class ScrollHintView extends View {
	private Movie movie;
	private long movieStartTime;
	private int count = 0;
	
	public ScrollHintView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    loadMovie();
	}
	
	public ScrollHintView(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    loadMovie();
	}
	
	public ScrollHintView(Context context) {
	    super(context);
	    
	    loadMovie();
	}
	
	private void loadMovie() {
		InputStream is = getContext().getResources().openRawResource(R.drawable.image_scroll);
		// The stream is closed even if decoding throws, and errors from close are ignored.
		try {
			movie = Movie.decodeStream(is); 
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0x00000000);
	
		super.onDraw(canvas) ;

		long now = SystemClock.uptimeMillis() ;
		
		if (movieStartTime == 0) {  // first time 
			movieStartTime = now ;
		}
		
		if (movie != null) {
			
			// Elapsed time modulo the movie's duration loops playback: a duration of 1200 ms with
			// 2500 ms elapsed shows frame time 100.
			int relTime = (int)((now - movieStartTime) % movie.duration()) ;
			
			movie.setTime(relTime) ;
			
			movie.draw(canvas, this.getWidth() - movie.width(), this.getHeight() - movie.height());
		    
			// Requesting another draw every frame keeps the animation running while a movie is
			// loaded.
			this.invalidate() ;
		}
	}
}
