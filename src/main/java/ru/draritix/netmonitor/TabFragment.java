/*
 * Fragment base whose subclasses must implement registering and unregistering a data listener.
 */
package ru.draritix.netmonitor;

import androidx.fragment.app.Fragment;

public abstract class TabFragment extends Fragment  {

    abstract void registerDataListener();
    abstract void unregisterDataListener();
}
