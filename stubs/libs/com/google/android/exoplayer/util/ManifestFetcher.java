// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and parses a manifest on a thread of its own.
 */
public class ManifestFetcher<T> {
	public interface ManifestCallback<T> {
		void onSingleManifest(T manifest);
		void onSingleManifestError(IOException e);
	}

	private final String manifestUri;
	private final DataSource dataSource;
	private final UriLoadable.Parser<T> parser;

	public ManifestFetcher(String manifestUri, DataSource dataSource, UriLoadable.Parser<T> parser) {
		this.manifestUri = manifestUri;
		this.dataSource = dataSource;
		this.parser = parser;
	}

	/**
	 * The result goes to the callback in a post on callbackLooper.
	 */
	public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
		final Handler callbackHandler = new Handler(callbackLooper);
		new Thread("ManifestFetcher") {
			@Override
			public void run() {
				try (InputStream inputStream = dataSource.open(manifestUri)) {
					final T manifest = parser.parse(manifestUri, inputStream);
					callbackHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSingleManifest(manifest);
						}
					});
				} catch (final IOException e) {
					callbackHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSingleManifestError(e);
						}
					});
				}
			}
		}.start();
	}
}
