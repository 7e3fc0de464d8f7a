package com.garvevik.sync;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the content of one Drive file (GET files/{id}?alt=media) into a local file. The
 * content goes to a ".part" file first, which replaces the local file only once it is complete.
 */
public class DownloadManager {
    private final File remote;
    private final java.io.File local;

    public DownloadManager(File remote, java.io.File local) {
        this.remote = remote;
        this.local = local;
    }

    /** Writes the remote file's content to the local file and returns the local file. */
    public java.io.File download(Drive service) throws IOException {
        java.io.File parent = local.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create " + parent);

        java.io.File part = new java.io.File(local.getPath() + ".part");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
            service.files().get(remote.getId()).executeMediaAndDownloadTo(out);
        } catch (IOException e) {
            part.delete();
            throw e;
        }

        // The metadata's size, when known, tells a cut-off download.
        Long size = remote.getFileSize();
        if (size != null && part.length() != size) {
            part.delete();
            throw new IOException("Incomplete download of " + remote.getTitle() + ": "
                    + part.length() + " of " + size + " bytes");
        }
        if (local.exists() && !local.delete()) {
            part.delete();
            throw new IOException("Cannot replace " + local);
        }
        if (!part.renameTo(local)) {
            part.delete();
            throw new IOException("Cannot write " + local);
        }
        return local;
    }
}
