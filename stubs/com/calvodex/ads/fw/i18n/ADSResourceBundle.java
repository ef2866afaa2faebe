// Stand-in for the maker's resource bundle: the texts of ApplicationResources.properties, a missing key answering itself.
package com.calvodex.ads.fw.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class ADSResourceBundle {
    private static final ADSResourceBundle BUNDLE = new ADSResourceBundle();
    private final Properties texts = new Properties();

    private ADSResourceBundle() {
        try (InputStream in = ADSResourceBundle.class.getResourceAsStream("/ApplicationResources.properties")) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read ApplicationResources.properties", e);
        }
    }

    public static ADSResourceBundle getBundle() {
        return BUNDLE;
    }

    public String getString(String key) {
        return texts.getProperty(key, key);
    }

    public Object handleGetObject(String key) {
        return getString(key);
    }

    public Object handleGetObject(String key, String[] args) {
        return MessageFormat.format(getString(key), (Object[]) args);
    }
}
