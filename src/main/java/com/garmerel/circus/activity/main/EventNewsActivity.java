/*
 * Lists news items for one event and shows how long remains until its deadline. onCreate wires the
 * views and navigation bar, then requests the news from the server. The response is parsed into
 * EventNew objects, which are appended to eventNewsList and handed to the adapter. onResume
 * recomputes the deadline label from the event field each time the screen comes back to the
 * foreground. The upload action and both detail views lead to other screens; the upload target
 * depends on whether a user is signed in and whether the competition has ended.
 */
package com.garmerel.circus.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.garmerel.circus.Adapter.EventNewsAdapter;
import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.activity.eventDetails.EventDetailsActivity;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionActivity;
import com.garmerel.circus.model.Event;
import com.garmerel.circus.model.EventNew;
import com.garmerel.circus.model.UserAccount;
import com.garmerel.circus.network.RestClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventNewsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Filled by getEventNews; each successful response appends its items here before the whole
     * list is passed to the adapter.
     */
    private List<EventNew> eventNewsList = new ArrayList<>();
    private EventNewsAdapter adapter;
    private Button deadlineButton;

    private RelativeLayout goEventDetailsView;
    /**
     * Supplies the deadline read by updateDeadlineButtonText and the ended state checked by the
     * upload action.
     */
    private Event event = new Event();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_news);

        // Must run before getEventNews, because the response handler calls into the adapter
        // created here.
        initialize();

        setupNavBarWithIcons("文创移动艺术创作大赛", R.drawable.as_btn_circus, R.drawable.as_btn_more);
        setupMorePopUp();

        onLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        onRightIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopupViewClick();
            }
        });

        onUploadButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is offered only to a signed-in user while the competition is open. In
                // every other case, including when no one is signed in, the user goes to the event
                // details instead.
                if (UserAccount.currentUser(EventNewsActivity.this) != null && ! event.competitionIsEnded()) {
                    Intent goPhotoSubmission = new Intent(EventNewsActivity.this, PhotoSubmissionActivity.class);
                    startActivity(goPhotoSubmission);

                } else {
                    Intent goEventDetails = new Intent(EventNewsActivity.this, EventDetailsActivity.class);
                    startActivity(goEventDetails);
                }
            }
        });

        getEventNews();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume rather than once in onCreate, so the countdown is current
        // after returning from another screen.
        updateDeadlineButtonText();
    }

    /**
     * Looks up the views and attaches a new adapter with a vertical linear layout. It also makes
     * both the details banner and the deadline button open the details screen.
     */
    private void initialize() {
        deadlineButton = (Button) findViewById(R.id.deadlineButton);
        goEventDetailsView = (RelativeLayout) findViewById(R.id.goEventDetailsView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new EventNewsAdapter();

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        goEventDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEventDetails();
            }
        });

        deadlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEventDetails();
            }
        });

    }

    private void goEventDetails() {
        Intent goEventDetails = new Intent(this, EventDetailsActivity.class);
        startActivity(goEventDetails);
    }

    private void getEventNews() {

        // Calls the getEventNews endpoint with no parameters. The handler runs when the response
        // arrives, so the list fills after onCreate has returned.
        RestClient.get("getEventNews", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Expects a top-level news array whose elements each carry newsId, title, desc
                    // and imageUrl. A missing or mistyped key throws JSONException, which ends the
                    // loop and skips the adapter update; items parsed before that point stay in
                    // the list.
                    JSONArray eventNews = response.getJSONArray("news");

                    for(int i = 0; i < eventNews.length(); i++) {
                        EventNew eventNew = new EventNew();
                        eventNew.setNewsId(eventNews.getJSONObject(i).getInt("newsId"));
                        eventNew.setTitle(eventNews.getJSONObject(i).getString("title"));
                        eventNew.setDesc(eventNews.getJSONObject(i).getString("desc"));
                        eventNew.setImageUrl(eventNews.getJSONObject(i).getString("imageUrl"));
                        eventNewsList.add(eventNew);
                    }

                    adapter.updateEventNews(eventNewsList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure is only passed on to the base handler, so the list and the adapter
                // stay unchanged.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Shows a closed message once the deadline is reached or passed, and otherwise the time left
     * in a single unit.
     */
    private void updateDeadlineButtonText() {
        Date currentDate = new Date();

        Date deadlineDate = event.getDeadlineDate();

        Log.d("EventNewsActivity","currentDate : " + currentDate);
        Log.d("EventNewsActivity","deadlineDate : " + deadlineDate);

        if (currentDate.after(deadlineDate)) {
            Log.d("EventNewsActivity", "deadline pass");
            deadlineButton.setText("比赛已截止");

        } else if (currentDate.equals(deadlineDate)) {
            Log.d("EventNewsActivity", "deadline ");
            deadlineButton.setText("比赛已截止");
        } else if (currentDate.before(deadlineDate)){
            Log.d("EventNewsActivity", "deadline not pass");

            long dateInterval = deadlineDate.getTime() - currentDate.getTime();

            Log.d("EventNewsActivity", "Date Interval " + dateInterval);

            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;

            // Show the remaining time in the largest unit that is not zero
            long elapsedDays = dateInterval / daysInMilli;
            // Example: 90,061,000 ms left is 1 day of 86,400,000 ms plus 3,661,000 ms. The label
            // shows 1 day and returns before the smaller units are computed.
            dateInterval = dateInterval % daysInMilli;

            if (elapsedDays > 0 ) {
                deadlineButton.setText("距离截止注册，还有 " + elapsedDays + " 天");
                return;
            }

            // Integer division truncates, so 3,661,000 ms (1 h 1 m 1 s) shows as 1 hour, and 23 h
            // 59 m shows as 23 hours.
            long elapsedHours = dateInterval / hoursInMilli;
            dateInterval = dateInterval % hoursInMilli;

            if (elapsedHours > 0) {
                deadlineButton.setText("距离截止注册，还有 " + elapsedHours + " 小时");
                return;
            }

            long elapsedMinutes = dateInterval / minutesInMilli;
            dateInterval = dateInterval % minutesInMilli;

            if (elapsedMinutes > 0) {
                deadlineButton.setText("距离截止注册，还有 " + elapsedMinutes + " 分钟");
                return;
            }

            // Under one second left gives 0 here, and no branch sets the text, so the previous
            // label stays.
            long elapsedSeconds = dateInterval / secondsInMilli;

            if (elapsedSeconds > 0) {
                deadlineButton.setText("距离截止注册，还有 " + elapsedSeconds + " 秒");
            }

        }
    }
}
