/*
 * Puts a fragment into a container view in one step: whatever is already in frameId is replaced by
 * the given fragment. The commit is synchronous and permitted after state has been saved, so the
 * change may be lost if the activity is later restored.
 */
package net.calmelor.intercom.commoncode;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class ActivityUtils {
    private static final String TAG = "ActivityUtils";

    public static void addFragmentToActivity (FragmentManager fragmentManager,
                                              Fragment fragment, int frameId) {

        // Both arguments must be non-null; null throws NullPointerException before any transaction
        // is started.
        Objects.requireNonNull(fragmentManager);
        Objects.requireNonNull(fragment);


        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameId, fragment);
        // Runs immediately instead of being queued, and does not throw when state has already been
        // saved.
        transaction.commitNowAllowingStateLoss();
    }

}
