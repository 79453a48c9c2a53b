/*
 * Exposes two LiveData streams to the UI, a course list and message bundles, and forwards course
 * loading and removal to a CloudModel built from this ViewModel. init must run before loadCourse
 * or removeCourse, because cloudModel stays null until then. Both operations read the stored phone
 * from the "user" SharedPreferences. loadCourse also checks the stored cookie and posts a login
 * prompt instead of calling the model when either value is missing.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.model.CloudModel;

import java.util.List;

public class CloudViewModel extends AndroidViewModel {

    /**
     * Course list handed out by getCourseData for observers to watch.
     */
    private MutableLiveData<List<Course>> courseData;

    public MutableLiveData<Bundle> getMes() {
        return mes;
    }

    /**
     * Bundles carrying a "mes" string. loadCourse sets its prompt here with setValue, so that call
     * must happen on the main thread.
     */
    private MutableLiveData<Bundle> mes;
    private Context context;
    private CloudModel cloudModel;

    public CloudViewModel(@NonNull Application application) {
        super(application);
        context = application;
        mes = new MutableLiveData<>();
        courseData = new MutableLiveData<>();
    }

    public Context getContext() {
        return context;
    }

    public MutableLiveData<List<Course>> getCourseData() {
        return courseData;
    }

    /**
     * Builds the model around the instance passed in. loadCourse and removeCourse dereference
     * cloudModel, so this must come first.
     */
    public void init(CloudViewModel cloudViewModel) {
        cloudModel = new CloudModel(cloudViewModel);
    }

    /*
    无参
    需要先将用户的电话放入到用户的shardperferences
     */
    public void loadCourse() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sharedPreferences.getString("cookie", "");
        String phone = sharedPreferences.getString("phone", "");
        // Absent keys come back as "" from the defaults above, so empty means not logged in. The
        // cookie is only checked here and is never passed to the model.
        if (cookie.isEmpty() || phone.isEmpty()) {
            Bundle msg = new Bundle();
            msg.putString("mes", "请先登录");
            mes.setValue(msg);
            return;
        }
        cloudModel.loadCourse(phone);
    }

    /*
    cid
    phone至shardperferences拿
     */
    public void removeCourse(String cid) {
        // There is no login check here: a missing phone reaches the model as an empty string.
        String phone = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("phone", "");
        cloudModel.removeCourse(cid, phone);
    }
}
