package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.bean.TaskItem;

import java.util.List;
import java.util.Map;

/**
 * The task screen's state: the application context, the message to show and the tasks by group,
 * in the server's order.
 */
public class TaskViewModel extends AndroidViewModel {
    /**
     * The application context, not the activity, so it can be used from worker threads and
     * outlives the screen.
     */
    public final Context context;
    /**
     * Both are posted from worker threads through postValue.
     */
    public final MutableLiveData<String> mes = new MutableLiveData<>();
    public final MutableLiveData<Map<String, List<TaskItem>>> taskData = new MutableLiveData<>();

    public TaskViewModel(@NonNull Application application) {
        super(application);
        context = application;
    }
}
