/*
 * Static screen that only inflates juan_fragment and installs the two-press back-to-exit callback;
 * onActivityCreated adds nothing beyond the superclass call.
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

public class JuanFragment extends Fragment {

    private View view;
    /**
     * Time of the last back press that showed the exit hint; 0 makes the first press always show
     * it.
     */
    private long firstTime=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this fragment's lifecycle, so it only handles back while this
        // screen is started.
        onBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.juan_fragment,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    private void onBack(){
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit only when back is pressed twice within 2 seconds
                long secondTime=System.currentTimeMillis();
                // Example: presses 900 ms apart give 900, not over 2,000, so the activity
                // finishes.
                if(secondTime-firstTime>2000){
                    Snackbar snackbar= Snackbar.make(Objects.requireNonNull(getView()),"再按一次退出程序",Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    firstTime=secondTime;
                }else{
                    requireActivity().finish();
                }
            }
        });
    }
}
