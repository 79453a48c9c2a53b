package c.a.a.i;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.bean.Course;

import java.util.List;

/**
 * The work screen's state: d the application context, e the courses, f the message to show.
 */
public class WorkViewModel extends AndroidViewModel {
    public final Context d;
    public final MutableLiveData<List<Course>> e = new MutableLiveData<>();
    public final MutableLiveData<String> f = new MutableLiveData<>();

    public WorkViewModel(@NonNull Application application) {
        super(application);
        d = application;
    }
}
