/*
 * Shows each message posted for the task screen as a short snackbar on the fragment's view.
 */
package cn.daltaza.chaoxing.view;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows the task screen's messages.
 */
public class TaskMessageObserver implements Observer<String> {
    private final TaskFragment fragment;

    public TaskMessageObserver(TaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String message) {
        // requireView throws if the fragment has no view yet, or no longer has one.
        Snackbar.make(fragment.requireView(), message, Snackbar.LENGTH_SHORT).show();
    }
}
