/*
 * Counts the bytes returned by either read overload and, after each read that yields data, passes
 * counter * 100 / size to the listener if one is set; end of stream and empty files report
 * nothing.
 */
package bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file and reports, as a whole percentage of its length, how much has been read so far.
 */
public class ProgressAwareInputStream extends FileInputStream {

    private long size;
    private long counter;
    private OnProgressListener listener;

    public ProgressAwareInputStream(File f) throws FileNotFoundException {
        super(f);
        size = f.length();
    }

    public void setOnProgressListener(OnProgressListener l) {
        this.listener = l;
    }

    private void check(int count) {
        if (count > 0 && size > 0) {
            counter += count;
            // Example: after 512 of 2048 bytes, 512 * 100 / 2048 gives 25; the product is taken in
            // long arithmetic before the division.
            if (listener != null) listener.onProgress((int) (counter * 100 / size));
        }
    }

    public int read() throws IOException {
        int oneByte = super.read();
        check(oneByte < 0 ? 0 : 1);
        return oneByte;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int count) throws IOException {
        int read = super.read(buffer, offset, count);
        check(read);
        return read;
    }

}
