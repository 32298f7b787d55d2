/*
 * Builds zip archives and empties directories. zipFileAtPath writes a single file as one entry, or
 * hands a directory to the recursive zipSubFolder, which adds every regular file under it with
 * names made relative to the source's parent folder. Failures are printed and turned into a false
 * return.
 */
package ru.draritix.netmonitor.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileTools {
    private static final int BUFFER_SIZE = 1024;

    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        BufferedInputStream origin = null;
        ZipOutputStream zos = null;
        try {
            File sourceFile = new File(sourcePath);

            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toLocation)));
            if (sourceFile.isDirectory()) {
                // Cutting getParent().length() characters keeps the folder's own name: for
                // /data/logs the cut is 5, so /data/logs/a.txt becomes the entry /logs/a.txt.
                zipSubFolder(zos, sourceFile, sourceFile.getParent().length());
            } else {
                byte[] buf = new byte[BUFFER_SIZE];
                origin = new BufferedInputStream(new FileInputStream(sourcePath), BUFFER_SIZE);
                zos.putNextEntry(new ZipEntry(getLastPathComponent(sourcePath)));
                int count;

                while ((count = origin.read(buf, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buf, 0, count);
                }
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (origin != null) {
                    origin.close();
                }
            } catch (IOException ignored) {
            }
            // Closing zos also finishes the open entry and writes the archive's directory; errors
            // while closing are ignored.
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /*
     * Zips the directory recursively; the first error stops the whole walk. The zip stream is
     * left open for the caller, which closes it.
     */
    public static void zipSubFolder(ZipOutputStream zos, final File dir, int basePathLength) {
        BufferedInputStream origin = null;

        // listFiles returns null for a non-directory or an I/O error; then this folder adds
        // nothing and no error is raised.
        File[] files = null;
        try {
            files = dir.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (files != null) {
            try {
                for (File file : files) {
                    if (file.isDirectory()) {

                        // Subfolders recurse with the same basePathLength, so nested entries keep
                        // their full relative path; empty folders add no entry.
                        zipSubFolder(zos, file, basePathLength);
                    } else {
                        byte[] buf = new byte[BUFFER_SIZE];
                        String unmodifiedFilePath = file.getPath();
                        String relativePath = unmodifiedFilePath.substring(basePathLength);

                        origin = new BufferedInputStream(new FileInputStream(unmodifiedFilePath), BUFFER_SIZE);
                        zos.putNextEntry(new ZipEntry(relativePath));
                        int count;

                        while ((count = origin.read(buf, 0, BUFFER_SIZE)) != -1) {
                            zos.write(buf, 0, count);
                        }
                        // Each input is closed once copied so file handles don't pile up across
                        // the loop; closing it again in the finally block does nothing more.
                        origin.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Passed up, so zipFileAtPath reports the incomplete archive as a failure.
                throw new RuntimeException(e);
            } finally {
                try {
                    if (origin != null) {
                        origin.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Splits on '/': a/b/c.txt gives c.txt, a trailing slash is dropped so a/b/ gives b, and "/"
     * splits to an empty array and so returns "".
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0) return "";
        return segments[segments.length - 1];
    }

    /**
     * Deletes only regular files, not subfolders; the returned count is every listed entry,
     * including subfolders and files whose delete fails, and 0 if listing fails.
     */
    public static int clearDir(File dir) {
        File[] files = null;
        try {
            files = dir.listFiles();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
                count++;
            }
        }
        return count;
    }
}
