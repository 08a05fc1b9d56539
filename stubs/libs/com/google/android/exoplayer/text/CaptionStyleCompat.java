// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.text;

import android.graphics.Color;
import android.view.accessibility.CaptioningManager;

public final class CaptionStyleCompat {
	public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(Color.WHITE);

	public final int foregroundColor;

	public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
		return new CaptionStyleCompat(captionStyle.foregroundColor);
	}

	private CaptionStyleCompat(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
}
