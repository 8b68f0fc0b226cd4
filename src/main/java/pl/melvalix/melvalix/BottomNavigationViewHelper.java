/*
 * Forces a BottomNavigationView to label every item and to stop shifting them, by working on the
 * internal menu view that is its first child.
 */
package pl.melvalix.melvalix;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import static com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_LABELED;

public class BottomNavigationViewHelper {

    /* wyłączanie trybu przesuwania w dolnej belce nawigacyjnej */
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView navigationView) {
        // The cast is outside the try, so a first child of another type throws to the caller
        // instead of being logged.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        try {
            menuView.setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
            // Per-item changes are made only when there are fewer than 7 items; with more, only
            // the label mode is set.
            if (menuView.getChildCount() < 7) {
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    item.setShifting(false);
                    // set once again checked value, so view will be updated
                    item.setChecked(item.getItemData().isChecked());
                }
            }
        } catch (Exception e) {
            // A failure while changing the items is logged and ignored, which can leave the bar
            // only partly changed.
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        }
    }
}
