/*
 * Hosts the settings screen built from R.xml.settings and passes its preference edits to
 * SettingViewModel. Editing the chat number or the cloud address, or tapping either picture entry,
 * calls into the view model. Both picture entries first request storage permissions; cloud_pic
 * passes true and sign_pic passes false. The view model answers through two LiveData streams.
 * Strings are shown as snackbars, except "start", which opens the gallery picker; a Bitmap of the
 * existing picture is shown in a dialog that also offers the picker. The picked image returns in
 * onActivityResult under request code 272 and is handed to upPic as a File.
 */
package cn.daltaza.chaoxing.view;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cn.daltaza.chaoxing.R;
import cn.daltaza.chaoxing.viewmodel.SettingViewModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class SettingFragment extends PreferenceFragmentCompat {

    private SettingViewModel settingViewModel;
    private long firstTime=0;
    /**
     * Both permissions are requested together, whenever the write permission has not been granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static int REQUEST_PERMISSION_CODE = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        settingViewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        // The observers are attached here rather than in onCreate because getViewLifecycleOwner
        // needs the view to exist already.
        mesObserve();
        picObserve();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // The keys must match R.xml.settings. A missing key makes the requireNonNull calls below
        // throw as soon as the screen is built.
        Preference sign_pic=findPreference("sign_pic");
        Preference cloud_address=findPreference("cloud_address");
        Preference cloud_pic=findPreference("cloud_pic");

        Objects.requireNonNull(findPreference("qq")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The reminder dialog appears on every change, whatever the user chooses in it.
                // The boolean from addQQ decides whether the preference keeps the new value.
                ImageView p=new ImageView(getContext());
                p.setImageDrawable(getResources().getDrawable(R.drawable.qq));
                alertDialog=new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                        .setTitle("提醒")
                        .setMessage("使用QQ提醒必须添加机器人为好友！！！ 否者无法收到信息，签到结果，活动通知信息会直接通过机器人发送到你的QQ")
                        .setView(p)
                        .setPositiveButton("现在去加", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // If no installed app handles this URI, startActivity throws,
                                    // and the catch shows an install hint instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
                                }
                                catch (Exception e){
                                    Snackbar.make(Objects.requireNonNull(getView()),"请先安装QQ",Snackbar.LENGTH_SHORT).show();
                                }

                            }
                        }).setCancelable(false).setNegativeButton("已经加了",null).show();
                String qq=newValue.toString();
                return settingViewModel.addQQ(qq);
            }
        });



        Objects.requireNonNull(cloud_address).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Example: a 21-character value posts the failure text through getMes and returns
                // false, so the stored preference keeps its old value. A 20-character value is
                // sent to upAddress and saved.
                if(newValue.toString().length()>20){
                    settingViewModel.getMes().setValue("修改失败，最大长度不能超过20");
                    return false;
                }
                else {
                    settingViewModel.upAddress(String.valueOf(newValue));
                    return true;
                }
            }
        });

        Objects.requireNonNull(cloud_pic).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The permission request is asynchronous. picClick runs immediately and does not
                // wait for the user's answer.
                getPermissions();
                settingViewModel.picClick(true);
                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });

        Objects.requireNonNull(sign_pic).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getPermissions();
                settingViewModel.picClick(false);
                return false;
            }
        });

    }


    private void getPermissions() {
        // The runtime check is skipped on API 21 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), PERMISSIONS_STORAGE,
                        REQUEST_PERMISSION_CODE);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both picker launches in this class use 272. Cancelled picks and results without an
        // intent are ignored.
        if (requestCode == 272 && resultCode == RESULT_OK && null != intent) {
            Uri selectedImage = intent.getData();
            // The DATA column holds a file system path, and upPic receives a File built from that
            // path. Where DATA is null (recent Android versions, other pickers), a copy of the
            // picked content is uploaded instead.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // Only the first row of the query result is read.
            cursor.moveToFirst();
            String picturePath = cursor.getString(cursor
                    .getColumnIndex(filePathColumn[0]));
            cursor.close();
            if(picturePath==null){
                // The fallback copy always uses the same cache file name, pic.png, so each copy
                // replaces the previous one.
                picturePath=new File(getActivity().getCacheDir(),"pic.png").getPath();
                try (InputStream in=getActivity().getContentResolver().openInputStream(selectedImage);
                     OutputStream out=new FileOutputStream(picturePath)){
                    byte[] buffer=new byte[8192];
                    // The loop copies in 8 KB chunks until read returns 0 or less, which ends the
                    // copy when the stream is exhausted.
                    for(int n;(n=in.read(buffer))>0;){
                        out.write(buffer,0,n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the copy fails, a failure message is shown through getMes and no upload
                    // is attempted.
                    settingViewModel.getMes().setValue("上传失败");
                    return;
                }
            }
            File file=new File(picturePath);
            settingViewModel.upPic(file);
        }
    }

    private void picObserve(){
        // A bitmap here means a picture already exists. The dialog lets the user keep it or pick a
        // replacement.
        settingViewModel.getPic().observe(getViewLifecycleOwner(), new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                System.out.println("pic");
                ImageView p=new ImageView(getContext());
                p.setImageBitmap(bitmap);
                TextView title=new TextView(getContext());
                String title_str="当前已有图片，是否修改";
                title.setText(title_str);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);
                title.setTextColor(getResources().getColor(R.color.text_color));

                title.setPadding(0,50,0,50);
                // The dialog is stored in the same field as the chat-number reminder, so
                // onDestroyView can cancel whichever dialog was shown last.
                alertDialog=new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()))
                        .setCustomTitle(title)
                        .setView(p).setNegativeButton("取消",null)
                        .setPositiveButton("更改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result arrives in onActivityResult with the same request
                                // code, 272.
                                startActivityForResult(
                                        new Intent(Intent.ACTION_PICK,
                                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                        272);
                            }
                        }).show();
            }
        });

    }
    /**
     * Holds only the most recently built dialog. Earlier dialogs are no longer referenced here.
     */
    private AlertDialog alertDialog;
    @Override
    public void onDestroyView() {
        if(alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.cancel();
        }

        super.onDestroyView();
    }

    private void mesObserve(){
        settingViewModel.getMes().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // "start" is treated as a signal to open the picker rather than as text to
                // display. Every other string becomes a short snackbar.
                if(s.equals("start")){
                    startActivityForResult(
                            new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            272);
                }
                else {
                    Snackbar.make(Objects.requireNonNull(getView()),s,Snackbar.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void onBack() {
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                long secondTime = System.currentTimeMillis();
                // This is the same double-press rule as the other screens: a second press within
                // 2000 ms finishes the activity, and a later one shows the hint again.
                if (secondTime- firstTime > 2000) {
                    Snackbar.make(Objects.requireNonNull(getView()), "再按一次退出程序", Snackbar.LENGTH_SHORT).show();
                    firstTime = secondTime;
                } else {
                    requireActivity().finish();
                }
            }
        });
    }

}
