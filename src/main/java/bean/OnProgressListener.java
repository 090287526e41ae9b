/*
 * Callback that receives a percentage of bytes written so far.
 */
package bean;

public interface OnProgressListener {
    public void onProgress(int percent);
}
