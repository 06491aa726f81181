/*
 * Base activity that gives subclasses a shared navigation bar, a toggled "more" popup with upload,
 * chat and share buttons, a blocking loading dialog and a route back to the event news screen. The
 * nav bar and popup views are looked up in the subclass's content view, so setContentView must run
 * before any setup method. A setup method must also run before the click-registration methods that
 * use the fields it fills. The nav bar setup methods differ only in which icon and text views they
 * fill or hide.
 */
package com.garmerel.circus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerel.circus.activity.main.EventNewsActivity;

public class BaseActivity extends AppCompatActivity {
  private TextView titleView;
  private ImageView leftIcon;
  private ImageView rightIcon;
  private TextView rightTextView;

  private View morePopupView;
  private Button uploadButton;
  private Button wechatButton;
  private Button shareButton;

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Only sets the title; icon and right-text visibility stay as the layout defines them.
   */
  public void setupNavBar(String title) {
    initializeNavBar();
    titleView.setText(title);
  }

  public void setupNavBarWithLeftIcon(String title, @DrawableRes int leftIconResId) {
    initializeNavBar();

    titleView.setText(title);
    leftIcon.setImageResource(leftIconResId);
    rightIcon.setVisibility(View.GONE);
    rightTextView.setVisibility(View.GONE);
  }

  public void setupNavBarWithIcons(String title, @DrawableRes int leftIconResId, @DrawableRes int rightIconResId) {
    initializeNavBar();

    titleView.setText(title);
    leftIcon.setImageResource(leftIconResId);
    rightIcon.setImageResource(rightIconResId);
    rightTextView.setVisibility(View.GONE);
  }

  /**
   * Does not make rightTextView visible, so it shows only if the layout or an earlier call left it
   * visible. hideRightTextView removes both the view and its listener.
   */
  public void setupNavBarWithRightTextView(String title, @DrawableRes int leftIconResId, String rightText) {
    initializeNavBar();

    titleView.setText(title);
    leftIcon.setImageResource(leftIconResId);
    rightIcon.setVisibility(View.GONE);
    rightTextView.setText(rightText);
  }

  /**
   * Looked up again on every setup call, so the fields point at the nav bar of the current content
   * view.
   */
  private void initializeNavBar() {
    View navBarView = findViewById(R.id.navbar);

    titleView = (TextView) navBarView.findViewById(R.id.title);
    leftIcon = (ImageView) navBarView.findViewById(R.id.left_icon);
    rightIcon = (ImageView) navBarView.findViewById(R.id.right_icon);
    rightTextView = (TextView) navBarView.findViewById(R.id.right_text);
  }

  public void onLeftIconClick(View.OnClickListener listener) {
    leftIcon.setOnClickListener(listener);
  }

  public void onRightIconClick(View.OnClickListener listener) {
    rightIcon.setOnClickListener(listener);
  }

  public void onRightTextViewClick(View.OnClickListener listener) {
    rightTextView.setOnClickListener(listener);
  }

  public void hideRightTextView() {
    rightTextView.setOnClickListener(null);
    rightTextView.setVisibility(View.GONE);
  }

  /**
   * The popup starts hidden, and after that only morePopupViewClick shows or hides it.
   */
  private void initializeMorePopUp() {
    morePopupView = findViewById(R.id.morePopup);
    uploadButton = (Button) morePopupView.findViewById(R.id.uploadPhotosButton);
    wechatButton = (Button) morePopupView.findViewById(R.id.wechatButton);
    shareButton = (Button) morePopupView.findViewById(R.id.shareButton);

    morePopupView.setVisibility(View.GONE);
  }

  /**
   * Both handlers toggle the popup first, so it closes before the dialog or share chooser appears.
   * The upload button gets its listener separately through onUploadButtonClick.
   */
  public void setupMorePopUp() {
    initializeMorePopUp();

    wechatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        morePopupViewClick();
        goToWeChat(v.getContext());
      }
    });

    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        morePopupViewClick();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.TXT_Share_Text));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.TXT_Share_To)));
      }
    });
  }

  /**
   * The positive button tries to launch the chat app by its package name. If starting it throws,
   * for example when the app isn't installed, the catch opens its store listing through a market
   * URI. The negative button only closes the dialog.
   */
  public void goToWeChat(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("微信搜索关注“ArtHubDemo”公众号，获取更多文创资讯");

    builder.setPositiveButton("马上关注", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        try {
          Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
          startActivity(i);
        } catch (Exception e) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm")));
        }
      }
    });

    builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void onUploadButtonClick(View.OnClickListener listener) {
    uploadButton.setOnClickListener(listener);
  }

  /**
   * Flips between VISIBLE and GONE; a view left INVISIBLE would become VISIBLE.
   */
  public void morePopupViewClick() {
    morePopupView.setVisibility(morePopupView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /**
   * Builds the non-cancelable spinner dialog on the first call and reuses it after that.
   */
  public void showLoading() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("载入中...");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    progressDialog.show();
  }

  /**
   * Dismisses the dialog that showLoading created.
   */
  public void hideLoading() {
    progressDialog.dismiss();
  }

  // Go to homepage
  public void goHome() {
    // With CLEAR_TOP, if an EventNewsActivity is already in the back stack, the activities above
    // it are removed and it comes to the front instead of a second copy. finish also ends this
    // activity.
    Intent goHome = new Intent(BaseActivity.this, EventNewsActivity.class);
    goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(goHome);
    finish();
  }
}
