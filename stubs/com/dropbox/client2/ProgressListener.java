/*
 * Stand-in for the Dropbox SDK v1 (not served by any registry): told how many bytes of a transfer
 * are done so far, out of the total.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
