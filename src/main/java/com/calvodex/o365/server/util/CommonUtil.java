package com.calvodex.o365.server.util;

import com.calvodex.o365.server.powershell.NativeException;

import org.json.JSONArray;

public class CommonUtil {
    /** Known Exchange Online session failures: a text found in the error -> its message key. */
    private static final String[][] EXO_ERRORS = {
            {"AADSTS", "o365.exo.error.sign_in_failed"},
            {"Access is denied", "o365.exo.error.access_denied"},
            {"maximum number of", "o365.exo.error.max_connections"},
    };

    /** The message key of the first known Exchange session failure in ne, else null. */
    public static String getEXOErrorMessage(NativeException ne) {
        JSONArray errors = ne.getErrors();
        for (int i = 0; errors != null && i < errors.length(); i++) {
            String text = errors.getJSONObject(i).optString("MESSAGE");
            for (String[] known : EXO_ERRORS) {
                if (text.contains(known[0])) {
                    return known[1];
                }
            }
        }
        return null;
    }
}
