// Stand-in of the host platform: temporary files offered for download. A stream is written to a
// file under the system's temporary folder ("tempfile" there); its URL is file:// and its path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

    /** Writes the stream to a file of the given name and gives its URL; the timeout is not kept. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "tempfile"));
            Path file = dir.resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return "file://" + file.toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
