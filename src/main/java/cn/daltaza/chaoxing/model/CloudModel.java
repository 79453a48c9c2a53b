/*
 * Calls the cloud sign server on a new thread for each request and reports back only through
 * CloudViewModel. Course lists go to its course LiveData, and every message, errors included, goes
 * to its message LiveData as a Bundle under "mes". The public methods return nothing, so callers
 * must observe those LiveData.
 */
package cn.daltaza.chaoxing.model;

import android.net.Uri;
import android.os.Bundle;

import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.utils.MyHttp;
import cn.daltaza.chaoxing.viewmodel.CloudViewModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the cloud sign server: the courses it signs for a phone, and their removal. A phone
 * with no course gets the message "null".
 */
public class CloudModel {
    /**
     * Every request path below is appended directly to this base, so the base must end with a
     * slash.
     */
    private static final String CLOUD = "https://api.cloudsign.example/";

    private final CloudViewModel cloudViewModel;

    public CloudModel(CloudViewModel cloudViewModel) {
        this.cloudViewModel = cloudViewModel;
    }

    public void loadCourse(String phone) {
        new Thread(() -> {
            try {
                // The phone is URL-encoded, and the empty cookie means no session is sent. A
                // failed request gives an empty body, and that body, or any body that is not the
                // expected JSON, ends in a RuntimeException that is caught below.
                JSONObject json = JSON.parseObject(MyHttp.getUrl(CLOUD + "getCourse?phone=" + Uri.encode(phone), ""));
                JSONArray data = json.getJSONArray("data");
                // A false or missing status wins over data, so the server's own message is shown
                // even when data is present.
                if (!json.getBooleanValue("status")) {
                    postMessage(json.getString("mes"));
                } else if (data == null || data.isEmpty()) {
                    // The literal text "null" tells the observer the list is empty, as opposed to
                    // any message from the server.
                    postMessage("null");
                } else {
                    List<Course> courses = new ArrayList<>();
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        // classid becomes the class id, cid the course id and name the name, and
                        // cpi stays null.
                        Course course = new Course(item.getString("classid"), item.getString("cid"), item.getString("name"));
                        course.setPic(item.getString("pic"));
                        courses.add(course);
                    }
                    cloudViewModel.getCourseData().postValue(courses);
                }
            } catch (RuntimeException e) {
                postMessage("加载失败，请检查网络");
            }
        }).start();
    }

    public void removeCourse(String cid, String phone) {
        new Thread(() -> {
            try {
                // The server's "mes" text is shown whether or not the removal worked.
                postMessage(JSON.parseObject(MyHttp.getUrl(CLOUD + "removeCourse?phone=" + Uri.encode(phone) + "&cid=" + cid, "")).getString("mes"));
            } catch (RuntimeException e) {
                postMessage("删除失败，请检查网络");
            }
        }).start();
    }

    /**
     * The message is wrapped in a Bundle under "mes" to match what the observer reads, and
     * postValue allows this to run off the main thread.
     */
    private void postMessage(String mes) {
        Bundle bundle = new Bundle();
        bundle.putString("mes", mes);
        cloudViewModel.getMes().postValue(bundle);
    }
}
