/*
 * Opens the points history from home and checks the list rows against the history the test server
 * holds for the same phone number.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PointsActivityTest extends HostedCase {

    @Test
    public void historyButtonListsTheUsersEntriesNewestFirst() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", api.tokenFor("500100200")));
        click(home, R.id.pointsHistoryHome_button);
        PointsActivity points = follow(PointsActivity.class);
        final ListView list = points.findViewById(R.id.pointsListView);
        // Waits for the adapter and for at least two laid-out rows, since both getChildAt(0) and
        // getChildAt(1) are read below.
        until(() -> list.getAdapter() != null && list.getChildCount() > 1);
        assertEquals(5, list.getAdapter().getCount());

        JSONArray history = api.account("500100200").getJSONArray("history");
        View newest = list.getChildAt(0), spent = list.getChildAt(1);
        // Row 0 shows the last of the five history entries, index 4. A gain is prefixed with "+",
        // shows its validity date and has a green background.
        assertEquals(history.getJSONObject(4).getString("addDate"), text(newest, R.id.points_list_addDate));
        assertEquals("Polecenie znajomego", text(newest, R.id.points_list_description));
        assertEquals("+100.00 pkt", text(newest, R.id.points_list_point));
        assertEquals("Ważne do: " + history.getJSONObject(4).getString("validDate"), text(newest, R.id.points_list_validDate));
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) newest.getBackground()).getColor());

        // A spent entry is prefixed with "-", hides its validity date and has a red background.
        assertEquals("Kupon: Kawa gratis", text(spent, R.id.points_list_description));
        assertEquals("-120.00 pkt", text(spent, R.id.points_list_point));
        assertEquals(View.GONE, spent.findViewById(R.id.points_list_validDate).getVisibility());
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) spent.getBackground()).getColor());
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
