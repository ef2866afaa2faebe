package com.calvodex.o365.server.authentication.account;

import com.calvodex.o365.server.admin.ProductHandler;

public class RoleHandler {

    /** The user that jobs are run for when a request names none (setting o365.admin.user.id). */
    public static Long getDefaultAdminUserId() {
        return Long.valueOf(ProductHandler.getSetting("o365.admin.user.id").trim());
    }
}
