/*
 * Fetches the user's course list with the session cookie, keeps only the courses the user studies,
 * and publishes either them or an error through CourseViewModel. parseCourses is static so that
 * other loaders can reuse the same parsing. addCourse asks the cloud sign server to take on a
 * course and shows its reply. Each network call runs on its own thread and reports only through
 * postValue, so callers get nothing back.
 */
package cn.daltaza.chaoxing.model;

import android.net.Uri;

import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.utils.MyHttp;
import cn.daltaza.chaoxing.viewmodel.CourseViewModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's courses from the course platform and adds a course to cloud sign.
 */
public class CourseModel {
    /**
     * WorkLoadRunnable reuses this address, and the empty mcode parameter is sent as it stands.
     */
    public static final String COURSE_URL = "https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=";

    private final CourseViewModel courseViewModel;

    public CourseModel(CourseViewModel courseViewModel) {
        this.courseViewModel = courseViewModel;
    }

    public void loadCourse(String cookie) {
        new Thread(() -> {
            List<Course> courses = parseCourses(MyHttp.getUrl(COURSE_URL, cookie));
            // Null covers both a failed request and an answer that is not a course list, so one
            // re-login message serves for both.
            if (courses == null) {
                courseViewModel.getMes().postValue("课程加载失败，请尝试重新登录");
            } else {
                courseViewModel.getCourseLivedata().postValue(courses);
            }
        }).start();
    }

    /**
     * The courses in which the user is a student (roletype 3), or null when the answer is not a
     * course list.
     */
    public static List<Course> parseCourses(String body) {
        try {
            JSONObject json = JSON.parseObject(body);
            // An empty body from a failed request, or text that does not parse, throws into the
            // catch, while a result other than 1 returns null without throwing.
            if (json.getIntValue("result") != 1) {
                return null;
            }
            List<Course> courses = new ArrayList<>();
            for (Object channel : json.getJSONArray("channelList")) {
                JSONObject content = ((JSONObject) channel).getJSONObject("content");
                // Only roletype "3" is kept and other roles are skipped, so the list can come back
                // empty but is not null.
                if ("3".equals(content.getString("roletype"))) {
                    // Only the first entry of the course's data array is used, and an empty array
                    // throws, which turns the whole result into null.
                    JSONObject data = content.getJSONObject("course").getJSONArray("data").getJSONObject(0);
                    // The id of the channel content becomes the class id, and the id of the inner
                    // data becomes the course id.
                    Course course = new Course(content.getString("id"), data.getString("id"), data.getString("name"));
                    course.setPic(data.getString("imageurl"));
                    course.setCpi(content.getString("cpi"));
                    courses.add(course);
                }
            }
            return courses;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void addCourse(String phone, String cid, String classid) {
        new Thread(() -> {
            String url = "https://api.cloudsign.example/addCourse?phone=" + Uri.encode(phone) + "&cid=" + cid + "&classid=" + classid;
            try {
                // Any reply, whether success or refusal, is shown through its "mes" text.
                courseViewModel.getMes().postValue(JSON.parseObject(MyHttp.getUrl(url, "")).getString("mes"));
            } catch (RuntimeException e) {
                courseViewModel.getMes().postValue("添加失败，请检查网络");
            }
        }).start();
    }
}
