package pl.melvalix.melvalix;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Page 0 of the coupon details ("Opis"): description, description files and the text at the
 * bottom. CouponsAllDetailsActivity finds the views of this page by id on the activity and
 * fills them.
 */
public class CouponsDetailsDescriptions extends Fragment {

    public CouponsDetailsDescriptions() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupons_details_descriptions, container, false);
    }

    /**
     * Implemented by the activity holding this page.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
