/*
 * Extracts every entry of a zip stream into a target directory, creating folders as needed and
 * copying file bytes through one shared 8 KB buffer. An entry whose canonical path lies outside
 * the target aborts the whole extraction with an IOException, and the entries written before it
 * stay on disk. The given stream is closed when extraction ends.
 */
package app.media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public static void unzip(InputStream is, File targetDirectory) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            byte[] buffer = new byte[8192];

            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());

                // Reject entries that would be written outside the target directory
                String targetPath = targetDirectory.getCanonicalPath();
                String entryPath = file.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/out2 from passing as inside
                // /data/out; the target itself passes through equality.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }

                // For a file entry a/b.txt this is the directory a, created before the file is
                // written.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }

                if (ze.isDirectory()) {
                    continue;
                }

                // An existing file is overwritten; read returns -1 at the end of the current
                // entry, not at the end of the archive.
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
