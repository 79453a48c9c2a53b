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

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.utils.MyHttp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnsIntentService extends Service {

    NotificationManager notificationManager;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    Map<String, Boolean> taskOver = new HashMap<>();
    String courseName;


    ScheduledExecutorService ansTaskExe = Executors.newScheduledThreadPool(3);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
        String cookie = user.getString("cookie", "");
        String name = user.getString("name", "");
        String url = Objects.requireNonNull(intent).getStringExtra("url");
        courseName = intent.getStringExtra("course");

        Date date = new Date(System.currentTimeMillis());
        String now = simpleDateFormat.format(date);
        setNotification("2", courseName, "正在后台极速抢答", true);

        write(now + "课程《" + courseName + "》极速抢答已开启\\n");
        ansTaskExe.scheduleAtFixedRate(new AnsTask(url, cookie, name), 0, 1, TimeUnit.SECONDS);
        // A restart after the process is killed gets the same intent again, with its url.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class AnsTask implements Runnable {
        String url;
        String cookie;
        String name;

        AnsTask(String url, String cookie, String name) {
            this.url = url;
            this.cookie = cookie;
            this.name = name;
        }

        @Override
        public void run() {
            String html = MyHttp.getUrl(url, cookie);
            try {
                htmlResponse(cookie, name, html);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对刷新的页面的html处理
     *
     * @param cookie cookie
     * @param name   用户名字
     * @param html   html
     * @throws IOException IOException
     */
    public void htmlResponse(String cookie, String name, String html) throws IOException {
        Document doc = Jsoup.parse(html);
        Elements select = doc.select("#startList .Mct");

        for (Element element : select) {
            if ("抢答".equals(element.select(".green").text())) {
                String attr = element.attr("onclick");
                Pattern pattern = Pattern.compile("\\d{5,11}");
                Matcher matcher = pattern.matcher(attr);
                if (matcher.find()) {
                    String answerId = attr.substring(matcher.start(), matcher.end());
                    if (taskOver.get(answerId) == null) {
                        ans(answerId, cookie, name);
                    }
                }
            }
        }

    }


    /**
     * 完成抢答任务，获取到排名后加入到taskOver。
     *
     * @param answerId 任务的id
     * @param cookie   cookie
     * @param name     用户名字
     * @throws IOException IOException
     */
    public void ans(String answerId, String cookie, String name) throws IOException {
        String url = "https://mobilelearn.chaoxing.com/pptAnswer/stuAnswer?answerId=" + answerId +
                "&stuMiddlePage=1" +
                "&stuName=" + name;
        String html = MyHttp.getUrl(url, cookie);
        Pattern compile = Pattern.compile("我的排名：\\d{1,2}");
        Matcher m = compile.matcher(html);

        if (m.find()) {
            String mPaiming = html.substring(m.start(), m.end());
            Date date = new Date(System.currentTimeMillis());
            String nowTime = simpleDateFormat.format(date);
            String now = format.format(date);
            setNotification("3", courseName + "发现抢答" + now, mPaiming, true);
            write(nowTime + " 课程《" + courseName + "》发现抢答 " + mPaiming + "\\n");
            taskOver.put(answerId, false);
        }

    }

    @Override
    public void onDestroy() {
        notificationManager.cancelAll();
        ansTaskExe.shutdown();
        Date date = new Date(System.currentTimeMillis());
        String now = simpleDateFormat.format(date);
        write(now + "课程《" + courseName + "》极速抢答已关闭\\n");
        super.onDestroy();
    }

    /**
     * 通知栏
     *
     * @param channelId 频道id
     * @param title     标题
     * @param textTitle 通知栏文本
     * @param ongoing   是否只能通过代码取消
     */
    private void setNotification(String channelId, String title, String textTitle, boolean ongoing) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title)
                .setContentText(textTitle)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            builder.setChannelId(channelId);
            notificationManager.createNotificationChannel(channel);
            startForeground(Integer.parseInt(channelId), builder.build());
        } else {
            startForeground(Integer.parseInt(channelId), builder.build());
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
}
