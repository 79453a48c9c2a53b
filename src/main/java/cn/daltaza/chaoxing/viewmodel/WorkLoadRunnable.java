/*
 * Loads the work screen's courses on a background thread. It shows the cached list first if there
 * is one, then fetches and parses the courses with CourseModel.parseCourses. It saves the result
 * as JSON under "courses" in the "user" preferences and shows it.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.content.Context;

import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.model.CourseModel;
import cn.daltaza.chaoxing.utils.MyHttp;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Shows the cached courses first, then loads the student courses from the server, caches them as
 * JSON under "courses" in "user" and shows them.
 */
public class WorkLoadRunnable implements Runnable {
    private final WorkViewModel viewModel;
    private final List<Course> cached;
    private final String cookie;

    public WorkLoadRunnable(WorkViewModel viewModel, List<Course> cached, String cookie) {
        this.viewModel = viewModel;
        this.cached = cached;
        this.cookie = cookie;
    }

    @Override
    public void run() {
        // A null or empty cache is skipped so the list does not flash empty. If both posts land
        // before the main thread runs, LiveData delivers only the fresh list.
        if (cached != null && !cached.isEmpty()) {
            viewModel.courseData.postValue(cached);
        }
        List<Course> courses = CourseModel.parseCourses(MyHttp.getUrl(CourseModel.COURSE_URL, cookie));
        // On failure, a cached list that was already posted stays on screen beneath the message.
        if (courses == null) {
            viewModel.mes.postValue("加载失败，请尝试重新登录");
            return;
        }
        // The list is written before it is posted, so the stored copy is never older than what is
        // shown.
        viewModel.context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("courses", JSON.toJSONString(courses)).apply();
        viewModel.courseData.postValue(courses);
    }
}
