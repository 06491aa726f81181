/*
 * Robolectric tests of the photo submission flow against the local test server.
 * PhotoSubmissionActivity serves two steps: built plainly it is the editing step with four photo
 * slots and name and description fields, and built with a submission extra it is the confirm step
 * whose submit button uploads each photo and then sends the work. Helpers sign a user in through
 * UserAccount.saveAsCurrentUser, write real PNG files into the shared pictures folder and drive
 * the picker and gallery screens, while the server's users and works maps decide who may upload
 * and record what was stored.
 */
package com.garmerel.circus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garmerel.circus.TestSupport.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.TestSupport;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionActivity;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionFinishActivity;
import com.garmerel.circus.model.PhotoAsset;
import com.garmerel.circus.model.Submission;
import com.garmerel.circus.model.UserAccount;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import net.yazeed44.imagepicker.ui.PickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoSubmissionTest {
    /**
     * Slot views in screen order; filled slots come first and the first empty slot opens the
     * picker.
     */
    private static final int[] SLOTS = {R.id.imageButtonOne, R.id.imageButtonTwo, R.id.imageButtonThree, R.id.imageButtonFour};

    private StandInServer server;
    /**
     * Used both to save the signed-in user and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String userId) {
        // Only userId is set; every other field is saved as null.
        UserAccount user = new UserAccount();
        user.setUserId(userId);
        UserAccount.saveAsCurrentUser(app, user);
    }

    private PhotoSubmissionActivity signedInWithPermissions() {
        signIn("1");
        // Grants the camera and storage permissions that a slot tap checks before opening the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(PhotoSubmissionActivity.class).setup().get();
    }

    /** Writes count photos into the pictures folder, photo i being (10 + i) by (20 + i) pixels. */
    private static File[] pictures(int count) throws Exception {
        // The picker is expected to list the image files found in this public pictures folder.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(folder, "photo-" + i + ".png");
            // Distinct sizes let a test tell the photos apart: photo 1 is 11 by 21 pixels.
            ImageIO.write(new BufferedImage(10 + i, 20 + i, BufferedImage.TYPE_INT_RGB), "png", files[i]);
        }
        return files;
    }

    /** Taps the add slot and ticks every picture in the picker. */
    private static void pickAll(PhotoSubmissionActivity activity, int addSlot, int count) {
        activity.findViewById(SLOTS[addSlot]).performClick();
        // The slot's tap must start PickerActivity, and that same intent is then used to build the
        // picker.
        Activity picker = Robolectric.buildActivity(PickerActivity.class, nextStarted(activity, PickerActivity.class)).setup().get();
        // Reaches into the picker's own layout: its first child holds the image list at index 0
        // and the confirm control at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);
        for (int i = 0; i < count; i++) {
            // Ticks the image at position i; no row view is passed, only position and id.
            list.performItemClick(null, i, i);
        }
        // Confirming the selection is what fills the activity's slots, as the tests then check.
        layout.getChildAt(1).performClick();
    }

    /** Taps a filled slot and chooses "预览照片" (0) or "删除此照片" (1). */
    private static void chooseOnSlot(PhotoSubmissionActivity activity, int slot, int choice) {
        activity.findViewById(SLOTS[slot]).performClick();
        // Picks from the list dialog the filled slot shows; the looper is drained so the resulting
        // start or removal has happened before returning.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void needsSignedInUserAndPermissions() {
        PhotoSubmissionActivity anonymous = Robolectric.buildActivity(PhotoSubmissionActivity.class).setup().get();
        // With no saved user the screen shows a toast and finishes at once.
        assertEquals("请先注册再上载作品", ShadowToast.getTextOfLatestToast());
        assertTrue(anonymous.isFinishing());

        signIn("1");
        PhotoSubmissionActivity withoutPermissions = Robolectric.buildActivity(PhotoSubmissionActivity.class).setup().get();
        withoutPermissions.findViewById(R.id.imageButtonOne).performClick();
        // Signed in but without permissions, a slot tap only shows a dialog asking for them and
        // starts no picker.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("請先允許"));
        assertEquals(null, shadowOf(withoutPermissions).getNextStartedActivity());
    }

    @Test
    public void pickedPhotosFillSlotsAndCanBePreviewedOrDeleted() throws Exception {
        File[] files = pictures(3);
        PhotoSubmissionActivity activity = signedInWithPermissions();
        // Three photos fill slots 0 to 2.
        pickAll(activity, 0, 3);

        // Slot 3 is still empty, so tapping it opens the picker again instead of the preview menu.
        activity.findViewById(SLOTS[3]).performClick();
        nextStarted(activity, PickerActivity.class);

        chooseOnSlot(activity, 1, 0);
        Intent gallery = nextStarted(activity, FullScreenImageGalleryActivity.class);
        // Previewing slot 1 passes every picked photo as a file URI plus the tapped position, so
        // the gallery opens on the second photo.
        assertEquals(Arrays.asList("file://" + files[0], "file://" + files[1], "file://" + files[2]), gallery.getStringArrayListExtra("images"));
        assertEquals(1, gallery.getIntExtra("position", -1));
        Activity galleryScreen = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, gallery).setup().get();
        Drawable shown = ((ImageView) ((ViewGroup) galleryScreen.findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
        // Photo 1 was written 11 by 21 pixels, so these sizes show the gallery displays the tapped
        // file.
        assertEquals(11, shown.getIntrinsicWidth());
        assertEquals(21, shown.getIntrinsicHeight());

        // Deleting slot 0 shifts the rest left, so previewing slot 0 afterwards lists only files 1
        // and 2.
        chooseOnSlot(activity, 0, 1);
        chooseOnSlot(activity, 0, 0);
        gallery = nextStarted(activity, FullScreenImageGalleryActivity.class);
        assertEquals(Arrays.asList("file://" + files[1], "file://" + files[2]), gallery.getStringArrayListExtra("images"));
        // With two photos left slot 2 is the first empty one and opens the picker.
        activity.findViewById(SLOTS[2]).performClick();
        nextStarted(activity, PickerActivity.class);
    }

    @Test
    public void nextStepNeedsPhotosNameAndDescription() throws Exception {
        pictures(1);
        PhotoSubmissionActivity activity = signedInWithPermissions();
        // right_text is the next action; each tap reports the first missing input as a toast,
        // checking photos, then name, then description.
        activity.findViewById(R.id.right_text).performClick();
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());

        pickAll(activity, 0, 1);
        activity.findViewById(R.id.right_text).performClick();
        assertEquals("请输入作品名称", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.nameEditText)).setText("城市之光");
        activity.findViewById(R.id.right_text).performClick();
        assertEquals("请输入内容简述", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.descEditText)).setText("夜色中的街道");
        activity.findViewById(R.id.right_text).performClick();
        // With all inputs present the step starts PhotoSubmissionActivity again, carrying the
        // Submission parcel under the submission key.
        Submission submission = nextStarted(activity, PhotoSubmissionActivity.class).getParcelableExtra("submission");
        assertEquals("城市之光", submission.getNameText());
        assertEquals(1, submission.getSelectedPhotosSize());
    }

    /**
     * Builds the confirm step straight from a Submission holding the given files' paths, skipping
     * the editing step.
     */
    private ActivityController<PhotoSubmissionActivity> confirmStep(File[] files) {
        Submission submission = new Submission();
        submission.setNameText("城市之光");
        submission.setDescText("夜色中的街道");
        for (File file : files) {
            PhotoAsset photo = new PhotoAsset();
            photo.setLocalPath(file.getPath());
            submission.addPhoto(photo);
        }
        Intent intent = new Intent(app, PhotoSubmissionActivity.class).putExtra("submission", submission);
        return Robolectric.buildActivity(PhotoSubmissionActivity.class, intent).setup();
    }

    @Test
    public void submitUploadsEachPhotoThenSendsTheWork() throws Exception {
        File[] files = pictures(3);
        // User 1 is added to the server's users map so its uploads are accepted; the refusal test
        // signs in as 99, who is not in the map.
        server.users.put(1, new HashMap<String, Object>());
        signIn("1");
        ActivityController<PhotoSubmissionActivity> controller = confirmStep(files);
        final PhotoSubmissionActivity activity = controller.get();

        activity.findViewById(R.id.submitButton).performClick();
        // Uploading runs asynchronously; peeking leaves the started intent in place for
        // nextStarted to take.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        nextStarted(activity, PhotoSubmissionFinishActivity.class);
        // Pausing and resuming must not start the finish screen a second time.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The server must hold exactly one work whose image_urls, in photo order, each download to
        // the uploaded file's exact bytes.
        assertEquals(1, server.works.size());
        assertEquals("城市之光", server.works.get(0).get("title"));
        List<?> urls = (List<?>) server.works.get(0).get("image_urls");
        assertEquals(3, urls.size());
        for (int i = 0; i < files.length; i++) {
            try (InputStream in = new URL((String) urls.get(i)).openStream()) {
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), readAll(in));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // With a non-empty buffer read returns at least one byte or -1 at end of stream, so the
        // loop stops exactly at the end.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void refusedUploadShowsFailureAndStoresNoWork() throws Exception {
        // User 99 is not in the server's users map, so the upload is refused.
        signIn("99");
        confirmStep(pictures(2)).get().findViewById(R.id.submitButton).performClick();
        // The failure toast appears only after the server answers, so the test polls for it.
        TestSupport.waitFor(() -> "提交作品失败, 请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.works.isEmpty());
    }

    @Test
    public void missingPhotoFileShowsFailureAndStoresNoWork() throws Exception {
        File[] files = pictures(2);
        server.users.put(1, new HashMap<String, Object>());
        signIn("1");
        // The second photo's file is removed before submitting, so its upload cannot be read.
        files[1].delete();
        confirmStep(files).get().findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(() -> "提交作品失败, 请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog the submission showed last must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No work reaches the server when any photo fails.
        assertTrue(server.works.isEmpty());
    }
}
