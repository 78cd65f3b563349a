package com.fenvara.antiloss.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvara.antiloss.BaseActivity;
import com.fenvara.antiloss.MyApplication;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.util.Md5Util;
import com.fenvara.eTracker.R;

/**
 * The password prompt that BaseActivity opens on resume in password mode 1. Only the right
 * password closes it; the screen it guards lies under it.
 */
public class PasswordConfirmActivity extends BaseActivity {

    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The prompt must not open itself again on its own resume.
        checkPassword = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_confirm);

        passwordEdit = (EditText) findViewById(R.id.password_edit);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * The stored password is an MD5 hash, so the typed text is hashed before it is compared. A
     * wrong or empty password gives a toast and the prompt stays.
     */
    private void confirm() {
        String typed = passwordEdit.getText().toString();
        if (Md5Util.md5(typed).equals(AppSettings.getInstance(this).getPassword())) {
            MyApplication.getInstance().needPasswordCheck = false;
            finish();
        } else {
            Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back would uncover the guarded screen, so it is ignored here.
     */
    @Override
    public void onBackPressed() {
    }
}
