/*
 * Feedback screen with one button that opens a chat with a fixed contact through an external app's
 * URI scheme, plus the same two-press exit on back. The root view is inflated in onCreateView and
 * kept in a field, so onActivityCreated can find the button and the click handler can anchor its
 * snackbar to it.
 */
package cn.daltaza.chaoxing.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.daltaza.chaoxing.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class FankuiFragment extends Fragment {
    /**
     * Root view kept for findViewById in onActivityCreated and as the anchor of the failure
     * snackbar.
     */
    private View view;
    /**
     * Time of the last back press that showed the exit hint; 0 makes the first press always show
     * it.
     */
    private long firstTime=0;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fankui_fragment,container,false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up on the stored root, which is set because onCreateView runs before
        // onActivityCreated.
        Button button = view.findViewById(R.id.fankui_qq);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=123456789";
                    // startActivity throws when no installed app handles this URI scheme, and the
                    // catch turns that into a hint to install the app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // FankuiFragment.this.view is needed because the listener's own parameter
                    // named view hides the field.
                    Snackbar.make(FankuiFragment.this.view, "请先安装QQ", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void onBack(){
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit only when back is pressed twice within 2 seconds
                long secondTime=System.currentTimeMillis();
                // Example: presses 1,200 ms apart close the activity, while presses 3,000 ms apart
                // show the hint twice.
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
