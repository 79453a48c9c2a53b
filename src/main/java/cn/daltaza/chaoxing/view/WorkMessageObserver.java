/*
 * Shows each message posted for the work screen as a short snackbar on the fragment's view.
 */
package cn.daltaza.chaoxing.view;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows the work screen's messages.
 */
public class WorkMessageObserver implements Observer<String> {
    private final WorkFragment fragment;

    public WorkMessageObserver(WorkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String message) {
        // requireView throws if the fragment has no view at the time the message arrives.
        Snackbar.make(fragment.requireView(), message, Snackbar.LENGTH_SHORT).show();
    }
}
