/*
 * Shared base for credential types that hand out access tokens per resource. It holds the client
 * id, tenant and environment, a Hashtable cache of tokens keyed by resource, and optional
 * authorization-code settings. Until SetAuthorizationCode is called, code and grantType stay null,
 * which subclasses such as CBAAppCredential read as the app-only flow.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.util.Hashtable;

public abstract class TokenCredentials
{
    String tenant = null;
    String clientId = null;
    Environment environment = null;
    
    String grantType = null;
    String code = null;
    String redirect_uri = null;
    String resource = null;
    
    //Token Store
    protected Hashtable<String, Token> tokens = new Hashtable<String, Token>();

    protected TokenCredentials()
    {
    }
    
    public TokenCredentials(String clientId, String tenant, Environment environment)
    {
        this.clientId = clientId;
        this.tenant = tenant;
        this.environment = environment;
    }
    
    public String getTenant() 
    {
        return this.tenant;
    }

    public String getGrantType() 
    {
        return this.grantType;
    }

    public Environment getEnvironment() 
    {
        return this.environment;
    }

    /**
     * Sets grantType to "authorization_code"; from then on getToken in CBAAppCredential skips the
     * cache and sends this code and redirect URI.
     */
    public void SetAuthorizationCode(String code, String redirect_uri, String resource)
    {
        this.code = code;
        this.redirect_uri = redirect_uri;
        this.resource = resource;
        this.grantType = "authorization_code";//NO l18N
    }

    public abstract String getToken(String Resource) throws Exception;
}
