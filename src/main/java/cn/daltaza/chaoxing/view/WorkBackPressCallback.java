package cn.daltaza.chaoxing.view;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.snackbar.Snackbar;

/**
 * Back on the work screen: a second press within 2 s finishes the activity, a first one shows the
 * hint.
 */
public class WorkBackPressCallback extends OnBackPressedCallback {
    private final WorkFragment fragment;

    public WorkBackPressCallback(WorkFragment fragment, boolean enabled) {
        super(enabled);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        long now = System.currentTimeMillis();
        // More than 2000 ms since the recorded press counts as a first press; exactly 2000 ms
        // finishes.
        if (now - fragment.lastBackPressTime > 2000) {
            Snackbar.make(fragment.requireView(), "再按一次退出程序", Snackbar.LENGTH_SHORT).show();
            // Only a first press records its time.
            fragment.lastBackPressTime = now;
        } else {
            fragment.requireActivity().finish();
        }
    }
}
