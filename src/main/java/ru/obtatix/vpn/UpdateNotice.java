/*
 * Runs AppUpdates resume, then check with false, then whatsNew for the given activity, in that
 * order.
 */
package ru.obtatix.vpn;

import android.app.Activity;

final class UpdateNotice {
    static void check(Activity activity) {
        AppUpdates.resume(activity);
        AppUpdates.check(activity, false);
        AppUpdates.whatsNew(activity);
    }
}
