package com.peltatro.app.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base of every screen shown in MainActivity's fContent. A child screen is opened with
 * replace(R.id.fContent, ...) and addToBackStack(null), so leaving it means popping the back
 * stack; the screen below is then rebuilt and reloads in its onResume.
 */
public class BaseFragment extends Fragment {
    /**
     * Set when finish() came while the activity's state was saved (a reply that arrived in the
     * background); the pop is done on the next onResume instead.
     */
    private boolean finishPending = false;

    /**
     * Goes back one screen. MainActivity calls it on the top fragment while its back stack is not
     * empty, and the back arrows call it. Screens with inner states (a form, a zoomed image)
     * override it and call super when nothing of theirs is left to close.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Closes this fragment, not the activity, by popping the transaction that showed it. It does
     * nothing once the fragment has already left (e.g. the user went elsewhere before a save
     * replied), so it never pops another screen.
     */
    public void finish() {
        FragmentManager fm = getFragmentManager();
        if (fm == null || !isAdded() || isRemoving()) {
            return;
        }

        if (fm.isStateSaved()) {
            finishPending = true;
        }
        else {
            fm.popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (finishPending) {
            finishPending = false;
            finish();
        }
    }
}
