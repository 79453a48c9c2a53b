/*
 * Signs the user in on a background thread, either by phone and password or by a QR code that is
 * polled until it is scanned. Results go to the login LiveData of LoginViewModel. Both paths end
 * in saveUser, which takes the session cookie from the successful response, fetches the profile
 * with it, stores the cookie, phone and profile in the "user" preferences, and posts a Bundle with
 * status true. Any failure posts a Bundle holding only a "mes" message. The QR loop runs only
 * while the view model's status flag stays true, so clearing that flag from elsewhere stops the
 * polling.
 */
package cn.daltaza.chaoxing.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import cn.daltaza.chaoxing.utils.MyHttp;
import cn.daltaza.chaoxing.viewmodel.LoginViewModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs the user in, by password or by QR code. On success the session (cookie, phone, name, pic,
 * schoolname) is saved in the "user" preferences and a Bundle with "status" true goes to the view
 * model's login LiveData; otherwise a Bundle with the message alone.
 */
public class LoginModel {
    /**
     * The password login and every QR call append their paths directly to this base.
     */
    private static final String PASSPORT = "https://passport2.chaoxing.com/api/";
    private static final String USER_INFO = "https://sso.chaoxing.com/apis/login/userInfo";

    private final LoginViewModel loginViewModel;
    private final Context context;

    public LoginModel(LoginViewModel loginViewModel, Context context) {
        this.loginViewModel = loginViewModel;
        this.context = context;
    }

    public void userLogin(String phone, String password) {
        new Thread(() -> {
            String url = PASSPORT + "login?name=" + Uri.encode(phone) + "&pwd=" + Uri.encode(password);
            // The client is called directly instead of through getUrl because the Set-Cookie
            // headers are needed, and try-with-resources closes the response.
            try (Response response = call(url)) {
                // A missing body fails here and is reported, like a network error, with the
                // network-failure message.
                JSONObject json = JSON.parseObject(Objects.requireNonNull(response.body()).string());
                if (json.getBooleanValue("result")) {
                    // saveUser runs inside this try, so a failed profile fetch is also reported
                    // with the network-failure message.
                    saveUser(phone, cookie(response));
                } else {
                    postMessage(json.getString("mes"));
                }
            } catch (Exception e) {
                postMessage("登录失败，请检查网络");
            }
        }).start();
    }

    /**
     * Shows the QR code, then asks every second whether it was scanned, while the view model's
     * status stays true.
     */
    public void qrLogin() {
        // The flag is set before the thread starts, so the loop sees true on its first check even
        // if the flag was cleared earlier.
        loginViewModel.status = true;
        new Thread(() -> {
            try {
                String uuid = JSON.parseObject(MyHttp.getUrl(PASSPORT + "qr/create", "")).getString("uuid");
                // The image response is closed after decoding, and a body that is not an image
                // posts a null bitmap.
                try (Response response = call(PASSPORT + "qr/img?uuid=" + uuid)) {
                    loginViewModel.getQrBit().postValue(BitmapFactory.decodeStream(Objects.requireNonNull(response.body()).byteStream()));
                }
                // Each round sleeps one second after its request, so a round takes a little over a
                // second, and the return below ends the thread once the user is saved.
                while (loginViewModel.status) {
                    try (Response response = call(PASSPORT + "qr/status?uuid=" + uuid)) {
                        JSONObject json = JSON.parseObject(Objects.requireNonNull(response.body()).string());
                        if (json.getBooleanValue("status")) {
                            // The phone is read from the status answer, because on this path the
                            // user typed none.
                            saveUser(json.getString("phone"), cookie(response));
                            return;
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // Every failure on this path posts the QR failure message, including an
                // interrupted sleep and a profile fetch that fails after the scan.
                postMessage("二维码加载失败");
            }
        }).start();
    }

    private static Response call(String url) throws IOException {
        return MyHttp.getClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header and joins them for the Cookie
     * header. For example, "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2;", since trim removes
     * only the last space. With no such headers the result is "".
     */
    private static String cookie(Response response) {
        StringBuilder cookie = new StringBuilder();
        for (String header : response.headers("Set-Cookie")) {
            cookie.append(header.split(";", 2)[0]).append("; ");
        }
        return cookie.toString().trim();
    }

    private void saveUser(String phone, String cookie) {
        // A failed request, or an answer without "msg", throws here, and the calling thread
        // catches it.
        JSONObject info = JSON.parseObject(MyHttp.getUrl(USER_INFO, cookie)).getJSONObject("msg");
        Bundle bundle = new Bundle();
        bundle.putString("mes", "登录成功");
        bundle.putBoolean("status", true);
        bundle.putString("pic", info.getString("pic"));
        bundle.putString("name", info.getString("name"));
        bundle.putString("schoolname", info.getString("schoolname"));
        bundle.putString("cookie", cookie);
        // apply writes in the background, but the Bundle below carries the same values, so the
        // observer has no need to read them back.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("cookie", cookie)
                .putString("phone", phone)
                .putString("pic", info.getString("pic"))
                .putString("name", info.getString("name"))
                .putString("schoolname", info.getString("schoolname"))
                .apply();
        loginViewModel.getLoginLiveData().postValue(bundle);
    }

    private void postMessage(String mes) {
        Bundle bundle = new Bundle();
        bundle.putString("mes", mes);
        loginViewModel.getLoginLiveData().postValue(bundle);
    }
}
