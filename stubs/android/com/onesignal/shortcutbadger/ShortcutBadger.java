/*
 * Stand-in for the launcher badge helper bundled with OneSignal: this host has no launcher that
 * shows badges, so the count is only kept in preferences.
 */
package com.onesignal.shortcutbadger;

import android.content.Context;

public class ShortcutBadger {
    public static boolean applyCount(Context context, int badgeCount) {
        return context.getSharedPreferences("shortcut_badger", Context.MODE_PRIVATE).edit()
                .putInt("count", badgeCount).commit();
    }
}
