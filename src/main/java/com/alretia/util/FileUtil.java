package com.alretia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /** The file's UTF-8 text, or defaultValue when it cannot be read. */
    public static String readText(String path, String defaultValue) {
        try {
            // Any failure, such as a missing file, a bad path or an I/O error, gives defaultValue.
            // Invalid UTF-8 bytes are replaced, not rejected.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The canonical path: the one key form of the script cache and the file monitor. */
    public static String getFilePathName(File file) throws IOException {
        return file.getCanonicalPath();
    }

    /**
     * A path whose first segment is root is taken under the folder base, "" being the folder the
     * server runs in; with absolute true its canonical path is given.
     */
    public static String convertFilePathName(String path, String root, String base, boolean absolute) throws IOException {
        // startsWith is a plain text test, so root "app" also matches "apps/x". With base "" the
        // path stays relative to the working folder.
        File file = (path.startsWith(root) && !base.isEmpty()) ? new File(base, path) : new File(path);
        return absolute ? getFilePathName(file) : file.getPath();
    }
}
