/*
 * Prepares the attachment spool directory in no-backup storage and builds a FileTransferSpool over
 * it. It also passes the directory fsync routine, so the spool can make its own file changes
 * durable. open runs cipher.check() before and after preparing the directory. It is synchronized
 * on the class, so two opens cannot race on mkdir.
 */
package ru.selvilor.app;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

final class AndroidFileTransferSpool {
    // Flushes a directory's entries to disk so that created or renamed files survive a crash.
    private static void sync(File directory) throws Exception {
        FileDescriptor fd = Os.open(directory.getAbsolutePath(),
                OsConstants.O_RDONLY | OsConstants.O_CLOEXEC, 0);
        try {
            StructStat st = Os.fstat(fd);
            // Refuses anything that is not a directory, so fsync never acts on a file left at that
            // path.
            if (!OsConstants.S_ISDIR(st.st_mode)) {
                throw new IOException("Ожидался каталог вложений");
            }
            Os.fsync(fd);
        } finally {
            // Closing in finally releases the descriptor even when fstat, the directory check or
            // fsync throws.
            Os.close(fd);
        }
    }
    static synchronized FileTransferSpool open(
            Context context,
            JSONObject header,
            JSONObject hints,
            FileTransferCipher.Active cipher) throws Exception {
        cipher.check();
        File parent = context.getApplicationContext().getNoBackupFilesDir();
        File directory = new File(parent, "attachment-spool-v2");
        // A symbolic link is refused rather than followed to some other location.
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new SecurityException("Неверный каталог вложений");
        }
        // mkdir only creates the last path element, and an existing directory skips creation.
        if (!directory.exists() && !directory.mkdir()) {
            throw new IOException("Не удалось подготовить хранилище вложений");
        }
        if (!directory.isDirectory()) {
            throw new IOException("Хранилище вложений повреждено");
        }
        // Syncing the parent makes a newly created spool directory entry survive a crash.
        sync(parent);
        cipher.check();
        return new FileTransferSpool(directory, header, hints, cipher,
                AndroidFileTransferSpool::sync);
    }

    private AndroidFileTransferSpool() {}
}
