/*
 * Builds its page in code rather than from a layout: the manual string in a TextView, padded on
 * every side and placed in a ScrollView so text longer than the screen can be scrolled.
 */
package ru.draritix.netmonitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The manual that the Info tab opens through FragmentsActivity: a scrolling text.
 */
public class ManualFragment extends Fragment {

    public static ManualFragment newInstance(int sectionNumber) {
        return new ManualFragment();
    }

    public ManualFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp in pixels, truncated by the cast: at density 1.33 it is 21.28, so 21 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.manual_text);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(textView);
        return scrollView;
    }
}
