/*
 * Packs a map of entry names to contents into one in-memory ZIP archive, with each entry
 * compressed by DEFLATE. It returns the archive bytes, or logs and returns null when an I/O error
 * occurs.
 */
package kd.taxc.tpo.common.dataexport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataExportUtil {
    private static Log logger = LogFactory.getLog(DataExportUtil.class);
    public static byte[] zipFiles(Map<String, byte[]> param) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ZipOutputStream out  = new ZipOutputStream(bos)) {
            for(Map.Entry<String, byte[]> file : param.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setMethod(ZipEntry.DEFLATED);
                out.putNextEntry(entry);
                out.write(file.getValue());
                out.closeEntry();
                out.flush();
            }
            // The explicit close writes the ZIP central directory into the buffer. Reading the
            // bytes before this would give an incomplete archive.
            out.close();
            byte[] bytes = bos.toByteArray();
            bos.close();
            return bytes;
        } catch (IOException e) {
            logger.error("DataExportUtil zipFiles exception:", e);
            return null;
        }
    }
}
