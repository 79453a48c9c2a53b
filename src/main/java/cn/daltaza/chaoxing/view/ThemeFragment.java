/*
 * Shows the theme layout as a static view, with no view model or listeners. The back button
 * follows the same double-press exit rule used by the other screens: the first press shows a hint,
 * and a second press within 2000 ms finishes the activity.
 */
package cn.daltaza.chaoxing.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.daltaza.chaoxing.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class ThemeFragment extends Fragment {

    /**
     * Starts at zero so that the first back press always shows the hint.
     */
    private long firstTime=0;
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.theme_fragment, container, false);
        return view;
    }


    private void onBack() {
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                long secondTime = System.currentTimeMillis();
                // Example: presses at t=3000 and t=4000 are 1000 ms apart, so the second press
                // finishes the activity.
                if (secondTime- firstTime > 2000) {
                    Snackbar.make(Objects.requireNonNull(getView()), "再按一次退出程序", Snackbar.LENGTH_SHORT).show();
                    firstTime = secondTime;
                } else {
                    requireActivity().finish();
                }
            }
        });
    }

}
