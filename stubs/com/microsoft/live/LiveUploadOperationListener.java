/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): told of an upload's progress,
 * then of its completion or failure (exactly one of the two), on the upload's own thread.
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadCompleted(LiveOperation operation);
}
