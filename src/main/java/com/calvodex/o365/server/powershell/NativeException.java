/*
 * Gathers error records from native commands. setErrorList appends one record per error, keeping
 * only its code and message, and getErrorMessage reports the first record. The methods are
 * synchronized so several threads can add errors.
 */
package com.calvodex.o365.server.powershell;

import org.json.JSONArray;
import org.json.JSONObject;

/** Collects the errors of native commands; getErrorMessage describes the first one. */
public class NativeException extends Exception {
    private JSONArray errors;

    public NativeException() {
    }

    public NativeException(String message) {
        super(message);
    }

    public synchronized void setErrorList(String source, String severity, String code, String category, String target, String message) {
        if (errors == null) {
            errors = new JSONArray();
        }
        // The source, severity, category and target arguments are not stored.
        errors.put(new JSONObject().put("ERROR_CODE", code).put("MESSAGE", message));
    }

    public synchronized JSONArray getErrors() {
        return errors;
    }

    public synchronized JSONObject getErrorMessage() {
        // No errors recorded gives null here, and getErrors also returns null.
        if (errors == null) {
            return null;
        }
        JSONObject first = errors.getJSONObject(0);
        // put with a null value removes the key, so a record added with a null code or message
        // makes getString throw here.
        return new JSONObject().put("NATIVE_ERROR_MESSAGE", first.getString("MESSAGE")).put("ERROR_CODE", first.getString("ERROR_CODE"));
    }
}
