// Working replacement for the AppAuthWebView library (com.hadiidbouk:AppAuthWebView-Android), which
// no registry here serves. Written from this project's callers; the OAuth work is done by
// net.openid:appauth. It loads the authorization request in the given WebView, catches the
// redirect to the redirect URI, exchanges the code at the token endpoint (client secret in the
// form body) and hands the AuthState to onUserAuthorize on the main thread.
package com.hadiidbouk.appauthwebview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AppAuthWebView {
    private final WebView webView;
    private final AppAuthWebViewData data;
    private final IAppAuthWebViewListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthorizationRequest request;

    private AppAuthWebView(Builder builder) {
        webView = builder.webView;
        data = builder.data;
        listener = builder.listener;
    }

    public void performLoginRequest() {
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(data.authorizationEndpointUri), Uri.parse(data.tokenEndpointUri));
        AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(
                config, data.clientId, data.responseType, Uri.parse(data.redirectLoginUri))
                .setScope(data.scope);
        if (!data.generateCodeVerifier) {
            requestBuilder.setCodeVerifier(null);
        }
        request = requestBuilder.build();
        webView.setWebViewClient(new Client());
        listener.showLoadingLayout();
        webView.loadUrl(request.toUri().toString());
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webRequest) {
            return handle(webRequest.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handle(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            listener.hideLoadingLayout();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest webRequest, WebResourceError error) {
            if (webRequest.isForMainFrame()) {
                listener.showConnectionErrorLayout();
            }
        }
    }

    private boolean handle(String url) {
        if (data.redirectLogoutUri != null && url.toLowerCase().startsWith(data.redirectLogoutUri.toLowerCase())) {
            listener.onLogoutFinish();
            return true;
        }
        if (!url.startsWith(data.redirectLoginUri)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (code == null || !request.state.equals(uri.getQueryParameter("state"))) {
            listener.showConnectionErrorLayout();
            return true;
        }
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(uri).build();
        AuthState authState = new AuthState(response, null);
        new Thread(() -> exchangeCode(authState, response.createTokenExchangeRequest())).start();
        return true;
    }

    private void exchangeCode(AuthState authState, TokenRequest tokenRequest) {
        try {
            Map<String, String> form = new HashMap<>(tokenRequest.getRequestParameters());
            form.putAll(new ClientSecretPost(data.clientSecret).getRequestParameters(data.clientId));
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(data.tokenEndpointUri).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IllegalStateException("Token endpoint answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(json);
            }
            TokenResponse tokenResponse = new TokenResponse.Builder(tokenRequest)
                    .fromResponseJson(new JSONObject(json.toString("UTF-8"))).build();
            authState.update(tokenResponse, null);
            mainHandler.post(() -> listener.onUserAuthorize(authState));
        } catch (Exception e) {
            mainHandler.post(listener::showConnectionErrorLayout);
        }
    }

    public static class Builder {
        private WebView webView;
        private AppAuthWebViewData data;
        private IAppAuthWebViewListener listener;

        public Builder webView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Builder authData(AppAuthWebViewData data) {
            this.data = data;
            return this;
        }

        public Builder listener(IAppAuthWebViewListener listener) {
            this.listener = listener;
            return this;
        }

        public AppAuthWebView build() {
            return new AppAuthWebView(this);
        }
    }
}
