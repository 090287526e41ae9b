package bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * One row of the recyclebin table, built either from a live file or from a database query.
 */
public class RecordRecycleBin {

    int id = 0;
    String path = null;
    String type = null;
    long contentlength = 0;
    byte[] content = null;
    long datedeleted = 0;

    public RecordRecycleBin() {
    }

    /**
     * Captures the file's metadata at deletion time and, for non-empty files up to
     * maxLengthFileToBin, its bytes.
     */
    public RecordRecycleBin(File file) {
        this.path = file.getAbsolutePath();
        this.type = file.isDirectory() ? "folder" : "file";
        this.contentlength = file.length();
        this.datedeleted = System.currentTimeMillis();
        // Content stays null for empty files, for files over the limit, and for directories
        // (their length is not 0, but they cannot be read as a stream).
        if ((this.contentlength > 0) && (this.contentlength <= Costanti.maxLengthFileToBin)) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The cast is safe because the length was checked against the 10 MiB limit.
                byte[] buffer = new byte[(int) this.contentlength];
                // A single read may fill only part of the buffer, so each read goes on where the
                // last one ended; content keeps a reference to the same array, so it is set
                // whenever any bytes arrive.
                int len;
                for (int off = 0; off < buffer.length && (len = in.read(buffer, off, buffer.length - off)) > 0; off += len) {
                    this.content = buffer;
                }
                in.close();
                in = null;
            } catch (Exception ex) {
                // Failures are only logged; the record is still built, with content possibly null.
                System.out.println(ex.getMessage() + " in the specified directory.");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getContentlength() {
        return this.contentlength;
    }

    public void setContentlength(long contentlength) {
        this.contentlength = contentlength;
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public long getDatedeleted() {
        return this.datedeleted;
    }

    public void setDatedeleted(long datedeleted) {
        this.datedeleted = datedeleted;
    }

}
