// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Draws the current cues' text, one line each, from the bottom up.
 */
public final class SubtitleLayout extends View {
	public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<Cue> cues = Collections.emptyList();
	private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

	public SubtitleLayout(Context context) {
		super(context);
		paint.setColor(CaptionStyleCompat.DEFAULT.foregroundColor);
	}

	public void setCues(List<Cue> cues) {
		this.cues = cues;
		invalidate();
	}

	public void setStyle(CaptionStyleCompat style) {
		paint.setColor(style.foregroundColor);
		invalidate();
	}

	public void setFractionalTextSize(float fractionOfHeight) {
		textSizeFraction = fractionOfHeight;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = textSizeFraction * getHeight();
		paint.setTextSize(textSize);
		float y = getHeight() - textSize;
		for (int i = cues.size() - 1; i >= 0; i--) {
			canvas.drawText(cues.get(i).text.toString(), textSize, y, paint);
			y -= textSize * 1.5f;
		}
	}
}
