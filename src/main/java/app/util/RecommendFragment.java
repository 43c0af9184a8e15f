/*
 * Shows a single centred text view, built in code, saying that recommended apps are being
 * prepared; it keeps no state and has no listeners.
 */
package app.util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The last tab, 추천 어플.
 */
public class RecommendFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText("추천 어플이 준비 중입니다.");
        return view;
    }
}
