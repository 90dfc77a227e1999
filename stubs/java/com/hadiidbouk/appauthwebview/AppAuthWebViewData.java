// Replacement for the AppAuthWebView library's settings (com.hadiidbouk:AppAuthWebView-Android),
// which no registry here serves. Written from this project's callers.
package com.hadiidbouk.appauthwebview;

public class AppAuthWebViewData {
    public String scope;
    public String clientId;
    public String clientSecret;
    public String responseType;
    public String tokenEndpointUri;
    public String redirectLoginUri;
    public String authorizationEndpointUri;
    public String discoveryUri;
    public String redirectLogoutUri;
    public String registrationEndpointUri;
    public String endSessionEndpointUri;
    public boolean generateCodeVerifier;
}
