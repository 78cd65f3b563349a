/*
 * Exercises the photo tab of MainActivity under Robolectric with two shadows that make the camera
 * and the media recorder behave like a phone's: camera callbacks arrive later through main-looper
 * posts, and the recorder rejects a camera after release and a stop with no elapsed time. Each
 * test starts from openPhotoTab, which writes a real 40x20 JPEG tagged with a 90 degree EXIF turn
 * as the bytes every shot returns, clears earlier IMG_ files, launches the app and taps the photo
 * tab. Tests then click views, idle the main looper, and check the files in StoragePaths.photosDir
 * and the media store inserts recorded by the content resolver shadow.
 */
package com.fenvara.antiloss.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvara.antiloss.TestHost;
import com.fenvara.antiloss.util.StoragePaths;
import com.fenvara.eTracker.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** The photo tab, opened through the app's tab bar, on Robolectric's camera with a phone's lens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoTabTest.PhoneCamera.class, PhotoTabTest.PhoneRecorder.class})
public class PhotoTabTest {

    /**
     * Robolectric's camera, as a phone delivers: focus and the JPEG come back later on the main
     * thread, and the JPEG is a real one (40x20, EXIF turned 90 degrees).
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The camera from the latest open, static so tests can read its parameters and shadow
         * state after a lens switch has replaced it.
         */
        static Camera opened;
        /**
         * Bytes every takePicture hands back; openPhotoTab sets them before each test.
         */
        static byte[] jpeg;
        @RealObject Camera real;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to the stock shadow and keeps the result, so opened tracks the most recent
            // open(id).
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void autoFocus(final Camera.AutoFocusCallback callback) {
            // Posting the success callback instead of calling it directly means focus completes
            // only when a test idles the main looper.
            new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, real));
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                final Camera.PictureCallback jpegCallback) {
            // The shutter callback runs at once while the JPEG comes in a later main-looper
            // message; the raw callback is never called.
            shutter.onShutter();
            new Handler(Looper.getMainLooper()).post(() -> jpegCallback.onPictureTaken(jpeg, real));
        }
    }

    /**
     * Robolectric's recorder, as a phone's: a released one refuses a camera, and stop throws when
     * nothing was recorded because no time passed since start.
     */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        /**
         * uptimeMillis at the last start; Robolectric's clock moves only when a test advances it,
         * so a stop with no looper time in between reads the same value.
         */
        private long started;

        @Implementation
        protected void setCamera(Camera camera) {
            // A recorder reused after release fails here instead of passing silently.
            if (getState() == STATE_RELEASED) throw new IllegalStateException("released");
            super.setCamera(camera);
        }

        @Implementation
        protected void start() {
            started = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Equal times mean no clock advance between start and stop, which this shadow treats
            // as an empty recording.
            if (SystemClock.uptimeMillis() == started) throw new RuntimeException("no data");
            super.stop();
        }
    }

    // Kept so a test can pause and resume the same activity.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * From SDK 29 Robolectric's media store refuses the _data column, as Android's does under scoped
     * storage, and CameraPreview.addToMediaStore registers files by it: these tests play the media
     * store of the Android versions that took file paths.
     */
    @BeforeClass
    public static void mediaStoreTakesFilePaths() {
        // Set before any activity is built, so media store inserts go to the content resolver
        // shadow, whose insert statements mediaStore reads back.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Cleared after the class so later test classes get Robolectric's default media store.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void openPhotoTab() throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        // Width and height differ so the thumbnail check can tell a 90 degree turn from none.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 is what the tab is expected to apply: a 40x20 shot gives a 20x40 thumbnail.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        PhoneCamera.jpeg = Files.readAllBytes(file.toPath());
        // Earlier IMG_ files would inflate the counts the tests check, so they are removed before
        // launch.
        for (File old : photos()) {
            old.delete();
        }
        controller = TestHost.launchMainController();
        activity = controller.get();
        // Later code reads PhoneCamera.opened through flash() and the shadow checks, so the tab's
        // camera is expected to be open after this click.
        click(R.id.main_tab_photograph);
    }

    @Test
    public void tagClickShootsAndTheShotLandsTurnedAndItsThumbnailOpensTheGallery() throws Exception {
        // On the photo tab the tag's button is the remote shutter.
        TestHost.app().sendBroadcast(new Intent("com.fenvara.ble.action.device_single_click")
                .putExtra("device_address", "AA:BB:CC:DD:EE:01"));
        // Draining the looper runs the posted autofocus and JPEG callbacks, so the photo is
        // written before the checks.
        idle();

        List<File> photos = photos();
        assertEquals(1, photos.size());
        // The saved file must hold the camera's bytes unchanged, EXIF included; the turn shows
        // only in the decoded thumbnail.
        assertArrayEquals(PhoneCamera.jpeg, Files.readAllBytes(photos.get(0).toPath()));
        assertEquals(photos.get(0).getAbsolutePath(), mediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_image_select)).getDrawable()).getBitmap();
        // 20 wide and 40 high: the 40x20 JPEG turned 90 degrees by its EXIF tag.
        assertEquals(20, thumbnail.getWidth());
        assertEquals(40, thumbnail.getHeight());

        click(R.id.photo_image_select);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals(Uri.fromFile(photos.get(0)), gallery.getData());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void burstTakesTheSetCountOfPhotosAndAPressCancelsIt() throws Exception {
        click(R.id.setting_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_view).getVisibility());
        ((SeekBar) activity.findViewById(R.id.mount_seekBar)).setProgress(3);
        assertEquals("3 photos", ((TextView) activity.findViewById(R.id.photo_mount)).getText().toString());
        assertEquals("0 seconds", ((TextView) activity.findViewById(R.id.photo_time)).getText().toString());
        click(R.id.ok_textView);

        // The default interval of 0 s: the shots come one timer tick apart, and a tick after the
        // last one ends the burst.
        click(R.id.take_picture);
        // TestHost.await polls until the third photo exists; the sleep then gives any extra tick
        // time to fire, and the count must still be 3.
        TestHost.await(() -> photos().size() == 3);
        Thread.sleep(1500);
        idle();
        assertEquals(3, photos().size());

        // A press after a burst's first photo cancels the rest.
        click(R.id.take_picture);
        // Waiting for exactly four files means the second burst has shot once when the cancelling
        // press comes.
        TestHost.await(() -> photos().size() == 4);
        click(R.id.take_picture);
        assertEquals("Cancelled timer", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1500);
        idle();
        // Still 4 after the wait, so no shot followed the cancel.
        assertEquals(4, photos().size());
    }

    @Test
    public void flashChooserSetsTheModeThatTheOtherCameraKeeps() {
        // In the open chooser bottom_view gives ON, top_view gives AUTO and second_view gives OFF;
        // each choice closes it, so a further top_view click reopens it first.
        click(R.id.top_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_view).getVisibility());
        click(R.id.bottom_view);
        assertEquals(View.GONE, activity.findViewById(R.id.flash_view).getVisibility());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flash());
        click(R.id.top_view);
        click(R.id.top_view);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, flash());
        click(R.id.top_view);
        click(R.id.second_view);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());

        // Held because opened will point at the front camera after the switch.
        Camera back = PhoneCamera.opened;
        click(R.id.change_webcam);
        assertEquals("Front camera", ShadowToast.getTextOfLatestToast());
        // The switch gets 200 ms of looper time before the old camera must be released and id 1
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front lens (sensor at 90) is mirrored: preview at 270, photo turned 90.
        assertEquals(270, shadowOf(PhoneCamera.opened).getDisplayOrientation());
        assertEquals("90", PhoneCamera.opened.getParameters().get("rotation"));
        // Flash OFF chosen on the back camera carries over to the front one.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());

        click(R.id.change_webcam);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Switching again returns to id 0, the back lens.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Back camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoModeRecordsAndStopsWithTheTimer() {
        // Recording state is read from the CameraPreview placed as the first child of
        // R.id.preview.
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        TextView timer = (TextView) activity.findViewById(R.id.tvTimer);
        // camera_take_switch_ib turns on video mode: the timer shows and the burst settings button
        // hides.
        click(R.id.camera_take_switch_ib);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_btn).getVisibility());
        // Robolectric leaves the activity's window GONE; the timer is told that it shows, as the
        // system does when the window appears.
        timer.dispatchWindowVisibilityChanged(View.VISIBLE);

        click(R.id.take_picture);
        assertTrue(preview.isRecording());
        // The camera is expected to be unlocked while recording, since MediaRecorder needs an
        // unlocked camera.
        assertFalse(shadowOf(PhoneCamera.opened).isLocked());
        String video = mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Videos go to the photos folder named VID_ with .mp4, so photos(), which counts IMG_
        // files only, ignores them.
        assertTrue(video, video.startsWith(StoragePaths.photosDir + "/VID_") && video.endsWith(".mp4"));
        // 3.5 s of looper time reads as 00:03, so the timer shows whole elapsed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", timer.getText().toString());

        click(R.id.take_picture);
        assertFalse(preview.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After stop the timer stays at 00:03 through two more seconds.
        assertEquals("00:03", timer.getText().toString());
        assertTrue(photos().isEmpty());

        // Stopped at once, the recording still ends.
        click(R.id.take_picture);
        // Start and stop with no clock advance makes PhoneRecorder.stop throw; the preview must
        // still leave recording state.
        click(R.id.take_picture);
        assertFalse(preview.isRecording());
        // Paused while recording, the tab records again after it resumes.
        click(R.id.take_picture);
        // Pausing and resuming mid-recording; the next press is expected to start recording with
        // the camera unlocked again.
        controller.pause().resume();
        idle();
        click(R.id.take_picture);
        assertTrue(preview.isRecording());
        assertFalse(shadowOf(PhoneCamera.opened).isLocked());
        click(R.id.take_picture);

        // Leaving video mode brings the settings button back.
        click(R.id.camera_take_switch_ib);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_btn).getVisibility());
    }

    // Each click is followed by an idle so the work it posted runs before any assertion.
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String flash() {
        return PhoneCamera.opened.getParameters().getFlashMode();
    }

    private static List<File> photos() {
        List<File> photos = new ArrayList<File>();
        File[] files = new File(StoragePaths.photosDir).listFiles();
        // listFiles returns null for a missing folder, which counts as no photos.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("IMG_")) {
                photos.add(files[i]);
            }
        }
        return photos;
    }

    /** The file path of the last media store entry added under uri. */
    private String mediaStore(Uri uri) {
        String path = null;
        // Scans every recorded insert in order and overwrites path on each match; no match leaves
        // null.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            if (uri.equals(insert.getUri())) {
                path = insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA);
            }
        }
        return path;
    }
}
