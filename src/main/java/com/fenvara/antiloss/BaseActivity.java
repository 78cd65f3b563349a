/*
 * Puts each subclassing activity behind a password screen. On resume it cancels any pending re-arm
 * task. If the app-wide needPasswordCheck flag is set and password mode is 1, it also starts
 * PasswordConfirmActivity, naming the current class. On stop, if the app has left the foreground,
 * it sets that flag again one second later.
 */
package com.fenvara.antiloss;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.ui.PasswordConfirmActivity;
import com.fenvara.antiloss.util.AppState;

public class BaseActivity extends FragmentActivity {

    protected boolean checkPassword = true;
    /**
     * Static, so all subclasses share it; a resume in any activity within that second cancels the
     * task that another activity's stop posted.
     */
    private static Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Base-Resume", "checkPassword=" + checkPassword);
        if (checkPassword) {
            handler.removeCallbacksAndMessages(null);
            if (MyApplication.getInstance().needPasswordCheck && AppSettings.getInstance(this).getPasswordMode() == 1) {
                Intent intent = new Intent(this, PasswordConfirmActivity.class);
                intent.putExtra("activity_from", this.getClass().getName());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("Base-Stop", "checkPassword=" + checkPassword);
        if (checkPassword && !AppState.isAppOnForeground(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getInstance().needPasswordCheck = true;
                }
            }, 1000);
        }
    }

}
