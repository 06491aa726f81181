/*
 * Presents an event chooser whose tappable image opens the event intro screen. This activity does
 * not finish itself, so Back from the intro returns here.
 */
package com.garmerel.circus.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;

public class EventSelectActivity extends BaseActivity {

    ImageView goEventOne;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_select);

        goEventOne = (ImageView) findViewById(R.id.goEventOne);

        goEventOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goEvent = new Intent(EventSelectActivity.this, EventIntroActivity.class);
                // The intro screen later finishes itself, so Back from the news screen comes back
                // to this chooser.
                startActivity(goEvent);
            }
        });
    }
}
