// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads http, https and file URIs, sending the user agent.
 */
public final class DefaultUriDataSource implements DataSource {
	private final String userAgent;

	public DefaultUriDataSource(Context context, String userAgent) {
		this(context, null, userAgent, false);
	}

	public DefaultUriDataSource(Context context, TransferListener listener, String userAgent,
			boolean allowCrossProtocolRedirects) {
		this.userAgent = userAgent;
	}

	@Override
	public InputStream open(String uri) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		return connection.getInputStream();
	}
}
