// Replacement for the AppAuthWebView library's listener (com.hadiidbouk:AppAuthWebView-Android),
// which no registry here serves. Written from this project's callers.
package com.hadiidbouk.appauthwebview;

import net.openid.appauth.AuthState;

public interface IAppAuthWebViewListener {
    void onUserAuthorize(AuthState authState);

    void showConnectionErrorLayout();

    void hideConnectionErrorLayout();

    void showLoadingLayout();

    void hideLoadingLayout();

    void onLogoutFinish();
}
