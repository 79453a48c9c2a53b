/*
 * Shows the courses the user has added to cloud sign-in and lets each one be removed.
 * onActivityCreated gets a fragment-scoped view model, starts the course load, then subscribes to
 * two LiveData streams. The course list stream rebuilds the RecyclerView, and the message Bundle
 * stream drives a dialog, a redirect to login and a snackbar. A back-press callback registered in
 * onCreate closes the activity only on a second press within two seconds.
 */
package cn.daltaza.chaoxing.view;

import android.content.DialogInterface;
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
import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.databinding.CloudFragmentBinding;
import cn.daltaza.chaoxing.viewmodel.CloudViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Objects;

public class CloudFragment extends Fragment {

    private CloudViewModel mViewModel;
    private CloudFragmentBinding cloudFragmentBinding;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show it, since currentTimeMillis is far above 2000.
     */
    private long firstTime=0;
    /**
     * Root of the inflated binding, kept so the message observer can find the NavController from
     * it.
     */
    private View view;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate with the fragment as lifecycle owner, so the dispatcher runs it
        // only while this fragment is started and drops it once the fragment is destroyed.
        onBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        cloudFragmentBinding =
                DataBindingUtil.inflate(inflater, R.layout.cloud_fragment, container, false);
        view=cloudFragmentBinding.getRoot();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes but is not shared with other fragments.
        mViewModel = ViewModelProviders.of(this).get(CloudViewModel.class);


        // getView() is non-null here because onCreateView has already returned the root.
        Snackbar.make(Objects.requireNonNull(getView()),"正在加载中",Snackbar.LENGTH_SHORT).show();


        mViewModel.init(mViewModel);
        // The observers are attached after the load starts; LiveData hands its latest value to an
        // observer when it becomes active, so a result posted before observe is still delivered.
        mViewModel.loadCourse();
        courseObserve();
        mesObserve();
    }


    private void mesObserve(){
        mViewModel.getMes().observe(getViewLifecycleOwner(), new Observer<Bundle>() {
            @Override
            public void onChanged(Bundle bundle) {
                // The empty default means a bundle without "mes" matches neither branch and only
                // shows an empty snackbar.
                String mes = bundle.getString("mes","");
                // The literal text "null" is treated as an empty cloud list and answered with a
                // dialog pointing the user to the course page.
                if(mes.equals("null")){
                    new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                            .setTitle("云签  不错过每一次签到")
                            .setMessage("你还没有添加课程到云签，请先到课程页面添加")
                            .show();
                }else if(mes.equals("请先登录")){
                    // The login message sends the user to the login fragment, using the
                    // NavController found from the stored root view.
                    NavController navController= Navigation.findNavController(view);
                    navController.navigate(R.id.action_nav_cloud_to_loginFragment);
                }
                // This snackbar runs for every message, including the two cases handled above.
                Snackbar snackbar=Snackbar.make(Objects.requireNonNull(getView()),mes,Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        });
    }

    private void courseObserve(){
        mViewModel.getCourseData().observe(getViewLifecycleOwner(), new Observer<List<Course>>() {
            @Override
            public void onChanged(final List<Course> list) {
                // Each emission builds a new layout manager and adapter, so the whole list is
                // redrawn from the emitted list.
                RecyclerView recyclerView=cloudFragmentBinding.recyclerviewCourse;
                LinearLayoutManager linearLayoutManager=new LinearLayoutManager(mViewModel.getContext(),RecyclerView.VERTICAL,false);
                recyclerView.setLayoutManager(linearLayoutManager);
                final CourseAdpter courseAdpter=new CourseAdpter(mViewModel.getContext(),list);
                recyclerView.setAdapter(courseAdpter);
                courseAdpter.setItemClickListener(new CourseAdpter.OnItemClickListenter() {
                    @Override
                    public void onClick(final Course course, int position) {
                        new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                                .setTitle(course.getName())
                                .setItems(new String[]{"从云签中删除"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog has a single item, so which is 0 for delete
                                        // and any other value is ignored.
                                        switch (which){
                                            case 0:
                                                // Removing from the same list instance the adapter
                                                // was built on keeps adapter and data in step;
                                                // notifyItemRemoved animates the row,
                                                // notifyDataSetChanged rebinds the rest, and
                                                // removeCourse then passes the course id to the view
                                                // model.
                                                list.remove(course);
                                                courseAdpter.notifyItemRemoved(position);
                                                courseAdpter.notifyDataSetChanged();
                                                mViewModel.removeCourse(course.getId());
                                                break;
                                            default:break;
                                        }
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }
    private void onBack(){
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit only when back is pressed twice within 2 seconds
                long secondTime=System.currentTimeMillis();
                // Example: a press at 10,000 ms and another at 11,500 ms give 1,500, not over
                // 2,000, so the activity finishes; a second press at 12,500 ms would instead show
                // the hint again and restart the window.
                if(secondTime-firstTime>2000){
                    Snackbar snackbar=Snackbar.make(Objects.requireNonNull(getView()),"再按一次退出程序",Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    firstTime=secondTime;
                }else{
                    // finish() closes the whole host activity, not just this fragment.
                    requireActivity().finish();
                }
            }
        });
    }

}
