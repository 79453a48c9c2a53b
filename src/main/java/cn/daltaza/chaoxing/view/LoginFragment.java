/*
 * Shows the login screen, connects its two buttons to LoginViewModel, and moves to the course
 * screen once a login succeeds. After the view model is created, init checks stored preferences
 * and navigates straight away if a cookie and a phone are both saved. Otherwise the password
 * button calls login and the QR button calls qrLogin. Results come back through two LiveData
 * streams observed with the view lifecycle: a Bundle carrying a message and a status flag, and a
 * Bitmap shown in a dialog. The view model's status field is set to false when the QR dialog is
 * cancelled and again when the view is torn down.
 */
package cn.daltaza.chaoxing.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.databinding.LoginFragmentBinding;
import cn.daltaza.chaoxing.viewmodel.LoginViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Objects;

public class LoginFragment extends Fragment {

    /**
     * Created in onCreateView. onActivityCreated and init read it, and the framework calls
     * onCreateView before onActivityCreated.
     */
    private LoginFragmentBinding loginFragmentBindinging;
    private LoginViewModel loginViewModel;
    private View view;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at zero
     * means the first press is always outside the 2000 ms window.
     */
    private long firstTime=0;
    /**
     * Holds the most recent QR dialog so that onDestroyView can cancel it if it is still showing.
     */
    private AlertDialog qrLoginPic;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        loginFragmentBindinging = DataBindingUtil.inflate(
                inflater, R.layout.login_fragment, container, false);
        view=loginFragmentBindinging.getRoot();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this fragment's lifecycle, so it is removed when the fragment is
        // destroyed and does not affect other screens.
        onBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginFragmentBindinging.setViewmodel(loginViewModel);
        // The auto-login check runs before any listener or observer is attached, so saved
        // credentials lead straight to navigation.
        init();
        loginViewModel.initModel(loginViewModel);
        loginFragmentBindinging.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An IOException is only printed, so the user sees no message from this path.
                    loginViewModel.login();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        loginFragmentBindinging.btnLoginQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint appears at once because the QR bitmap arrives later, through getQrBit.
                Snackbar.make(view,"正在加载二维码",Snackbar.LENGTH_SHORT).show();
                loginViewModel.qrLogin();
            }
        });

        loginObserve();
        qrObserve();
    }

    private void qrObserve(){
        // Every new bitmap builds and shows a new dialog, and qrLoginPic is overwritten with the
        // latest one.
        loginViewModel.getQrBit().observe(getViewLifecycleOwner(), new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                ImageView p=new ImageView(getContext());
                p.setImageBitmap(bitmap);
                TextView title=new TextView(getContext());
                String title_str=getResources().getString(R.string.qrlog_title);
                title.setText(title_str);
                title.setTextSize(20);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(getResources().getColor(R.color.text_color));

                // The padding is 50 px above and below the title, with none at the sides.
                title.setPadding(0,50,0,50);
                qrLoginPic = new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                        .setCustomTitle(title)
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be dismissed any other way, because it is not
                                // cancelable, so this button is the only way to close it.
                                loginViewModel.status=false;
                            }
                        }).setCancelable(false)
                        .setView(p).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The dialog is cancelled here so that it does not stay on screen after the view it was
        // built for is gone.
        if(qrLoginPic!=null&&qrLoginPic.isShowing()){
            qrLoginPic.cancel();
        }
        loginViewModel.status=false;
        super.onDestroyView();
    }

    private void loginObserve(){
        loginViewModel.getLoginLiveData().observe(getViewLifecycleOwner(), new Observer<Bundle>() {
            @Override
            public void onChanged(Bundle b) {
                // The message is shown for both success and failure. A bundle without "mes" gives
                // an empty snackbar.
                Snackbar.make(Objects.requireNonNull(getView()), b.getString("mes", ""), Snackbar.LENGTH_LONG).show();
                if (b.getBoolean("status", false)) {
                    final NavController navController = Navigation.findNavController(loginFragmentBindinging.getRoot());
                    // The whole result bundle is passed on as the destination's arguments.
                    navController.navigate(R.id.action_loginFragment_to_nav_course, b);
                }

            }
        });
    }

    /*自动登录*/
    private void init() {
        // Auto-login needs both a non-empty cookie and a non-empty phone in the private "user"
        // preferences. For example, a saved cookie with an empty phone leaves the user on this
        // screen.
        final SharedPreferences sharedPreferences = loginViewModel.getmContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sharedPreferences.getString("cookie", "");
        String phone = sharedPreferences.getString("phone", "");
        if (!cookie.isEmpty() && !phone.isEmpty()) {
            Bundle bundle = new Bundle();
            // Missing values become empty strings, so the destination always receives the pic,
            // name, schoolname and cookie keys.
            bundle.putString("pic", sharedPreferences.getString("pic", ""));
            bundle.putString("name", sharedPreferences.getString("name", ""));
            bundle.putString("schoolname", sharedPreferences.getString("schoolname", ""));
            bundle.putString("cookie", cookie);
            final NavController navController = Navigation.findNavController(loginFragmentBindinging.getRoot());
            navController.navigate(R.id.action_loginFragment_to_nav_course, bundle);
        }
    }


    private void onBack() {
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                long secondTime = System.currentTimeMillis();
                // Example: a first press at t=5000 shows the hint and stores 5000. A second press
                // at t=6500 is 1500 ms later, so the activity finishes. A second press at t=7600
                // instead would be 2600 ms later, so the hint shows again.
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
