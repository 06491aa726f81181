/*
 * Final screen after a successful registration, offering two ways to go on. The top button calls
 * goToWeChat. The bottom button calls goHome, then opens PhotoSubmissionActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen so it does not stay in the back stack.
 */
package com.garmerel.circus.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionActivity;

public class RegistrationFinishActivity extends BaseActivity {
    private Button topButton, bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish);
        setupNavBar("注册完成");

        topButton = (Button) findViewById(R.id.topButton);
        bottomButton = (Button) findViewById(R.id.bottomButton);
        topButton.setText("微信文創圈");
        bottomButton.setText("上传作品");

        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToWeChat(v.getContext());
            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();

                Intent goPhotoSubmission = new Intent(RegistrationFinishActivity.this, PhotoSubmissionActivity.class);
                goPhotoSubmission.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goPhotoSubmission);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goHome();
    }
}
