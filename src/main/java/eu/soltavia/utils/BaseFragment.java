/*
 * Abstract fragment base that requires each subclass to implement the boolean isDataReady method.
 */
package eu.soltavia.utils;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract boolean isDataReady();
}
