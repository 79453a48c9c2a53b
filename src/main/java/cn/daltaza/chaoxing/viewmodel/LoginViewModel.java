/*
 * Validates a phone number and password held in two-way bindable ObservableFields, then hands
 * login to a LoginModel that receives this ViewModel and the application context. Validation
 * failures reach the UI as a Bundle with a "mes" string on loginLiveData. qrBit exposes a bitmap
 * for QR login. initModel must run before login or qrLogin, since both call through loginModel.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.daltaza.chaoxing.model.LoginModel;

import java.io.IOException;

public class LoginViewModel extends AndroidViewModel {
    private static final String TAG = "LoginViewModel";

    private final Context mContext;
    private LoginModel loginModel;
    private MutableLiveData<Bundle> loginLiveData;
    private MutableLiveData<Bitmap> qrBit;

    /**
     * Set to true in the constructor. Nothing shown here reads or changes it.
     */
    public boolean status;

    public Context getmContext() {
        return mContext;
    }

    public ObservableField<String> userName;

    public ObservableField<String> passWord;

    public LoginViewModel(@NonNull Application application) {
        super(application);
        status = true;
        loginLiveData = new MutableLiveData<>();
        qrBit = new MutableLiveData<>();
        userName = new ObservableField<>();
        passWord = new ObservableField<>();
        mContext = application;

    }

    /**
     * Creates the model with this instance and the application context. It must be called once
     * before any login call.
     */
    public void initModel(LoginViewModel loginViewModel) {
        loginModel = new LoginModel(loginViewModel, mContext);
    }

    public MutableLiveData<Bundle> getLoginLiveData() {
        return loginLiveData;
    }

    public MutableLiveData<Bitmap> getQrBit() {
        return qrBit;
    }


    public void login() throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so a field never touched by the user fails
        // this check too. The phone is checked first, so when both fields are empty only the phone
        // message is sent.
        if (TextUtils.isEmpty(userName.get())) {

            Bundle messages = new Bundle();
            messages.putString("mes", "手机号不能为空");
            // setValue must run on the main thread, so login has to be called from there.
            loginLiveData.setValue(messages);
        } else if (TextUtils.isEmpty(passWord.get())) {

            Bundle messages = new Bundle();
            messages.putString("mes", "密码不能为空");
            loginLiveData.setValue(messages);
        } else {
            // Both fields are read again and passed to the model as typed, without trimming.
            loginModel.userLogin(userName.get(), passWord.get());
        }


    }


    public void qrLogin() {

        loginModel.qrLogin();

    }

}
