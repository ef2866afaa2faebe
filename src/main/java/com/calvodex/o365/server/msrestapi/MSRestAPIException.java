package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.restapi.RestAPIException;

public class MSRestAPIException extends RestAPIException {
    // The service's error code is not kept: no caller reads it.
    public MSRestAPIException(int code, String errorCode, String message, Exception cause) {
        super(code, message, cause);
    }
}
