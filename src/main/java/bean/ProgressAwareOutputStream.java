/*
 * Writes bytes to a file while counting them, and after every write tells an optional listener
 * what percent of an expected total has gone out. The caller sets the total with setSize and the
 * listener with setOnProgressListener before writing. Each of the three write overloads forwards
 * to the inner stream, adds its byte count and then reports.
 */
package bean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes go to a second stream opened on the same file; the inherited stream is opened by super
 * and never written, only closed with it.
 */
public class ProgressAwareOutputStream extends FileOutputStream{

    private OutputStream wrappedOutputStream;
    private long size;
    private long counter;
    private OnProgressListener listener;

    public ProgressAwareOutputStream(File f) throws FileNotFoundException {
        super(f);
        wrappedOutputStream = new FileOutputStream(f);
    }

    public ProgressAwareOutputStream(String name) throws FileNotFoundException {
        super(name);
        wrappedOutputStream = new FileOutputStream(name);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setOnProgressListener(OnProgressListener l) {
        this.listener = l;
    }

    private void check() {
        // Multiplies before dividing so integer division keeps precision: with size 2000 and 500
        // bytes written, 50000 / 2000 gives 25.
        int percent = (int) (counter*100 / size);
        if(listener!=null) listener.onProgress(percent);
    }

    public void close() throws IOException {
        wrappedOutputStream.close();
        super.close();
    }

    public void write(int oneByte) throws IOException {
        wrappedOutputStream.write(oneByte);
        counter += 1;
        check();
    }

    public void write(byte[] buffer) throws IOException {
        wrappedOutputStream.write(buffer);
        counter += buffer.length;
        check();
    }

    public void write(byte[] buffer, int offset, int count) throws IOException{
        wrappedOutputStream.write(buffer, offset, count);
        // Adds count rather than buffer.length, since only that slice was written.
        counter += count;
        check();
    }

}
