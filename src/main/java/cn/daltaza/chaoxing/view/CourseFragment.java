/*
 * Lists the user's courses and offers two actions per course: start a fast-answer watch, or add
 * the course to cloud sign-in. On activity creation it binds a fragment-scoped view model to the
 * layout, resolves login data in init, then observes the course list and a message string. init
 * takes login details from the fragment arguments or, failing that, from the "user" shared
 * preferences. It passes them to the host MainActivity and starts the course load, or redirects to
 * login when no cookie is saved. Back presses use the same two-press exit as the other fragments
 * here.
 */
package cn.daltaza.chaoxing.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.daltaza.chaoxing.Adapter.CourseAdpter;
import cn.daltaza.chaoxing.MainActivity;
import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.databinding.CourseFragmentBinding;
import cn.daltaza.chaoxing.viewmodel.CourseViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Objects;

public class CourseFragment extends Fragment {

    private CourseViewModel courseViewModel;
    private CourseFragmentBinding courseFragmentBinding;
    /**
     * Time of the last back press that showed the exit hint; 0 makes the first press always show
     * it.
     */
    private long firstTime=0;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        courseFragmentBinding=
                DataBindingUtil.inflate(inflater, R.layout.course_fragment, container, false);
        return courseFragmentBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        courseViewModel = ViewModelProviders.of(this).get(CourseViewModel.class);
        // setViewmodel exposes the view model to the layout's binding expressions.
        courseFragmentBinding.setViewmodel(courseViewModel);
        // init may navigate to login and return early, in which case loadCourse is skipped while
        // the observers below are still attached.
        init();
        courseObserve();
        mesObserve();
    }

    private void mesObserve(){
        courseViewModel.getMes().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // Every message string from the view model is shown unchanged as a short snackbar.
                Snackbar.make(Objects.requireNonNull(getView()),s,Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void courseObserve(){
        courseViewModel.getCourseLivedata().observe(getViewLifecycleOwner(), new Observer<List<Course>>() {
            @Override
            public void onChanged(final List<Course> list) {
                // A fresh layout manager and adapter are built on every emission, replacing
                // whatever list was shown before.
                RecyclerView recyclerView=courseFragmentBinding.recyclerviewCourse;
                LinearLayoutManager linearLayoutManager=new LinearLayoutManager(courseViewModel.getContext(),RecyclerView.VERTICAL,false);
                recyclerView.setLayoutManager(linearLayoutManager);
                final CourseAdpter courseAdpter=new CourseAdpter(courseViewModel.getContext(),list);
                recyclerView.setAdapter(courseAdpter);
                courseAdpter.setItemClickListener(new CourseAdpter.OnItemClickListenter() {
                    @Override
                    public void onClick(final Course course, int position) {
                        new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                                .setTitle(course.getName())
                                .setItems(new String[]{"极速抢答", "添加到云签"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case 0:
                                                // fastAns is started before the explanatory dialog
                                                // appears, so the dialog only informs and has no
                                                // cancel path.
                                                courseViewModel.fastAns(course);

                                                new MaterialAlertDialogBuilder(getContext())
                                                        .setTitle(course.getName())
                                                        .setMessage(course.getName()+"已开启极速抢答服务，服务会以1s的频率检测是否有抢答，建议不要长时间开启，抢答成功后会显示通知，可在右上角关闭服务")
                                                        .setPositiveButton("我知道了",null)
                                                        .show();
                                                break;
                                            case 1:
                                                // addCloud runs first; setCancelable(false) on the
                                                // following dialog means only its button dismisses
                                                // it, not back or an outside tap.
                                                courseViewModel.addCloud(course);

                                                new MaterialAlertDialogBuilder(getContext())
                                                        .setTitle(course.getName()+"已添加到云签")
                                                        .setMessage("添加到云签的课程会在服务器每3分钟扫描一次签到任务（晚上12点-早上6点除外），不挂后台也会自动签到，建议添加一个位置签到地址和图片签到的图片")
                                                        .setCancelable(false)
                                                        .setPositiveButton("我知道了",null)
                                                        .show();
                                            default:break;
                                        }
                                    }
                                }).show();
                    }
                });
            }
        });
    }


    private void init(){
        Bundle bundle = new Bundle();
        // Arguments are null when the fragment was reached without a bundle, which is when the
        // saved login is needed.
        if(getArguments()==null){
            // No arguments: fall back to the saved login, or go to the login page
            SharedPreferences sharedPreferences=courseViewModel.getContext().getSharedPreferences("user",Context.MODE_PRIVATE);
            // A missing cookie reads as the text "null" through the default, so it falls into the
            // same not-logged-in case.
            String cookie= sharedPreferences.getString("cookie","null");
            if(cookie.equals("null")){
                // getView() is non-null because init is called from onActivityCreated, after
                // onCreateView.
                NavController navController= Navigation.findNavController(Objects.requireNonNull(getView()));
                navController.navigate(R.id.action_nav_course_to_loginFragment);
                Snackbar.make(getView(),"请先登录",Snackbar.LENGTH_SHORT).show();
                // Returning here skips the host activity call, initModel and loadCourse, so no
                // course load starts without a cookie.
                return;
            }else {
                // Copies the four saved login fields into the bundle so that the rest of init
                // handles saved data and arguments the same way.
                bundle.putString("pic",sharedPreferences.getString("pic",""));
                bundle.putString("name", sharedPreferences.getString("name",""));
                bundle.putString("schoolname",sharedPreferences.getString("schoolname",""));
                bundle.putString("cookie", cookie);
            }
        }else{
            // Arguments are used as they are, so whatever keys they carry reach the host activity
            // and loadCourse unchanged.
            bundle=getArguments();
        }
        ((MainActivity)Objects.requireNonNull(getActivity())).init(bundle);
        courseViewModel.initModel(courseViewModel);
        // loadCourse gets the same bundle that was just passed to the host MainActivity.
        courseViewModel.loadCourse(bundle);
    }
    private void onBack(){
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit only when back is pressed twice within 2 seconds
                long secondTime=System.currentTimeMillis();
                // Example: presses at 5,000 ms and 6,800 ms differ by 1,800, within 2,000, so the
                // app closes; a gap of 2,001 would show the hint again.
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
