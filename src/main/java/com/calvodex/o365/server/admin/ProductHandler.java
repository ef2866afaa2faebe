/*
 * Resolves settings and reads the execution policy. getSetting checks a System property first,
 * then o365server.properties in the conf dir, then the bundled classpath defaults. The defaults
 * load once, but the conf file is reread on every call, so edits take effect without a restart.
 * readJson backs the execution policy and other JSON files, and returns an empty object when a
 * file is missing.
 */
package com.calvodex.o365.server.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

/** Settings (System property, else o365server.properties of o365.conf.dir, else the defaults) and the execution policy. */
public class ProductHandler {
    /** Set by the start from the execution policy's ES_ENABLED. */
    public static boolean isESEnabled = false;

    private static Properties defaults;

    /**
     * synchronized so the lazy load of defaults runs once even when threads call this together.
     */
    public static synchronized String getSetting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        try {
            // A missing bundled resource makes getResourceAsStream return null, and the
            // InputStreamReader constructor then throws.
            if (defaults == null) {
                defaults = load(new Properties(), new InputStreamReader(ProductHandler.class.getResourceAsStream("/o365server.properties"), StandardCharsets.UTF_8));
            }
            // The conf dir comes only from a System property or the bundled defaults, never from
            // the conf file itself.
            File file = new File(System.getProperty("o365.conf.dir", defaults.getProperty("o365.conf.dir")), "o365server.properties");
            // Properties(defaults) falls back to bundled values for keys the conf file lacks; a
            // key found nowhere gives null.
            return file.isFile() ? load(new Properties(defaults), Files.newBufferedReader(file.toPath())).getProperty(key) : defaults.getProperty(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load(Properties props, Reader reader) throws IOException {
        try (reader) {
            props.load(reader);
        }
        return props;
    }

    public static JSONObject getExecutionPolicy() throws Exception {
        return readJson(new File(getExecutionPolFilePath()));
    }

    public static String getExecutionPolFilePath() {
        return new File(getSetting("o365.conf.dir"), "ExecutionPolicy.json").getPath();
    }

    /** Read fresh on each call; an empty object when the file is missing. */
    static JSONObject readJson(File file) {
        try {
            return file.isFile() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
