package pl.melvalix.melvalix;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Page 2 of the coupon details ("Pobierz rabat", "Zrealizuj kupon" or "Reklamacje"): points
 * and the action button. CouponsAllDetailsActivity finds the views of this page by id on the
 * activity and fills them.
 */
public class CouponsDetailsGet extends Fragment {

    public CouponsDetailsGet() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupons_details_get, container, false);
    }

    /**
     * Implemented by the activity holding this page.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
