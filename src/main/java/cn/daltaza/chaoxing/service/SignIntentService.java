package cn.daltaza.chaoxing.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.bean.Course;
import cn.daltaza.chaoxing.utils.MyHttp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignIntentService extends Service {

    NotificationManager notificationManager;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Map<String, Boolean> taskOver = new HashMap<>();
    static int count = 1;

    ScheduledExecutorService signTask = Executors.newScheduledThreadPool(2);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences Preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String cookie = user.getString("cookie", "");
        String userName = user.getString("name", "   ");
        boolean ans1 = Preferences.getBoolean("ans", false);
        String address = Preferences.getString("address", "");
        String objectId = user.getString("objectId", "");
        String time = Preferences.getString("signtime", "180");

        Date date = new Date(System.currentTimeMillis());
        String now = simpleDateFormat.format(date);

        final StringBuilder log = new StringBuilder();

        write(now + " 服务已启动\\n");
        setNotification("服务已启动", true);
        signTask.schedule(new Runnable() {
            @Override
            public void run() {
                String url = "https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=";
                JSONObject json = JSONObject.parseObject(MyHttp.getUrl(url, cookie));
                getCourse(json, cookie, log, userName, address, objectId, ans1, Integer.parseInt(time));
            }

        }, 0, TimeUnit.SECONDS);
        return super.onStartCommand(intent, flags, startId);
    }

    private void getCourse(JSONObject json, String cookie, StringBuilder log, String userName, String address, String objectId, boolean ans1, int time) {
        if (1 == json.getIntValue("result")) {
            List<Course> courses = new ArrayList<>();
            JSONArray data = json.getJSONArray("channelList");
            for (Object datum : data) {
                JSONObject content = ((JSONObject) datum).getJSONObject("content");
                if ("3".equals(content.getString("roletype"))) {
                    String classId = content.getString("id");
                    JSONObject course = content.getJSONObject("course").getJSONArray("data").getJSONObject(0);
                    String name = course.getString("name");
                    String id = course.getString("id");

                    courses.add(new Course(classId, id, name));
                }
            }

            signTask.scheduleAtFixedRate(new SignTask(courses, cookie, log, userName, address, objectId, ans1), 0, time, TimeUnit.SECONDS);
        }
    }


    class SignTask implements Runnable {
        List<Course> courses;
        String cookie;
        StringBuilder log;
        String userName;
        String address;
        String objectId;
        boolean ans;

        SignTask(List<Course> courses, String cookie, StringBuilder log, String userName, String address, String objectId, boolean ans) {
            this.courses = courses;
            this.cookie = cookie;
            this.log = log;
            this.userName = userName;
            this.address = address;
            this.objectId = objectId;
            this.ans = ans;
        }

        @Override
        public void run() {
            log.delete(0, log.length());
            setNotification("正在扫描第" + count + "次", true);

            for (Course course : courses) {
                try {
                    sign(cookie, userName, ans, log, course, address, objectId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            write(log + "");
            count++;
        }
    }


    private void sign(String cookie, String userName, boolean ans, StringBuilder log, Course course, String address, String objectId) throws IOException {
        String signUrl = "https://mobilelearn.chaoxing.com/ppt/activeAPI/taskactivelist" +
                "?courseId=" + course.getId() +
                "&classId=" + course.getClassId();
        JSONObject object = JSONObject.parseObject(MyHttp.getUrl(signUrl, cookie));
        if (object != null && "1".equals(object.getString("status"))) {
            JSONArray activeList = object.getJSONArray("activeList");
            for (Object act : activeList) {
                JSONObject active = (JSONObject) act;
                if ("1".equals(active.getString("status"))) {
                    String activeName = active.getString("nameOne");
                    String activeId = active.getString("id");
                    if (taskOver.get(activeId) != null) continue;
                    switch (active.getString("activeType")) {
                        //普通签到
                        case "2":
                            //request
                            String url = "https://mobilelearn.chaoxing.com/pptSign/stuSignajax?activeId=" + activeId + "&address=" + address + "&objectId=" + objectId;
                            String html = MyHttp.getUrl(url, cookie);
                            if ("success".equals(html)) {
                                Date date = new Date(System.currentTimeMillis());
                                log.append(simpleDateFormat.format(date));
                                log.append(" 课程《");
                                log.append(course.getName());
                                log.append("》");
                                log.append(activeName);
                                log.append("  签到成功\\n");
                                taskOver.put(activeId, true);
                            }
                            break;
                        //抢答
                        case "4":
                            if (ans) {
                                String stul = "https://mobilelearn.chaoxing.com/pptAnswer/stuAnswer?answerId=" + activeId +
                                        "&stuMiddlePage=1" +
                                        "&stuName=" + userName;
                                String reg = MyHttp.getUrl(stul, cookie);
                                Pattern compile = Pattern.compile("我的排名：\\d{1,2}");
                                Matcher m = compile.matcher(reg);
                                if (m.find()) {
                                    String mPaiming = reg.substring(m.start(), m.end());
                                    Date date = new Date(System.currentTimeMillis());
                                    String nowTime = simpleDateFormat.format(date);
                                    log.append(nowTime);
                                    log.append(" 课程《");
                                    log.append(course.getName());
                                    log.append("》 ");
                                    log.append(activeName);
                                    log.append(" ");
                                    log.append(mPaiming);
                                    log.append("\\n");

                                    taskOver.put(activeId, false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //写日志
    public void write(String content) {
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(openFileOutput("log", MODE_APPEND)))) {
            bufferedWriter.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        notificationManager.cancelAll();
        signTask.shutdown();
        Date date = new Date(System.currentTimeMillis());
        String now = simpleDateFormat.format(date);
        write(now + " 服务已关闭\\n");
        super.onDestroy();
    }

    private void setNotification(String title, boolean ongoing) {
        //通知栏ing...
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("超星助手")
                .setContentText(title)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .build();
        //根据版本创建通知栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            String name = "超星助手";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            builder.setChannelId(id);
            notificationManager.createNotificationChannel(channel);
            startForeground(Integer.parseInt(id), builder.build());


        } else {
            startForeground(1, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
