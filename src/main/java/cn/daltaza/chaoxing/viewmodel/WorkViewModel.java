package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.bean.Course;

import java.util.List;

/**
 * The work screen's state: the application context, the courses and the message to show.
 */
public class WorkViewModel extends AndroidViewModel {
    /**
     * The application context is used for preferences from WorkLoadRunnable's thread.
     */
    public final Context context;
    /**
     * May receive two values: the cache, then the fresh list.
     */
    public final MutableLiveData<List<Course>> courseData = new MutableLiveData<>();
    public final MutableLiveData<String> mes = new MutableLiveData<>();

    public WorkViewModel(@NonNull Application application) {
        super(application);
        context = application;
    }
}
