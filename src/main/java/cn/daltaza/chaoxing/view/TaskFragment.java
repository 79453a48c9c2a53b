/*
 * Shows a course's tasks in an expandable list. When the activity is created, it binds a
 * TaskViewModel and reads the course's cpi and classId from the fragment arguments and the saved
 * cookie from the "user" preferences. It then starts a background TaskLoadRunnable with these
 * values. Last, it observes the view model's message and task data, handing this fragment to each
 * observer.
 */
package cn.daltaza.chaoxing.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.TaskItem;
import cn.daltaza.chaoxing.viewmodel.TaskLoadRunnable;
import cn.daltaza.chaoxing.viewmodel.TaskViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TaskFragment extends Fragment {
    public List<String> groupNames = new ArrayList<>();           // 组名称
    public List<List<TaskItem>> childItems = new ArrayList<>();   // 子项列表

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task, container, false);
    }

    public TaskViewModel viewModel;
    public ExpandableListView taskList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /* 绑定viewMode */
        viewModel = new ViewModelProvider(this).get(TaskViewModel.class);
        // Throws at once if the fragment was added without arguments; missing cpi or classId keys
        // fall back to an empty string below.
        Bundle bundle = Objects.requireNonNull(getArguments());

        /* 加载cpi和classId，获取任务列表 */
        SharedPreferences preferences = viewModel.context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // An empty cookie means no saved session, so no load thread is started and only the
        // failure message is posted.
        String cookie = preferences.getString("cookie", "");
        if (!cookie.isEmpty()) {
            try {
                String cpi = bundle.getString("cpi", "");
                String classId = bundle.getString("classId", "");

                // The view model, ids and cookie go to the runnable on a new thread, so the UI
                // thread is not blocked while it runs.
                new Thread(new TaskLoadRunnable(viewModel, classId, cpi, cookie)).start();
            } catch (Exception ignored){
            }
        } else {
            // postValue is called before any observer exists; LiveData keeps the latest value, so
            // the observer registered below still receives it.
            viewModel.mes.postValue("加载失败，请尝试重新登录");
        }

        /* 监听数据变化 */
        // 监听Message
        viewModel.mes.observe(getViewLifecycleOwner(), new TaskMessageObserver(this));
        // 监听任务列表
        viewModel.taskData.observe(getViewLifecycleOwner(), new TaskListObserver(this));

        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        taskList = Objects.requireNonNull(getView()).findViewById(R.id.task_list);
    }

}
