package com.ralvaza.kamapp.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The progress dialog belongs to the host activity, so a fragment
 * hosted by anything other than a BaseActivity shows none.
 */
public abstract class BaseFragment extends Fragment {

    public void showProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress();
        }
    }

    public void hideProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }
}
