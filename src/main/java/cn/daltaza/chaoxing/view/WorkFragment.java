/*
 * Shows the user's courses in a RecyclerView. onCreate registers a back-press callback.
 * onActivityCreated binds a WorkViewModel; if both a cookie and a phone are saved in the "user"
 * preferences, it posts a loading message and starts a WorkLoadRunnable with the cached course
 * list, and otherwise it posts a login prompt. It then attaches a CourseAdpter over the fragment's
 * own courses list and observes the view model's message and course data, passing this fragment to
 * the click listener and to each observer.
 */
package cn.daltaza.chaoxing.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.daltaza.chaoxing.Adapter.CourseAdpter;
import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.viewmodel.WorkLoadRunnable;
import cn.daltaza.chaoxing.viewmodel.WorkViewModel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WorkFragment extends Fragment {
    public WorkViewModel viewModel;
    public CourseAdpter adapter;
    /**
     * The adapter is built over this exact list instance, so it starts empty and shows whatever is
     * later placed in it.
     */
    public List<Course> courses = new ArrayList<>();
    /**
     * Starts at zero and is never written in this class; it is public, so helpers given this
     * fragment can read or set it.
     */
    public long lastBackPressTime = 0;

    public WorkFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 监听返回键
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new WorkBackPressCallback(this, true));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 绑定ViewMode
        viewModel = new ViewModelProvider(this).get(WorkViewModel.class);

        /* 加载课程信息 */
        SharedPreferences user = viewModel.context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = user.getString("cookie", "");
        String phone = user.getString("phone", "");
        // Both values must be non-empty; if either is missing, nothing is loaded and only the
        // login prompt is posted.
        if (!cookie.isEmpty() && !phone.isEmpty()) {

            viewModel.mes.postValue("正在加载中"); // 显示正在加载提示

            // 获取缓存的课程
            String coursesStr = user.getString("courses", "");
            // With no cache the stored string is empty; the parse result, whatever it is, goes to
            // the runnable unchanged.
            List<Course> courseList = JSON.parseArray(coursesStr, Course.class);


            // The parsed list and cookie are handed to the runnable on a new thread, so loading
            // does not block the UI thread.
            new Thread(new WorkLoadRunnable(viewModel, courseList, cookie)).start();
        } else {
            viewModel.mes.postValue("请先登录");
        }

        /* 绑定adapter */
        RecyclerView courseList = Objects.requireNonNull(getView()).findViewById(R.id.rectcle_work);
        // A LinearLayoutManager built with only a context lays items out vertically.
        LinearLayoutManager layoutManager = new LinearLayoutManager(viewModel.context);
        courseList.setLayoutManager(layoutManager);
        adapter = new CourseAdpter(viewModel.context, courses);
        courseList.setAdapter(adapter);
        adapter.setItemClickListener(new WorkItemClickListener(WorkFragment.this));


        /* 监听数据变化 */
        // 监听message
        viewModel.mes.observe(getViewLifecycleOwner(), new WorkMessageObserver(this));
        // 监听courseList
        viewModel.courseData.observe(getViewLifecycleOwner(), new WorkListObserver(this));

    }


}
