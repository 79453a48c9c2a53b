/*
 * Shows log text from LogViewModel and lets the user clear it. onActivityCreated binds the
 * fragment-scoped view model, calls load and wires the delete button. onResume subscribes the text
 * view to logData, and onDestroyView calls stop on the view model. IOExceptions from load and
 * delete are only printed, never shown to the user.
 */
package cn.daltaza.chaoxing.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.databinding.FragmentLogBinding;
import cn.daltaza.chaoxing.viewmodel.LogViewModel;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Objects;

public class LogFragment extends Fragment {

    private LogViewModel logViewModel;
    private FragmentLogBinding fragmentLogBinding;
    /**
     * Time of the last back press that showed the exit hint; 0 makes the first press always show
     * it.
     */
    private long firstTime=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentLogBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_log, container, false);
        return fragmentLogBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logViewModel=ViewModelProviders.of(this).get(LogViewModel.class);
        // setViewmodel exposes the view model to the layout's binding expressions.
        fragmentLogBinding.setViewmodel(logViewModel);
        try {
            // A failed load is only printed, so the text view keeps whatever it held.
            logViewModel.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        fragmentLogBinding.logDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    logViewModel.logDelete();
                    // The text view is cleared directly, so the empty state shows without waiting
                    // for logData, but only when logDelete did not throw.
                    fragmentLogBinding.logText.setText("");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tied to the view's lifecycle, so the observer goes when the view is destroyed.
        logViewModel.logData.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // replace turns the two-character sequence backslash-n into a real line break, so
                // escaped newlines in the stored text display as separate lines.
                fragmentLogBinding.logText.setText(s.replace("\\n","\n"));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // stop is called on every view teardown, before the superclass destroys the view.
        logViewModel.stop();
        super.onDestroyView();
    }
    private void onBack(){
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit only when back is pressed twice within 2 seconds
                long secondTime=System.currentTimeMillis();
                // Example: presses at 20,000 ms and 21,000 ms differ by 1,000, so the activity
                // finishes; waiting past 2,000 ms shows the hint again.
                if(secondTime-firstTime>2000){
                    Snackbar snackbar=Snackbar.make(Objects.requireNonNull(getView()),"再按一次退出程序",Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    firstTime=secondTime;
                }else{
                    requireActivity().finish();
                }
            }
        });
    }
}
