/*
 * Polls an app-private file named "log" on a background thread and posts its whole content to
 * logData every ten seconds until stop is called. logDelete empties the same file. Each pass
 * rereads the entire file, so observers always see the full current log, not just new lines.
 * status is volatile so that a stop call from the main thread is seen by the polling thread.
 */
package cn.daltaza.chaoxing.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewModel extends AndroidViewModel {
    public MutableLiveData<String> logData = new MutableLiveData<>();
    private volatile boolean status = true;  //表示thread是否继续运行

    public LogViewModel(@NonNull Application application) {
        super(application);
    }

    public void logDelete() throws IOException {
        // Opening with MODE_PRIVATE and no append flag truncates the file, so writing zero bytes
        // leaves it empty.
        try (FileOutputStream outputStream = getApplication().openFileOutput("log", Context.MODE_PRIVATE)) {
            outputStream.write("".getBytes());
        }
    }

    public void load() throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // status is checked only here, so after stop the thread exits once its current
                // ten-second sleep ends.
                while (status) {
                    StringBuilder stringBuilder = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(getApplication().openFileInput("log")));) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line terminators, so lines are joined with no
                            // separator: "a" and "b" on two lines post as "ab".
                            stringBuilder.append(line);
                        }
                        logData.postValue(stringBuilder.toString());
                        // postValue is used because this runs off the main thread.
                        Thread.sleep(10 * 1000);
                    } catch (IOException | InterruptedException e) {

                        // A missing file, which raises FileNotFoundException (an IOException), or
                        // an interruption posts a fixed empty-log message. The thread then waits
                        // the same ten seconds before retrying.
                        logData.postValue("日志为空");
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    public void stop() {
        status = false;
    }
}
