/*
 * Shows the last screen of a photo submission with two buttons: the top one calls goToWeChat and
 * the bottom one calls goHome, both inherited from BaseActivity.
 */
package com.garmerel.circus.activity.photoSubmission;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;

public class PhotoSubmissionFinishActivity extends BaseActivity {
    private Button topButton, bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish);
        setupNavBar("提交完成");

        // activity_finish must contain topButton and bottomButton; their labels are set here, not
        // in the layout.
        topButton = (Button) findViewById(R.id.topButton);
        bottomButton = (Button) findViewById(R.id.bottomButton);
        topButton.setText("微信文創圈");
        bottomButton.setText("返回首页");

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
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back runs goHome, the bottom button's action, instead of the default finish that would
        // return to the previous screen.
        goHome();
    }
}
