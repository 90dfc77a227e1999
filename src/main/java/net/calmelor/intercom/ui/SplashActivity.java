package net.calmelor.intercom.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.calmelor.intercom.AuthUser;
import net.calmelor.intercom.MainApplication;
import net.calmelor.intercom.R;
import net.calmelor.intercom.login.LoginActivity;
import net.calmelor.intercom.main.MainActivity;

/**
 * Launch screen that places the logo and then sends the user on. Guests go straight to login.
 * Otherwise the stored token is checked asynchronously: a valid token opens the main screen, and
 * an invalid one shows an alert that logs the user out and opens login. Each exit path finishes
 * this activity, so the user cannot navigate back to the splash.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The cast requires the logo's parent layout to supply margin layout params.
        ViewGroup.MarginLayoutParams logoParams =
                ((ViewGroup.MarginLayoutParams) findViewById(R.id.app_logo).getLayoutParams());

        // Resolves the theme's action bar height attribute to a pixel size. The logo is pushed
        // down by that height, and the bar itself is hidden just below.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        logoParams.topMargin += actionBarHeight;

        getSupportActionBar().hide();

        routeToPage();

    }


    private void routeToPage() {
        MainApplication mainApplication = MainApplication.getInstance();

        // A guest has no token to check, so no network round trip is made before login.
        if (mainApplication.getAuthUser().isGuest()) {
            goToLoginScreen();
        } else {
            MainApplication
                    .getInstance()
                    .getAuthUser()
                    .checkToken(new AuthUser.CheckTokenInterface() {
                        @Override
                        public void onCheckToken(boolean isValid) {
                            // This runs when checkToken reports back, after onCreate has returned.
                            if (isValid) {
                                goToMainScreen();
                            } else {
                                showInvalidTokenAlert();
                            }
                        }
                    });
        }
    }

    private void showInvalidTokenAlert() {
        String buttonText = getResources().getString(R.string.invalid_token_accept_button);
        String messageText = getResources().getString(R.string.invalid_token_message);
        String titleText = getResources().getString(R.string.alert);

        // Cancelling with back or an outside touch and pressing the button both go through
        // dismissTokenAlert, so every way of closing the alert ends in logout and the login
        // screen.
        AlertDialog alert = new AlertDialog.Builder(this).create();

        alert.setTitle(titleText);
        alert.setMessage(messageText);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissTokenAlert(dialogInterface);
            }
        });

        alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissTokenAlert(dialogInterface);
            }
        });

        alert.show();
    }

    /**
     * The dialog is dismissed before the activity finishes, and the user is logged out before
     * login opens. The login screen therefore starts with the invalid session already cleared.
     */
    private void dismissTokenAlert(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        MainApplication.getInstance().getAuthUser().logout();

        goToLoginScreen();
    }

    private void goToMainScreen() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        startActivity(mainActivity);
        // Finishing removes the splash from the back stack, so pressing back from the next screen
        // does not return here.
        finish();
    }

    private void goToLoginScreen() {
        Intent loginActivity = new Intent(this, LoginActivity.class);
        startActivity(loginActivity);
        finish();
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Applies custom enter and exit animations to the close transition.
        overridePendingTransition(R.anim.login_back, R.anim.buyer_leave);
        return true;
    }


}
