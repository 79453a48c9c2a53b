/*
 * Handles settings actions: showing or uploading an avatar image, changing the sign-in address and
 * adding a QQ number. picClick reads cookie, phone and a cloud flag into fields, and upPic later
 * reuses them, so picClick must run first on the same instance. Network work runs on new threads
 * that report through mes with postValue. Quick validation results use setValue on the caller's
 * thread. Each uploaded image id is saved under one of two preference keys, chosen by the cloud
 * flag.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.utils.MyHttp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SettingViewModel extends AndroidViewModel {

    private Context context;
    private MutableLiveData<String> mes;
    private MutableLiveData<Bitmap> pic;
    /**
     * These three fields are captured by picClick and read by upPic on its worker thread. Before
     * the first picClick they hold false, null and null.
     */
    private boolean cloud;
    private String cookie;
    private String phone;

    public MutableLiveData<String> getMes() {
        return mes;
    }

    public MutableLiveData<Bitmap> getPic() {
        return pic;
    }

    public SettingViewModel(@NonNull Application application) {
        super(application);
        mes = new MutableLiveData<>();
        pic = new MutableLiveData<>();
        context = application;
    }

    /**
     * 点击时触发获取头像的动作
     * 如果id值不为空，显示头像
     * 否则if true：打开选择相册
     * else：提示未登录
     */
    public void picClick(boolean cloud) {

        // requireNonNull fails at once with a NullPointerException if context is null, instead of
        // failing later in the preference reads.
        SharedPreferences user = Objects.requireNonNull(context).getSharedPreferences("user", Context.MODE_PRIVATE);
        cookie = user.getString("cookie", "");
        phone = user.getString("phone", "");
        this.cloud = cloud;
        String objectId;
        // The flag picks the key: "cloud_pic" in cloud mode and "objectId" otherwise. upPic saves
        // a new id with the same split.
        if (cloud) {
            objectId = user.getString("cloud_pic", "");
        } else {
            objectId = user.getString("objectId", "");
        }
        // Order matters. Without a cookie the login prompt wins even if an id is stored. With a
        // cookie but no id, the literal "start" is sent as a command word for the observer rather
        // than a message to show.
        if (cookie.isEmpty()) {
            mes.setValue("请先登录");
        } else if (objectId.isEmpty()) {
            mes.setValue("start");
        } else {
            //由于使用LiveData的复制事件只在主线程有效
            //所以对于图片这种路线较长的东西无效
            //于是直接在这里开一个子线程得了
            System.out.println("不为空");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The image address is built from the stored id plus a .png suffix.
                        String url = "http://p.ananas.chaoxing.com/star3/origin/" + objectId + ".png";
                        // into(800, 800) returns a FutureTarget instead of drawing into a view.
                        // get then blocks this worker thread until Glide finishes, so it cannot
                        // run on the main thread.
                        FutureTarget<Bitmap> target = Glide.with(context)
                                .asBitmap()
                                .load(url)
                                .centerCrop()
                                .into(800, 800);
                        Bitmap bitmap = target.get();
                        // postValue hands the bitmap to the main thread. A failed load only prints
                        // the stack trace, so observers of pic receive nothing.
                        pic.postValue(bitmap);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    }

    /**
     * 上传文件,在复制事件绑定就行了
     */
    public void upPic(File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://pan-yz.chaoxing.com/api/token/uservalid";
                // The saved cookie first fetches a JSON reply whose "_token" value is needed to
                // build the upload link below.
                String body = MyHttp.getUrl(url, cookie);
                try {
                    // The uid is cut from the cookie. The match covers "_uid=" plus 6 to 11
                    // digits, and start + 5 skips those five characters, so "a=1; _uid=1234567;
                    // b=2" yields "1234567". Only the first match is used. Without a match, a
                    // fixed fallback string is sent instead.
                    Pattern pt = Pattern.compile("_uid=\\d{6,11}");     //_uid=\d{6,11}
                    Matcher mc = pt.matcher(cookie);
                    String puid;
                    if (mc.find()) {
                        int start = mc.start();
                        int end = mc.end();
                        puid = cookie.substring(start + 5, end);
                    } else {
                        puid = "123456789";
                    }
                    String token = JSON.parseObject(body).getString("_token");
                    String link = "https://pan-yz.chaoxing.com/upload?_token=" + token;
                    MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                    RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, file);
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("puid", puid)
                            .addFormDataPart("file", file.getName(), fileBody)
                            .build();
                    Request request_file = new Request.Builder()
                            .url(link)
                            .post(requestBody)
                            .addHeader("cookie", cookie)
                            .build();
                    Response response = MyHttp.getClient().newCall(request_file).execute();
                    // A null body, a missing objectId or JSON that cannot be parsed throws into
                    // the catch below. That posts the failure message, and nothing is written to
                    // preferences.
                    String result = Objects.requireNonNull(response.body()).string();
                    String objectId = Objects.requireNonNull(JSON.parseObject(result).getString("objectId"));
                    // Success is announced before the id is stored and before any cloud update
                    // request.
                    mes.postValue("图片上传成功");
                    SharedPreferences.Editor editor = Objects.requireNonNull(context).getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    if (cloud) {
                        editor.putString("cloud_pic", objectId);
                        //云登上传图片
                        String res = MyHttp.getUrl("https://api.cloudsign.example/upInfo?info=pic&phone=" + phone + "&pic=" + objectId, "");
                        if (JSONObject.parseObject(res).getBooleanValue("status")) {
                            mes.postValue(JSONObject.parseObject(res).getString("mes") + "，五分钟内生效");
                        }
                    } else {
                        editor.putString("objectId", objectId);
                    }
                    // apply writes to disk asynchronously. The key written depends on the cloud
                    // flag that picClick captured.
                    editor.apply();

                } catch (Exception e) {
                    e.printStackTrace();
                    mes.postValue("上传失败");
                }

            }
        }).start();
    }


    /**
     * 调整签到地址,如果未登录，或者手机号为空，就使设置无效
     */
    public void upAddress(String address) {
        SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = user.getString("cookie", "");
        // Both checks run on the caller's thread with setValue, and only the request itself moves
        // to a worker thread.
        if (cookie.isEmpty()) {
            mes.setValue("未登录状态设置不生效");
        } else {
            String phone = user.getString("phone", "");
            if (phone.isEmpty()) {
                mes.setValue("修改失败，请尝试重新登录");

            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The address is URI-encoded because it is free user text; the phone is
                        // inserted unchanged.
                        String url = "https://api.cloudsign.example/upInfo?phone=" + phone + "&info=address&address=" + Uri.encode(address);
                        String res = MyHttp.getUrl(url, "");
                        // A null parse result or a false status posts nothing, so the user gets no
                        // feedback in those cases.
                        if (JSONObject.parseObject(res) != null && JSONObject.parseObject(res).getBooleanValue("status")) {
                            mes.postValue(JSONObject.parseObject(res).getString("mes") + "，五分钟内生效");
                        }
                    }
                }).start();
            }
        }

    }


    /**
     * 添加qq，需要发送网络请求
     */
    public boolean addQQ(String newValue) {
        // matches needs the whole string to be 5 to 11 digits: "12345" passes, while "1234" and
        // "12a45" fail.
        if (!newValue.matches("\\d{5,11}")) {
            mes.setValue("请输入正确的QQ号");
            return false;
        } else {
            String phone = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("phone", "");
            if (phone.isEmpty()) {
                mes.setValue("请先登录后再执行此项操作");
                return false;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = "https://api.cloudsign.example/addQQ?phone=" + phone + "&qq=" + newValue;
                        String res = MyHttp.getUrl(url, "");
                        if (JSONObject.parseObject(res) != null && JSONObject.parseObject(res).getBooleanValue("status")) {
                            mes.postValue(JSONObject.parseObject(res).getString("mes") + "，五秒内生效");
                        }
                    }
                }).start();

            }
        }

        // true means only that the input passed the checks and the request was started. The
        // server's answer arrives later through mes.
        return true;
    }
}
