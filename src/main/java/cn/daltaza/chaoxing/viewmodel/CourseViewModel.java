/*
 * Backs the course screen. It holds a course-list LiveData and a string-message LiveData,
 * delegates loading and cloud registration to a CourseModel, and starts AnsIntentService for a
 * chosen course. initModel must be called before loadCourse or addCloud, since both dereference
 * courseModel. It also provides the static data-binding adapter for the "iamgeUrl" attribute,
 * which loads an image with Glide and shows the launcher icon while loading and on error.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.BindingAdapter;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.model.CourseModel;
import cn.daltaza.chaoxing.service.AnsIntentService;

import com.bumptech.glide.Glide;

import java.util.List;

public class CourseViewModel extends AndroidViewModel {
    private Context context;
    private CourseModel courseModel;

    public Context getContext() {
        return context;
    }

    //返回单课程的livedata
    private MutableLiveData<List<Course>> courseLivedata;
    private MutableLiveData<String> mes;

    public MutableLiveData<List<Course>> getCourseLivedata() {
        return courseLivedata;
    }

    public MutableLiveData<String> getMes() {
        return mes;
    }

    public void setCourseLivedata(MutableLiveData<List<Course>> courseLivedata) {
        this.courseLivedata = courseLivedata;
    }

    public CourseViewModel(@NonNull Application application) {
        super(application);
        context = application;
        courseLivedata = new MutableLiveData<>();
        mes = new MutableLiveData<>();
    }


    /**
     * Creates the model bound to the instance passed in. Until this runs, loadCourse and addCloud
     * have no model to call.
     */
    public void initModel(CourseViewModel courseViewModel) {
        this.courseModel = new CourseModel(courseViewModel);
    }


    public void fastAns(Course course) {
        // Builds an explicit service intent carrying the course name and a URL assembled from the
        // course id and class id. The service runs on its own, so nothing here tracks its outcome.
        Intent intent = new Intent(getContext(), AnsIntentService.class);
        String url = "https://mobilelearn.chaoxing.com/widget/pcpick/stu/index?courseId=" + course.getId() + "&jclassId=" + course.getClassId();
        intent.putExtra("url", url);
        intent.putExtra("course",course.getName());
        getContext().startService(intent);
    }

    /*
    传入一个courses对象

     */
    public void addCloud(Course course) {
        // The phone comes from the "user" preferences and is "" when it was never stored. The id
        // and class id go to the model exactly as the Course holds them.
        String phone = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("phone", "");
        String cid = course.getId();
        String classid = course.getClassId();
        courseModel.addCourse(phone, cid, classid);
    }

    /*
     *形参与请求参数尽量一一对应
     * cookie可能是传实参，也可以直接调用shardPerfernce
     */
    public void loadCourse(Bundle bundle) {
        // The literal string "null" is the sentinel. If the bundle lacks "cookie" or holds that
        // text, the value is looked up in a preferences file named "cookie". If that lookup also
        // finds nothing, the string "null" itself is passed to the model.
        String cookie = bundle.getString("cookie", "null");
        if ("null".equals(cookie)) {
            cookie = context.getSharedPreferences("cookie", Context.MODE_PRIVATE).getString("cookie", "null");

        }
        courseModel.loadCourse(cookie);


    }

    //说个笑话，用这种方式要加static才能在一个静态方法中使用
    @BindingAdapter({"iamgeUrl"})
    public static void loadIgage(ImageView imageView,String url) {
        //在需要的时候可以显示一个空白的头像，防止图片没加载出来，app显示一片空白
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(imageView);

    }
}
