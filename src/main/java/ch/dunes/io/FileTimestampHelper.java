package ch.dunes.io;

import java.io.File;

/**
 * Remembers a file's last modification time as of the last refresh().
 */
public class FileTimestampHelper {

    private final File file;
    private volatile long lastModified;

    public FileTimestampHelper(File file) {
        this.file = file;
    }

    public void refresh() {
        lastModified = file.lastModified();
    }

    /**
     * The time read by the last refresh(); 0 before the first one or when the file was missing.
     */
    public long getLastModified() {
        return lastModified;
    }
}
