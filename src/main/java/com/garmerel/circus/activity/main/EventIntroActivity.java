/*
 * Shows an intro screen where a tap anywhere on the base layout opens the event news screen.
 */
package com.garmerel.circus.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;

public class EventIntroActivity extends BaseActivity {

    RelativeLayout baseLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_intro);

        baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);

        // The whole root layout is the tap target, so there is no dedicated button to find.
        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goEventNews = new Intent(EventIntroActivity.this, EventNewsActivity.class);
                startActivity(goEventNews);
                // Finishing removes the intro from the back stack, so pressing Back on the news
                // screen skips it.
                finish();
            }
        });


    }
}
