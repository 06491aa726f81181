/*
 * Lets a signed-in user pick up to ten photos, enter a title and description, and submit them to
 * an event. The activity runs in two modes, chosen by whether the launch intent carries a
 * Submission extra. Without it, the ten image slots act as add, preview and delete buttons, and
 * the next-step action checks the input and relaunches this activity with the filled Submission.
 * With it, the fields are read-only and the submit button uploads each photo and stores each
 * returned URL on its PhotoAsset; only after every upload succeeds does it post the whole
 * submission as JSON. Two counters track outstanding uploads, and isPaused and isSubmit hold back
 * navigation to the finish screen until the activity is in the foreground again.
 */
package com.garmerel.circus.activity.photoSubmission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.model.PhotoAsset;
import com.garmerel.circus.model.Submission;
import com.garmerel.circus.model.UserAccount;
import com.garmerel.circus.network.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSubmissionActivity extends BaseActivity {

    /**
     * Intent extra key under which the Submission is passed to the confirm-mode instance; its
     * presence alone selects the mode in onCreate.
     */
    private final static String SUBMISSION_EXTRA = "submission";

    private EditText nameEditText, descEditText;

    private Button confirmButton, submitButton;

    private ImageView stepImageView;

    /**
     * Ten slot IDs whose array order is the slot index used throughout, so photo i of the
     * submission is always drawn in imageBtns.get(i).
     */
    private final static int[] imageBtnsId = new int[]{R.id.imageButtonOne, R.id.imageButtonTwo, R.id.imageButtonThree, R.id.imageButtonFour, R.id.imageButtonFive,
            R.id.imageButtonSix, R.id.imageButtonSeven, R.id.imageButtonEight, R.id.imageButtonNine, R.id.imageButtonTen};
    /**
     * Filled once by initialize, in the same order as imageBtnsId.
     */
    private List<ImageView> imageBtns = new ArrayList<ImageView>();

    /**
     * Number of upload responses that succeeded in the current submit attempt; reset to zero on
     * each submit tap.
     */
    private int noOfUploadedImages;

    /**
     * Set to the photo count before uploads start and decremented by every success, failure or
     * missing file, so it reaches zero when the last outcome for the attempt arrives.
     */
    private int totalImagesNeedToUpload; //uploads still waiting for a response

    private Submission submission = new Submission();

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * True between onPause and onResume; read by the submit success callback to decide whether it
     * may navigate now.
     */
    private boolean isPaused = false;

    /**
     * Set when the final submit succeeds while paused, so onResume can open the finish screen
     * afterwards.
     */
    private boolean isSubmit = false;

    /**
     * Placeholder that onCreate replaces with the stored current user, whose userId is sent with
     * every upload and with the final submit.
     */
    private UserAccount userAccount = new UserAccount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_submission);

        initialize();

        // Without a current user the activity shows a toast and calls finish.
        if(UserAccount.currentUser(this) != null)
            userAccount = UserAccount.currentUser(this);
        else{
            Toast.makeText(this, "请先注册再上载作品", Toast.LENGTH_SHORT).show();
            finish();
        }

        // A parceled Submission in the intent means the user already passed the next-step checks,
        // so this instance only shows the data and submits it.
        if (getIntent().getParcelableExtra(SUBMISSION_EXTRA) != null) {
            //from confirm part to action submission
            setupNavBarWithRightTextView("提交作品", R.drawable.as_btn_back, "下一步");
            submission = getIntent().getParcelableExtra(SUBMISSION_EXTRA);
            showUserEnteredInformation();
            hideRightTextView();
            stepImageView.setImageResource(R.drawable.as_ic_step4);
            // Slides the confirm button down and the submit button up by the default margin plus
            // the confirm button's height, for example 16 + 48 = 64 px, so submit takes the
            // confirm button's place.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int marginDP = (int) getResources().getDimension(R.dimen.default_margin);
                    int height = confirmButton.getHeight();
                    int move = marginDP + height;
                    confirmButton.animate().translationYBy(move);
                    submitButton.animate().translationYBy(-move);

                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both counters are reset before any request starts. Each photo is uploaded
                    // with its index so that its response writes the URL back to the matching
                    // PhotoAsset.
                    totalImagesNeedToUpload = submission.getSelectedPhotosSize();
                    noOfUploadedImages = 0;
                    showLoading();
                    for (int i = 0; i < submission.getSelectedPhotosSize(); i++)
                        uploadImagesAndSubmit(userAccount.getUserId(), submission.getSelectedPhoto(i).getLocalPath(), i);
                }
            });
        } else {
            //from home page to upload images
            setupNavBarWithRightTextView("提交作品", R.drawable.as_btn_down, "下一步");
            // No photos are selected yet, so slot 0 becomes the add button.
            setupImageButtons(0);
            onRightTextViewClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //proceed to next page - confirm information
                    nextStepButtonClicked();
                }
            });
        }

        // In both modes the left icon simply closes this activity.
        onLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initialize() {
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        descEditText = (EditText) findViewById(R.id.descEditText);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        submitButton = (Button) findViewById(R.id.submitButton);
        stepImageView = (ImageView) findViewById(R.id.stepImageView);
        for (int imageBtnId : imageBtnsId) {
            ImageView imageButton = (ImageView) findViewById(imageBtnId);
            imageBtns.add(imageButton);
        }
    }

    /**
     * Opens the picker for multiple images with videos disabled and at most maxImages picks; the
     * result arrives in MyPickListener.onPickedSuccessfully.
     */
    private void addImages(int maxImages) {
        new Picker.Builder(PhotoSubmissionActivity.this, new MyPickListener(), R.style.Gallery_theme)
                .setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                .setLimit(maxImages)
                .setVideosEnabled(false)
                .setCheckIconTintColor(getResources().getColor(R.color.colorWhite))
                .setAlbumBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .setAlbumImagesCountTextColor(getResources().getColor(R.color.colorWhite))
                .setImageCheckColor(getResources().getColor(R.color.tran))
                .setFabBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .setImageBackgroundColorWhenChecked(getResources().getColor(R.color.colorPrimary))
                .build()
                .startActivity();
    }

    /**
     * index is the current photo count: the slot at index becomes the add button, and every
     * earlier slot gets the preview/delete listener. With 3 photos, slot 3 opens a picker limited
     * to 7 and slots 0 to 2 open the dialog; with 10 photos there is no add slot.
     */
    private void setupImageButtons(int index) {
        //if not 10 images, then treat the last image to be a image button that share with add image func
        if (index != 10) {
            imageBtns.get(index).setImageResource(R.drawable.as_btn_add);
            imageBtns.get(index).setScaleType(ImageView.ScaleType.CENTER);
            imageBtns.get(index).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the storage-write and camera permissions must already be granted. This
                    // handler only checks them and does not request them, and sends the user to
                    // the settings dialog otherwise.
                    if(ContextCompat.checkSelfPermission(PhotoSubmissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(PhotoSubmissionActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        //has permission to access external storage and camera
                        addImages(10 - index);
                    }
                    else {
                        showGoToSettingAlert();
                        Log.d("PhotoSubmissionActivity", "no permission");
                    }
                }
            });
        }

        //already selected image buttons open the preview / delete choice
        if (index > 0) {
            for (int i = 0; i < index; i++) {
                final int selectedImagePos = i;
                imageBtns.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewOrDeleteSelectedImageAlert(selectedImagePos);
                    }
                });
            }
        }
    }

    /**
     * Dialog with a cancel button and a button that opens this app's system details page through a
     * package: URI, where the permissions can be granted.
     */
    private void showGoToSettingAlert(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("請先允許 Circus 在你的裝置上存取相機、相片、媒體和檔案。");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton("设定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent applicationSettingIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                applicationSettingIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(applicationSettingIntent);
            }
        });

        dialog.show();
    }

    /**
     * Single-choice dialog for one selected slot: choice 0 previews all selected photos full
     * screen, and choice 1 deletes the photo at position.
     */
    private void previewOrDeleteSelectedImageAlert(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoSubmissionActivity.this);
        // Back and outside taps do not close it; only a choice or the negative button does.
        builder.setCancelable(false);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(PhotoSubmissionActivity.this, android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add("预览照片");
        arrayAdapter.add("删除此照片");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //first choice previews the photos in full screen
                if (which == 0) {
                    ArrayList<String> images = new ArrayList<String>();
                    for (int i = 0; i < submission.getSelectedPhotosSize(); i++)
                        images.add("file://" + submission.getSelectedPhoto(i).getLocalPath());
                    Intent intent = new Intent(PhotoSubmissionActivity.this, FullScreenImageGalleryActivity.class);
                    intent.putStringArrayListExtra("images", images);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }

                if (which == 1) {
                    //remove the photo, then redraw all image buttons from the remaining photos
                    submission.removePhoto(position);
                    // Deleting shifts every later photo down one slot. All buttons are therefore
                    // cleared and redrawn from the remaining list, and listeners are reattached by
                    // setupImageButtons.
                    for (int i = 0; i < imageBtns.size(); i++) {
                        imageBtns.get(i).setImageDrawable(null);
                        imageBtns.get(i).setOnClickListener(null);
                        if (i < submission.getSelectedPhotosSize()) {
                            String imageUri = "file://" + submission.getSelectedPhoto(i).getLocalPath();
                            imageLoader.displayImage(imageUri, imageBtns.get(i));
                            imageBtns.get(i).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }

                    // Example: deleting slot 1 of 5 photos leaves 4, so slots 0 to 3 are redrawn
                    // and setupImageButtons(4) turns slot 4 into the add button. Deleting from a
                    // full set of 10 leaves 9 and restores the add button at slot 9.
                    if (submission.getSelectedPhotosSize() < 10)
                        setupImageButtons(submission.getSelectedPhotosSize());

                }
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void nextStepButtonClicked() {
        // Checks run in order (photos, name, description), and the first one that fails shows a
        // toast and stops. Text made only of whitespace counts as empty, but the text that is
        // stored is not trimmed.
        if (submission.getSelectedPhotosSize() <= 0)
            Toast.makeText(PhotoSubmissionActivity.this, "请选择照片", Toast.LENGTH_SHORT).show();
        else if (nameEditText.getText().toString().trim().isEmpty())
            Toast.makeText(PhotoSubmissionActivity.this, "请输入作品名称", Toast.LENGTH_SHORT).show();
        else if (descEditText.getText().toString().trim().isEmpty())
            Toast.makeText(PhotoSubmissionActivity.this, "请输入内容简述", Toast.LENGTH_SHORT).show();
        else {

            //close the keyboard before moving on
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(descEditText.getWindowToken(), 0);

            submission.setNameText(nameEditText.getText().toString());
            submission.setDescText(descEditText.getText().toString());
            // Relaunches this same activity with the Submission extra, which puts the new instance
            // in confirm mode.
            startActivity(goConfirmPhotoSubmission());
        }
    }

    private Intent goConfirmPhotoSubmission() {
        Intent goConfirm = new Intent(this, PhotoSubmissionActivity.class);
        goConfirm.putExtra(SUBMISSION_EXTRA, submission);
        return goConfirm;
    }

    /**
     * Confirm mode: fills the fields and slots from the parceled Submission, shows the confirm
     * button, makes both texts non-focusable and removes every slot listener so nothing can be
     * edited.
     */
    private void showUserEnteredInformation() {
        nameEditText.setText(submission.getNameText());
        descEditText.setText(submission.getDescText());

        //display images
        for (int i = 0; i < submission.getSelectedPhotosSize(); i++) {
            String imageUri = "file://" + submission.getSelectedPhoto(i).getLocalPath();
            imageLoader.displayImage(imageUri, imageBtns.get(i));
        }

        confirmButton.setVisibility(View.VISIBLE);

        nameEditText.setFocusable(false);
        descEditText.setFocusable(false);

        for (ImageView imageView : imageBtns) imageView.setOnClickListener(null);

        // With fewer than ten photos, the slot right after the last photo is blanked. With ten
        // there is no such slot, and the get would be out of range.
        if(submission.getSelectedPhotosSize() != 10) imageBtns.get(submission.getSelectedPhotosSize()).setImageDrawable(null);
    }

    /**
     * Uploads one photo with userId and imageData. A success, a failure or a missing file each
     * decrement the pending count. Trace: with 3 photos where 2 succeed and 1 fails, pending ends
     * at 0 with 2 successes, not 3, so loading is hidden and the failure toast shown. If all 3
     * succeed, the third success brings the count to 3 and calls submitEvent.
     */
    private void uploadImagesAndSubmit(final String userId, String imageLocalPath, final int imagePos) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        File imageFile = new File(imageLocalPath);
        try {
            params.put("imageData", imageFile);
            RestClient.post("uploadImage", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    noOfUploadedImages++;
                    totalImagesNeedToUpload--;
                    try {
                        // The URL is stored at the photo's own index, so image_urls later follows
                        // selection order whatever order the responses arrive in.
                        submission.getSelectedPhoto(imagePos).setUploadedPath(response.getString("imageUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Compared with the photo count rather than the pending count, because the
                    // submit may only go ahead when every upload succeeded.
                    if (noOfUploadedImages == submission.getSelectedPhotosSize())
                        submitEvent(userId);
                    else if (totalImagesNeedToUpload == 0) {
                        //uploaded some images and failed some images
                        hideLoading();
                        showPhotoSubmissionFailureMsg();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    totalImagesNeedToUpload--;
                    Log.e("PhotoSubmissionActivity", "uploadImage failure: " + errorResponse);
                    if (totalImagesNeedToUpload == 0) {
                        //uploaded some images and failed some images
                        hideLoading();
                        showPhotoSubmissionFailureMsg();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failure bodies are routed to the JSON overload with a null body, so
                    // both failure kinds share the pending-count logic.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (FileNotFoundException e) {
            Log.e("PhotoSubmissionActivity", "file not found", e);
            // A missing file counts as a failed upload, so the outcome is still shown.
            totalImagesNeedToUpload--;
            if (totalImagesNeedToUpload == 0) {
                hideLoading();
                showPhotoSubmissionFailureMsg();
            }
        }
    }

    /**
     * Builds the body {"content":{"desc","image_urls","title"},"userId"} and posts it; image_urls
     * lists the uploaded URLs in slot order.
     */
    private void submitEvent(final String userId) {
        JSONObject submitEventObject = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put("desc", submission.getDescText());
            ArrayList<String> images = new ArrayList<>();
            for (int i = 0; i < submission.getSelectedPhotosSize(); i++)
                images.add(submission.getSelectedPhoto(i).getUploadedPath());
            content.put("image_urls", new JSONArray(images));
            content.put("title", submission.getNameText());
            submitEventObject.put("content", content);
            submitEventObject.put("userId", userId);

            // The body is sent with content type application/json, encoded as UTF-8.
            StringEntity entity = new StringEntity(submitEventObject.toString(), "application/json", "UTF-8");
            RestClient.postJSON(this, "submitForEvent", entity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    hideLoading();
                    Log.d("PhotoSubmissionActivity", "submitEvent success: " + response.toString());
                    // While paused, navigation waits: isSubmit is set and onResume opens the
                    // finish screen when the user returns.
                    if (!isPaused)
                        goPhotoSubmissionFinish();
                    else
                        isSubmit = true;

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    hideLoading();
                    Log.e("PhotoSubmissionActivity", "submitEvent failure: " + errorResponse);
                    // Loading is hidden and a toast shown. A later submit tap uploads every photo
                    // again, because the submit handler loops over all of them.
                    showPhotoSubmissionFailureMsg();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            showPhotoSubmissionFailureMsg();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showPhotoSubmissionFailureMsg();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as backgrounded so a submit success that arrives now is held back
        // until onResume.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // This completes a submit that succeeded while the activity was in the background, once.
        if (isSubmit) {
            isSubmit = false;
            hideLoading();
            goPhotoSubmissionFinish();
        }
    }

    /**
     * Opens the finish screen; this activity is not finished here.
     */
    private void goPhotoSubmissionFinish() {
        Intent goPhotoSubmissionFinish = new Intent(this, PhotoSubmissionFinishActivity.class);
        startActivity(goPhotoSubmissionFinish);
    }

    private void showPhotoSubmissionFailureMsg() {
        Toast.makeText(this, "提交作品失败, 请稍后再试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Picker callback that appends each picked image as a new PhotoAsset and draws it in the next
     * free slot after the photos already selected.
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {

            int numberOfOriginalSelectedImages = submission.getSelectedPhotosSize();

            for (int i = 0; i < images.size(); i++) {
                PhotoAsset photoAsset = new PhotoAsset();
                photoAsset.setLocalPath(images.get(i).path);

                submission.addPhoto(photoAsset);
                String imageUri = "file://" + photoAsset.getLocalPath();
                imageLoader.displayImage(imageUri, imageBtns.get(numberOfOriginalSelectedImages + i));
                imageBtns.get(numberOfOriginalSelectedImages + i).setScaleType(ImageView.ScaleType.CENTER_CROP);
                // This clears the add-button listener that was on this slot. The setupImageButtons
                // call below gives it the preview/delete listener.
                imageBtns.get(numberOfOriginalSelectedImages + i).setOnClickListener(null);
            }
            // Example: 3 existing photos plus 4 picked fill slots 3 to 6, then
            // setupImageButtons(7) sets the add slot and the new listeners. The picker limit of 10
            // minus the count keeps the sum at most 10; at exactly 10 no add slot is made.
            if (images.size() + numberOfOriginalSelectedImages <= 10)
                setupImageButtons(images.size() + numberOfOriginalSelectedImages);
        }

        /**
         * Cancelling the picker leaves the submission and all slots unchanged.
         */
        @Override
        public void onCancel() {
        }
    }
}
