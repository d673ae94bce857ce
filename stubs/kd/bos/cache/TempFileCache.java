// Stand-in of the host platform: files kept for download, written into target/downloads.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /** Keeps the file (the timeout is not kept) and returns its URL. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = Paths.get("target", "downloads", name).toAbsolutePath();
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
