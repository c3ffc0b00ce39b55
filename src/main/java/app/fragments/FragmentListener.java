/*
 * Callback base: onSelected must be implemented, while the other two hooks default to doing
 * nothing.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

public abstract class FragmentListener {
    public abstract void onSelected();

    public void onPositionChanged(int position) {
    }

    public void onFragmentAttached(Fragment fragment) {
    }

}
