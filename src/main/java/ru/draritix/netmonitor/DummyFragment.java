/*
 * Supplies a blank page: both the factory and the no-argument constructor give a fragment whose
 * view is a bare View with no content, created on the host activity's context.
 */
package ru.draritix.netmonitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * FragmentsActivity's default: an empty view.
 */
public class DummyFragment extends Fragment {

    public static DummyFragment newInstance(int sectionNumber) {
        return new DummyFragment();
    }

    public DummyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
