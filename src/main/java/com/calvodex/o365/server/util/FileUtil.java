package com.calvodex.o365.server.util;

import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtil {

    /** Writes text as UTF-8, replacing the file and creating missing parent dirs. */
    public static void writeToFile(String path, String text) throws Exception {
        Path file = Path.of(path).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
