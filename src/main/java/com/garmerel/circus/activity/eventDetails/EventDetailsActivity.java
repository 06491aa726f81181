/*
 * Shows an event's details in four swipeable tabs and offers upload or registration depending on
 * whether a user is signed in. onCreate sets the content view before the nav bar and popup are set
 * up, because those helpers read views from the layout. It sets up the popup before registering
 * the upload listener, which uses the popup's button. Both upload paths check the current user
 * when clicked, but the bottom button's label is chosen only once, in onCreate.
 */
package com.garmerel.circus.activity.eventDetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionActivity;
import com.garmerel.circus.activity.registration.RegistrationActivity;
import com.garmerel.circus.model.Event;
import com.garmerel.circus.model.UserAccount;

public class EventDetailsActivity extends BaseActivity {
  /**
   * Starts as a new Event; both the upload check and the bottom button read competitionIsEnded
   * from it.
   */
  private Event event = new Event();

  private Button bottomButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_details);

    setupNavBarWithIcons(getString(R.string.TXT_Event_Detail_Title), R.drawable.as_btn_down, R.drawable.as_btn_more);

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
        // An ended competition is checked before sign-in, so a signed-out user sees the deadline
        // message first.
        if (event.competitionIsEnded()) {
          Toast.makeText(EventDetailsActivity.this, "比赛已截止", Toast.LENGTH_SHORT).show();
        } else if (UserAccount.currentUser(EventDetailsActivity.this) == null) {
          Toast.makeText(EventDetailsActivity.this, "请先注册再上载作品", Toast.LENGTH_SHORT).show();
        } else {
          Intent goPhotoSubmission = new Intent(EventDetailsActivity.this, PhotoSubmissionActivity.class);
          startActivity(goPhotoSubmission);
        }
      }
    });

    initTabs();

    // Setup button
    bottomButton = (Button) findViewById(R.id.bottomButton);
    // When the competition has ended, the button keeps its layout visibility and gets no listener.
    if (!event.competitionIsEnded()) {
      bottomButton.setVisibility(View.VISIBLE);
      bottomButton.setText(UserAccount.currentUser(this) != null ? "上载作品": "马上注册");
      bottomButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Checked again at click time, so a user who signed in after this screen opened goes to
          // submission even though the label may still say register.
          if (UserAccount.currentUser(EventDetailsActivity.this) != null) {
            Intent goPhotoSubmission = new Intent(EventDetailsActivity.this, PhotoSubmissionActivity.class);
            startActivity(goPhotoSubmission);
          } else {
            Intent goRegistration = new Intent(EventDetailsActivity.this, RegistrationActivity.class);
            startActivity(goRegistration);
          }
        }
      });
    }

  }

  private void initTabs() {
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tab);
    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
    viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), this));

    tabLayout.setupWithViewPager(viewPager);
  }

  private static class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the length of TITLES and the cases in getItem, since getPageTitle indexes TITLES
     * by position.
     */
    private final int PAGE_COUNT = 4;
    private int[] TITLES = {R.string.TXT_Event_Detail_Overview, R.string.TXT_Event_Detail_Work, R.string.TXT_Event_Detail_Award, R.string.TXT_Event_Detail_About};
    private Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
      super(fm);
      this.context = context;
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;

      // Positions 0 to 3 each get a new tab fragment; any other position returns null.
      switch (position) {
        case 0:
          fragment = EventDetailsOverviewFragment.newInstance();
          break;
        case 1:
          fragment = EventDetailsWorkFragment.newInstance();
          break;
        case 2:
          fragment = EventDetailsAwardFragment.newInstance();
          break;
        case 3:
          fragment = EventDetailsAboutFragment.newInstance();
          break;
        default:
      }

      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return context.getString(TITLES[position]);
    }
  }
}
