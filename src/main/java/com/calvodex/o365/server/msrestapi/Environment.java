/*
 * Names the Azure clouds and each one's sign-in base address. TokenVendor puts that address in
 * front of the tenant's token path. A non-blank o365.login.url setting overrides the address for
 * every cloud.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.admin.ProductHandler;

import java.util.Arrays;

public enum Environment {
    DEFAULT_AZURE_ENVIRONMENT("https://login.microsoftonline.com/"),
    US_GOVERNMENT_AZURE_ENVIRONMENT("https://login.microsoftonline.us/"),
    CHINA_AZURE_ENVIRONMENT("https://login.chinacloudapi.cn/");

    private final String loginUrl;

    Environment(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    // DEFAULT_AZURE_ENVIRONMENT for an unknown or null name.
    public static Environment getEnvironmentName(String name) {
        // Matches constant names case-insensitively: "china_azure_environment" gives
        // CHINA_AZURE_ENVIRONMENT.
        return Arrays.stream(values()).filter(environment -> environment.name().equalsIgnoreCase(name)).findFirst()
                .orElse(DEFAULT_AZURE_ENVIRONMENT);
    }

    public String getEnvironmentName() {
        return name();
    }

    // The setting o365.login.url when set, else the cloud's sign-in address; ends with '/'.
    public String loginUrl() {
        String url = ProductHandler.getSetting("o365.login.url");
        url = url == null || url.isBlank() ? loginUrl : url.trim();
        return url.endsWith("/") ? url : url + "/";
    }
}
