/*
 * Stand-in for the launcher badge library, which no registry here serves.
 * Written from the app's calls (PointsActions.setBadges): no launcher here shows badges,
 * so setting one always fails and the app's own fallback (its notification) runs.
 */
package com.github.arturogutierrez;

import android.content.Context;

public final class Badges {

    private Badges() {
    }

    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        throw new BadgesNotSupportedException("No launcher here shows badges (count " + count + ")");
    }
}
