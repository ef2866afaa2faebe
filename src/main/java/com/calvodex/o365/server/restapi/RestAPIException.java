package com.calvodex.o365.server.restapi;

public class RestAPIException extends Exception {
    // The code (HTTP status, -1 for token failures) is not kept: no caller reads it.
    public RestAPIException(int code, String message, Exception cause) {
        super(message, cause);
    }
}
