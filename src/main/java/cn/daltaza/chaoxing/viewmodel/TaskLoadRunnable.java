/*
 * Fetches one class's task list with the session cookie, groups the tasks by their "group" field,
 * and posts the map to TaskViewModel.taskData. On failure it posts a message to mes instead. It
 * must run off the main thread, since it blocks on the network and uses only postValue.
 */
package cn.daltaza.chaoxing.viewmodel;

import cn.daltaza.chaoxing.bean.TaskItem;

import cn.daltaza.chaoxing.utils.MyHttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a class's tasks and hands them to the view model grouped, groups in the server's order.
 */
public class TaskLoadRunnable implements Runnable {
    private final TaskViewModel viewModel;
    private final String classId;
    private final String cpi;
    private final String cookie;

    public TaskLoadRunnable(TaskViewModel viewModel, String classId, String cpi, String cookie) {
        this.viewModel = viewModel;
        this.classId = classId;
        this.cpi = cpi;
        this.cookie = cookie;
    }

    @Override
    public void run() {
        // classId and cpi come from the tapped course and go into the query as they are.
        String url = "https://mooc1-api.chaoxing.com/mycourse/tasklist?classId=" + classId + "&cpi=" + cpi;
        try {
            JSONObject json = JSON.parseObject(MyHttp.getUrl(url, cookie));
            // A result other than 1 means the session was rejected or the answer is not a task
            // list, which is why the re-login message is posted.
            if (json.getIntValue("result") != 1) {
                viewModel.mes.postValue("加载失败，请尝试重新登录");
                return;
            }
            // LinkedHashMap keeps groups in order of first appearance: tasks in groups A, B, A
            // give group A with the first and third tasks, then group B with the second.
            Map<String, List<TaskItem>> groups = new LinkedHashMap<>();
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject task = data.getJSONObject(i);
                groups.computeIfAbsent(task.getString("group"), k -> new ArrayList<>())
                        .add(new TaskItem(task.getString("title"), task.getString("status")));
            }
            viewModel.taskData.postValue(groups);
        } catch (RuntimeException e) {
            viewModel.mes.postValue("加载失败，请检查网络");
        }
    }
}
