package com.calvodex.o365.server.admin;

import java.io.File;

import org.json.JSONObject;

/** The Office 365 accounts, read from accounts.json in the conf dir: account id -> details. */
public class Office365Handler {

    /** The account's details with O365_ACCOUNT_ID put in; a JSONException when the account is unknown. */
    public static JSONObject getAccountsCache(Long accountId) {
        JSONObject accounts = ProductHandler.readJson(new File(ProductHandler.getSetting("o365.conf.dir"), "accounts.json"));
        return accounts.getJSONObject(String.valueOf(accountId)).put("O365_ACCOUNT_ID", accountId);
    }
}
