/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): told of a download's
 * progress, then of its completion or failure (exactly one of the two), on the download's own
 * thread.
 */
package com.microsoft.live;

public interface LiveDownloadOperationListener {

	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);

	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

	void onDownloadCompleted(LiveDownloadOperation operation);
}
