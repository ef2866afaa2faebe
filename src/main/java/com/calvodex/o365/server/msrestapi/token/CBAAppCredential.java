/*
 * Gets app-only access tokens for a resource by signing a client assertion with the configured
 * certificate, and caches them per resource in the inherited token store. The JSON constructor
 * maps configuration keys onto the explicit constructor. getToken first tries the cache, then
 * requests a token from TokenVendor, switching to the authorization-code request when
 * SetAuthorizationCode has set a code on the base class. Tokens from the authorization-code
 * request are returned but never cached.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CBAAppCredential extends TokenCredentials
{
    private String certificate;
    private String securityKey;
    static final Logger LOGGER =  Logger.getLogger("O365Logger");
    
    /**
     * APPLICATION_ID falls back to CLIENT_ID; the certificate and its password default to null, so
     * a missing APPLICATION_CERTIFICATE only surfaces later as CERTIFICATE_IS_MISSING in getToken.
     */
    public CBAAppCredential(JSONObject appDetails)
    {
        this(
                appDetails.optString ("APPLICATION_ID", appDetails.optString("CLIENT_ID")),
                appDetails.optString ("APPLICATION_CERTIFICATE", null),
                appDetails.optString ("APPLICATION_CERTIFICATE_PWD", null),
                appDetails.optString ("O365_ACCOUNT"),
                Environment.getEnvironmentName(appDetails.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT"))
        );
    }
    
    
    public CBAAppCredential(String clientId, String certificate, String securityKey, String tenant, Environment environment)
    {
        super(clientId, tenant, environment);
        this.certificate = certificate;
        this.securityKey = securityKey;
    }

    @Override
    public String getToken(String resource)throws Exception
    {
        Token token = null;

        // An expired cached token is not returned; control falls through and a fresh token is
        // requested.
        if (tokens.containsKey(resource) && code == null)//Cached tokens are only used when no auth code is set
        {
            token = tokens.get(resource);

            if (token.isValid())
            {
                return token.getAccessToken();
            }
        }

        if(this.certificate != null){
            LOGGER.log(Level.FINEST,"Getting APP token using certificate");
            // Token endpoint is loginUrl plus tenant, so tenant "t1" gives loginUrl +
            // "t1/oauth2/v2.0/token"; the assertion is bound to this URL.
            String endPoint = environment.loginUrl();
            String authURL = endPoint + super.getTenant() + "/oauth2/v2.0/token";
            String clientAssertion = CertificateUtil.getClientAssertion(authURL, clientId, securityKey, certificate);
            JSONObject azureADAppToken = null;

            if (code != null)
            {
                azureADAppToken = TokenVendor.getAzureADAppCertTokenByAuthCode(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, code, redirect_uri, grantType);
            }
            else
            {
                // grantType stays null here unless SetAuthorizationCode was called earlier.
                azureADAppToken = TokenVendor.getAzureADAppCertToken(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, grantType);
            }

            if (azureADAppToken.has("access_token"))
            {
                token = new Token(azureADAppToken);
            }
            else if (azureADAppToken.has("error_description"))
            {
                // An error response stops the call with its description, and nothing is cached.
                throw new RestAPIException(-1, azureADAppToken.optString("error_description"), new Exception());
            }
            if (token != null)
            {
                // Only code-less tokens are cached, matching the cache check at the top of the
                // method.
                if (code == null) {
                    tokens.put(resource, token);
                }
                return token.getAccessToken();
            }

            // Reached when the response held neither access_token nor error_description and token
            // is still null.
            throw new Exception("CBA App token could not be acquired");
        }
        else {
            throw new RestAPIException(-1, "CERTIFICATE_IS_MISSING", new Exception());
        }


    }
}
