/*
 * Robolectric tests that walk the event screens against the local test server started before each
 * test. The picker leads to the intro and the intro to the news list; the news list loads three
 * items from the server and shows the ended deadline; the more popup toggles and offers sharing
 * and a store link; uploading after the deadline opens the details; and the details screen pages
 * through four tabs. Each next screen is built fresh with Robolectric, so the tests check only
 * which class each started intent targets.
 */
package com.garmerel.circus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garmerel.circus.TestSupport.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmerel.circus.R;
import com.garmerel.circus.TestSupport;
import com.garmerel.circus.activity.eventDetails.EventDetailsActivity;
import com.garmerel.circus.activity.main.EventIntroActivity;
import com.garmerel.circus.activity.main.EventNewsActivity;
import com.garmerel.circus.activity.main.EventSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        // The server listens on a fixed port, so it is stopped after each test to free that port
        // for the next one.
        server.stop();
    }

    @Test
    public void pickerOpensIntroAndIntroOpensNews() {
        // setup runs create, start and resume, so the views and click listeners exist before
        // clicking.
        EventSelectActivity select = Robolectric.buildActivity(EventSelectActivity.class).setup().get();
        select.findViewById(R.id.goEventOne).performClick();
        nextStarted(select, EventIntroActivity.class);

        // A new intro is built directly; nextStarted only checked the target class of the picker's
        // intent.
        EventIntroActivity intro = Robolectric.buildActivity(EventIntroActivity.class).setup().get();
        intro.findViewById(R.id.baseLayout).performClick();
        nextStarted(intro, EventNewsActivity.class);
        // The intro finishes itself after opening the news, so going back does not return to it.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void newsListShowsServerNewsAndEndedDeadline() throws Exception {
        EventNewsActivity news = Robolectric.buildActivity(EventNewsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) news.findViewById(R.id.recyclerView);

        // The news arrive from the server asynchronously; waitFor drains the main looper until the
        // adapter holds all three.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Robolectric does no layout by itself, so the list is measured and laid out by hand at
        // 480 by 4000 pixels, tall enough for the rows to get view holders that
        // findViewHolderForAdapterPosition can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Title and description of each item in the order the server lists them, matched row by
        // row below.
        String[][] expected = {{"大赛正式启动", "文创移动艺术创作大赛现已接受报名，用手机拍下你眼中的城市。"},
                {"评审团名单公布", "五位来自摄影及设计界的评审将为参赛作品评分。"},
                {"得奖作品展览", "得奖作品将于比赛结束后在网上及展览馆展出。"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.eventNewTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.eventNewContent)).getText().toString());
        }
        // The button's label depends on the deadline; with the server's data the test expects the
        // ended form.
        assertEquals("比赛已截止", ((TextView) news.findViewById(R.id.deadlineButton)).getText().toString());
    }

    @Test
    public void morePopupTogglesSharesAndOffersWeChat() {
        EventNewsActivity news = Robolectric.buildActivity(EventNewsActivity.class).setup().get();
        View popup = news.findViewById(R.id.morePopup);
        // The popup starts hidden and each tap on right_icon flips its visibility.
        assertEquals(View.GONE, popup.getVisibility());
        news.findViewById(R.id.right_icon).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        news.findViewById(R.id.right_icon).performClick();
        assertEquals(View.GONE, popup.getVisibility());

        news.findViewById(R.id.shareButton).performClick();
        // Sharing wraps a send intent in a chooser, so the text is read from the inner intent
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(news.getString(R.string.TXT_Share_Text), share.getStringExtra(Intent.EXTRA_TEXT));

        news.findViewById(R.id.wechatButton).performClick();
        // The wechatButton asks for confirmation first; pressing the positive button leads to a
        // market URI for the app's store page.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled through the main looper, so it is drained before reading
        // the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.tencent.mm", shadowOf(news).getNextStartedActivity().getDataString());
    }

    @Test
    public void uploadAfterDeadlineGoesToDetailsWhichShowsEnded() {
        EventNewsActivity news = Robolectric.buildActivity(EventNewsActivity.class).setup().get();
        news.findViewById(R.id.uploadPhotosButton).performClick();
        // After the deadline the upload button leads to EventDetailsActivity.
        nextStarted(news, EventDetailsActivity.class);

        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class).setup().get();
        // Once the deadline has passed bottomButton is hidden and the upload button only shows a
        // toast.
        assertEquals(View.GONE, details.findViewById(R.id.bottomButton).getVisibility());
        details.findViewById(R.id.uploadPhotosButton).performClick();
        assertEquals("比赛已截止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowFourTabsEachWithItsOwnPage() {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class).setup().get();
        TabLayout tabs = (TabLayout) details.findViewById(R.id.tab);
        ViewPager pager = (ViewPager) details.findViewById(R.id.view_pager);
        // Expected tab titles and page texts, index for index with the pager's positions.
        int[] titles = {R.string.TXT_Event_Detail_Overview, R.string.TXT_Event_Detail_Work, R.string.TXT_Event_Detail_Award, R.string.TXT_Event_Detail_About};
        int[] texts = {R.string.TXT_Event_Detail_Overview_Text, R.string.TXT_Event_Detail_Work_Text, R.string.TXT_Event_Detail_Award_Text, R.string.TXT_Event_Detail_About_Text};

        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(details.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Selecting a tab moves the pager; draining the looper lets the fragment transaction
            // for that page finish before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and
            // position, which lets the test find the page shown for tab i.
            Fragment page = details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
            assertEquals(details.getString(texts[i]), ((TextView) page.getView().findViewById(R.id.pageText)).getText().toString());
        }
    }
}
