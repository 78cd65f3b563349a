/*
 * Runs an android.hardware.Camera inside a SurfaceView: it shows the live preview, takes single or
 * burst JPEG photos and records video through MediaRecorder. The surface callbacks and
 * pause/resume open and close the camera. openCamera sets rotation, scene, ISO, JPEG quality,
 * picture size, flash, focus and preview size in turn, then starts the preview and an autofocus. A
 * press goes through focusThenCapture to takePictureWhenFocused. Its JPEG callback saves the
 * image, passes a rotated bitmap to the listener and restarts the preview. Bursts use a Timer
 * whose task posts messages to a Handler, so captures run on the thread that built the view. The
 * captureState field, shared by all paths, guards bursts and recording. Recording lends the camera
 * to MediaRecorder with unlock and takes it back with lock.
 */
package com.fenvara.antiloss.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.fenvara.antiloss.util.ImageFileUtil;
import com.fenvara.eTracker.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 相机预览控件
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    // 摄像头相关
    private Camera camera = null;
    /**
     * Created on demand by prepareVideoRecorder and set back to null after every release (stop,
     * failed start, pause), so a non-null value means a recorder that may hold the unlocked
     * camera.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Set once in initHolder; openCamera hands it to setPreviewDisplay, which needs the surface to
     * exist, hence opening from surfaceCreated.
     */
    private SurfaceHolder surfaceHolder = null;
    // 点击拍照时的监听器
    private ImageCallback photoListener;
    /**
     * 当前使用的摄像头编号
     */
    private int cameraId = 0;
    /*
    闪光灯模式：off、auto、on、torch、red-eye
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    /**
     * Default shared preferences; read for burst interval and shot count, and used to cache the
     * ISO parameter name per camera id.
     */
    private SharedPreferences preferences;
    /**
     * 设备方向跟踪器
     */
    private OrientationTracker orientationTracker;
    /**
     * 人脸识别开关状态
     */
    private boolean faceDetectionRunning = false;
    private boolean focusPending = false;
    private boolean exposureLocked = false;
    /**
     * 上次对焦是否成功
     */
    private boolean autoFocusSuccess = false;
    /**
     * 上一次对焦时间
     */
    private long lastFocusTime = -1;
    // 最新一次截图保存好的URI
    private Uri lastSavedUri;
    // 拍照控制
    private final int STATE_IDLE = 0;
    /**
     * Values of captureState, compared only with ==: startPreview sets PREVIEW, a burst sets
     * TIMER, startRecording sets RECORDING, and cancel, close, a finished single shot or a failed
     * recording set IDLE.
     */
    private final int STATE_PREVIEW = 3;
    private final int STATE_TAKING_PHOTO = 2;
    private final int STATE_TIMER = 1;
    private final int STATE_RECORDING = 9;
    // 主线程handler
    private Handler mainHandler = new Handler();
    // 连拍定时器
    private Timer burstTimer = new Timer();
    /**
     * The current burst's task; each burst builds a new one, and cancelling it stops further ticks
     * while burstTimer stays usable for the next burst.
     */
    private TimerTask burstTask = null;
    /**
     * Starts at 0, which equals STATE_IDLE.
     */
    private int captureState;
    // 用来通知连拍Timer发送定义的message
    private int burstMessageWhat = 99;

    // 连拍相关
    private Handler burstHandler = new Handler() {
        // arg1 is the 1-based tick number and arg2 the shot limit. With a limit of 3, ticks 1, 2
        // and 3 each capture and tick 4 cancels the task, so n shots take n+1 ticks.
        public void handleMessage(Message msg) {
            // Messages with any other what value are ignored.
            if (msg.what != burstMessageWhat) return;
            if (msg.arg1 <= msg.arg2) {
                Log.d("CameraPreview", "当前拍照第" + msg.arg1 + "/" + msg.arg2 + "张");
                focusThenCapture();
            } else {
                // 停止Task
                Log.d("CameraPreview", "连拍停止");
                burstTask.cancel();
                captureState = STATE_IDLE;
            }
        }
    };
    /**
     * 是否可以拍照
     */
    private boolean readyToCapture = true;

    /**
     * Only a Context constructor exists, so the view is built in code; layout inflation needs a
     * (Context, AttributeSet) constructor.
     */
    public CameraPreview(Context context) {
        super(context);
        initHolder();
    }

    /**
     * 自定义Orientation监听类
     */
    private static class OrientationTracker extends OrientationEventListener {
        // 设备方向
        private int orientation;

        /**
         * Delivers readings only between enable() and disable(), which surfaceCreated,
         * resumeCamera and pauseCamera call.
         */
        public OrientationTracker(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        /**
         * 将传入的角度转换为90度的角方便旋转保存图像时处理
         * @param orientation 方向
         * @return 角度
         */
        private int orientationToRotation(int orientation) {
            // Buckets the angle into 90-degree sectors centred on the four rotations: 350 gives 0,
            // 100 gives 90, 200 gives 180, 300 gives 270. The first test already takes every value
            // <= 45, negatives included, so the four ranges together cover every int.
            if (orientation > 315 || orientation <= 45) {
                return 0;
            } else if (orientation > 45 && orientation <= 135) {
                return 90;
            } else if (orientation > 135 && orientation <= 225) {
                return 180;
            } else if (orientation > 225 && orientation <= 315) {
                return 270;
            } else {
                throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
            }
        }

        /**
         * The last bucketed rotation, 0 until a known reading arrives; in this class it is read
         * only for the log in prepareVideoRecorder.
         */
        public int getOrientation() {
            return orientation;
        }

        @Override
        public void onOrientationChanged(int newOrientation) {
            // ORIENTATION_UNKNOWN, reported when the device lies flat, keeps the previous
            // rotation.
            if (newOrientation == ORIENTATION_UNKNOWN) return;
            orientation = orientationToRotation(newOrientation);
        }
    }

    /**
     * 获取宽高比为16:9的最大尺寸
     *
     * @param sizes         所有候选尺寸
     * @param approxPixels  最大宽度，0表示不限制
     * @return              最适合的尺寸
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int approxPixels) {
        // Keeps the widest size whose height/width is exactly 0.5625, skipping sizes wider than
        // approxPixels when that is positive. For 1920x1080, 1280x720 and 640x480, 640x480 (0.75)
        // is dropped and 1920x1080 wins; with approxPixels 1280 it is 1280x720. If nothing
        // matches, the first list entry is used.
        Camera.Size bestSize = null;
        for (Camera.Size size : sizes) {
            Log.d("CameraPreview", "support size : " + size.width + "," + size.height + " : " + (size.width / size.height));
            // 只使用16:9的长宽比例
            double currentRatio = (double) size.height / size.width;
            // An exact double comparison: 1080/1920 and 720/1280 both give exactly 0.5625, but a
            // near-16:9 size such as 854x480 (0.5620...) is rejected.
            if (currentRatio != 0.5625d) continue;
            // 找出最大尺寸
            if (bestSize == null || size.width > bestSize.width) {
                // The width limit is tested only for sizes that beat the current best, so the
                // result does not depend on list order.
                if (size.width > approxPixels && approxPixels > 0) continue;
                bestSize = size;
            }
        }

        if (bestSize == null) {
            Log.d("CameraPreview", "cannot find the best camera size");
            bestSize = sizes.get(0);
        }
        Log.d("CameraPreview", "bestSize:" + bestSize.width + "," + bestSize.height);
        return bestSize;
    }

    /**
     * 启动连拍效果
     *
     * @param interval  间隔
     * @param maxShot   最大拍摄张数
     */
    private void startBurst(final long interval, final int maxShot) {
        // shotCount lives in the task and counts ticks from 1. Each tick runs on the Timer's
        // thread and only posts a message, so the camera is touched only from burstHandler.
        burstTask = new TimerTask() {
            int shotCount = 0;
            public void run() {
                ++shotCount;
                // 通知主线程拍照
                burstHandler.sendMessage(burstHandler.obtainMessage(burstMessageWhat, shotCount, maxShot));
            }
        };
        // A delay of 0 fires the first shot at once; later shots follow every interval
        // milliseconds. A Timer period must be positive, so an interval of 0 takes them a second
        // apart.
        burstTimer.schedule(burstTask, 0, Math.max(interval, 1000));
    }

    /**
     * 向媒体库添加文件
     *
     * @param context
     * @param video         文件类型：true-video，false-photo
     * @param file          要处理的文件
     * @param dateTaken     实际生成时间
     */
    public static void addToMediaStore(Context context,
                                       boolean video, File file, long dateTaken) {
        // A dateTaken of 0 is replaced by the current time; the modified and added dates always
        // use the current time.
        ContentResolver resolver = context.getContentResolver();

        if (dateTaken == 0) {
            dateTaken = System.currentTimeMillis();
        }

        ContentValues filevalues = new ContentValues();
        filevalues.put(MediaStore.MediaColumns.TITLE, file.getName()); // 文件名称
        filevalues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName()); // 显示文件名
        filevalues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        filevalues.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
        filevalues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        if (!video) {
            // Only image rows get an orientation column, and it is always written as 0.
            filevalues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        }
        // The absolute path goes into DATA, and File.length() is read now, giving 0 if the file
        // has not been written yet.
        filevalues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        filevalues.put(MediaStore.MediaColumns.SIZE, file.length());
        filevalues.put(MediaStore.MediaColumns.MIME_TYPE, video ? mimeTypeFor("mp4") : "image/jpeg");
        // The returned row Uri is discarded; the table is chosen by the video flag.
        resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filevalues);
    }

    /**
     * 获取mimeType
     *
     * @param extension 文件扩展名
     * @return mimeType
     */
    private static String mimeTypeFor(String extension) {
        // Lower-cases with the default locale, then matches the suffix: "clip.3GP" gives
        // video/3gp, while "mp4", "mpeg4" and any other ending give video/mp4.
        String newExt = extension.toLowerCase();
        return newExt.endsWith("mp4") || newExt.endsWith("mpeg4") ? "video/mp4" : newExt.endsWith("3gp") ? "video/3gp" : "video/mp4";
    }

    /**
     * 初始化相机预览
     */
    private void initHolder() {
        // Registering this view as the holder callback is what lets surfaceCreated and
        // surfaceDestroyed open and close the camera.
        Log.d("CameraPreview", "enter init()");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // Push buffers is the surface type older platforms need for a camera preview; newer ones
        // set it on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Created here but not enabled; listening starts in surfaceCreated or resumeCamera.
        orientationTracker = new OrientationTracker(getContext());
        Log.d("CameraPreview", "exit init()");
    }

    /**
     * 打开摄像头
     */
    @SuppressWarnings("deprecation")
    private void openCamera() {
        // Opens the camera only when none is held. If one is already open, it skips Camera.open
        // and repeats the whole setup and preview start. Camera.open throws when the camera is in
        // use or missing, which leaves camera null after the toast.
        Log.d("CameraPreview", "enter openCamera");
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                Toast.makeText(getContext(), "Failed to open camera " + cameraId, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        }

        if (camera == null) {
            Log.e("CameraPreview", "Open camera " + cameraId + " failed ...");
            return;
        }
        // 调整摄像头图像方向
        updateDisplayRotation();

        // 设置预览窗
        try {
            // The preview display must be set before startPreview; on failure the method returns
            // with the camera open but not yet set up.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.e("CameraPreview", "Failed to set preview display.");
            e.printStackTrace();
            return;
        }

        // Scene mode is applied first, so the flash and focus settings below are written after it.
        setCameraSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        // 检测人脸
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            // The flag only records support; detection starts in startPreview, and this listener
            // just logs the centre of the first face.
            faceDetectionRunning = true;
            camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                    if (faces.length > 0) {
                        Log.d("Face Detection", "face detected: " + faces.length + ", Face 1 location (X:" + faces[0].rect.centerX() + ",Y:" + faces[0].rect.centerY() + ")");
                    }
                }
            });
        }

        applyIsoSetting();

        // A quality of 90 applies to both the JPEG and its thumbnail.
        setCameraJpegQuality(90);

        // The picture size uses the widest 16:9 size with no width limit, falling back to the
        // first supported size.
        configurePictureSize();

        setCameraFlashMode(flashMode);

        // Continuous-video focus falls back to auto where unsupported. setCameraFocusMode also
        // cancels focus, clears focus areas and starts its own autofocus run.
        setCameraFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        // The preview size is chosen by the same 16:9 rule as the picture size, so the preview and
        // photo aspect ratios agree when both lists offer 16:9.
        configurePreviewSize();

        startPreview();

        // 触发自动对焦
        triggerAutoFocus();

        Log.d("CameraPreview", "exit openCamera");
    }

    /**
     * 自动对焦
     */
    private void triggerAutoFocus() {
        // 对焦前关闭闪光灯
        if (!TextUtils.isEmpty(flashMode) && !Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Flash is forced off for the focus run and restored from the flashMode field in the
            // callback. If off is not in the supported list, setCameraFlashMode falls back to auto
            // instead.
            setCameraFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // 对焦监听器
        Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // This restores the value of the flashMode field, the mode last chosen through
                // setFlashMode.
                autoFocusSuccess = success;
                // Together with autoFocusSuccess, this time lets focusThenCapture reuse a
                // successful focus for 5 seconds.
                lastFocusTime = System.currentTimeMillis();
                // 恢复闪光灯模式
                setCameraFlashMode(flashMode);
            }
        };

        // If autoFocus throws, the callback is called directly with false, so the flash is
        // restored and a failed focus is recorded as if the camera had reported it.
        try {
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "AutoFocus failed:" + e.getMessage() + "," + e.getCause());
            autoFocusCallback.onAutoFocus(false, camera);
            e.printStackTrace();
        }

        // 延迟200ms后打印日志
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("CameraPreview", "sleep 100ms");
            }
        }, 200);
    }

    /**
     * 取消自动对焦
     */
    private void cancelAutoFocus() {
        // Clearing the success flag makes the next focusThenCapture refocus or shoot directly
        // instead of reusing an older focus.
        if (camera != null) {
            camera.cancelAutoFocus();
        }
        autoFocusSuccess = false;
    }

    /**
     * 对焦之后完成拍摄
     */
    private void focusThenCapture() {
        // Three routes to the shutter. After a successful focus at time t, a press at t+3000
        // shoots at once. At t+6000 it focuses again when the mode is auto or macro, and shoots in
        // the callback whatever the result. Other modes, such as continuous ones, shoot directly.
        if (camera == null) {
            Log.e("CameraPreview", "没取到相机镜头");
        } else if (autoFocusSuccess && System.currentTimeMillis() < lastFocusTime + 5000L) {
            // 5秒内对焦成功过，直接拍摄
            takePictureWhenFocused();
        } else {
            String mode = camera.getParameters().getFocusMode();
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) && !Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
                // 不能手动对焦，则可能是不同类型的对焦
                takePictureWhenFocused(); // 拍摄
            } else {
                // 手动对焦
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            takePictureWhenFocused(); // 拍摄
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e("CameraPreview", "自动对焦失败");
                    e.printStackTrace();
                    takePictureWhenFocused(); // 直接拍摄
                }
            }
        }
    }

    /**
     * 对焦时拍摄
     */
    private void takePictureWhenFocused() {
        // readyToCapture gates the shutter: after takePicture is accepted, more calls do nothing
        // until the JPEG callback sets it true again. A burst tick that arrives meanwhile is
        // skipped, not queued.
        Log.d("CameraPreview", "enter takePictureWhenFocused");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 允许快门声音
            camera.enableShutterSound(true);
        }

        Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };

        // The callback saves first, then decodes and rotates the bitmap by the rotation read back
        // from the saved file. It then calls the listener, which must already be set, and restarts
        // the preview, which the camera stops after takePicture.
        Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                // The returned Uri's getPath() is used as a file path by getImageRotation below.
                lastSavedUri = ImageFileUtil.saveImage(bytes, getContext());
                // 转换图片
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // 按照片文件的方向旋转图片
                Bitmap bitmap2 = ImageFileUtil.rotateBitmap(ImageFileUtil.getImageRotation(lastSavedUri.getPath()), bitmap);

                // 交给回调
                photoListener.onImageReady(bitmap2, lastSavedUri);
                // 再开始preview
                startPreview();
                // 设置可以拍摄标志为true
                readyToCapture = true;
            }
        };

        // Only a JPEG callback is passed; the raw callback is null.
        try {
            if (readyToCapture) {
                camera.startPreview();
                camera.takePicture(shutterCallback, null, jpegPictureCallback);
                // 拍摄后更新状态
                readyToCapture = false;
            }
        } catch (RuntimeException e) {
            // readyToCapture is set only after takePicture returns, so a failed call leaves it
            // true and later shots are not blocked.
            Log.e("CameraPreview", "runtime exception from takePicture");
            e.printStackTrace();
            Toast.makeText(getContext(), "照相时发生错误", Toast.LENGTH_SHORT).show();
        }

        Log.d("CameraPreview", "exit takePictureWhenFocused");
    }

    /**
     * 根据屏幕当前的方向修正相机预览和照片的方向
     */
    private void updateDisplayRotation() {
        // Combines the sensor mounting angle with the screen rotation. Back camera mounted at 90
        // with the screen at ROTATION_0: (90-0+360)%360 = 90 for both preview and photo. Front
        // camera at 270 with ROTATION_0: (360-270)%360 = 90 for the preview, and (90+180)%360 =
        // 270 for the saved photo.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // 获得屏幕旋转角度
        int degrees;
        // The cast needs the view's context to be an Activity; any other context throws
        // ClassCastException here.
        switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: 
                degrees = 0;
                break;
            case Surface.ROTATION_90: 
                degrees = 90;
                break;
            case Surface.ROTATION_180: 
                degrees = 180;
                break;
            case Surface.ROTATION_270: 
                degrees = 270;
                break;
            default: 
                degrees = 0;
                break;
        }
        int displayRotationDegrees;
        int captureRotationDegrees;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayRotationDegrees = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            captureRotationDegrees = (displayRotationDegrees + 180) % 360;
        } else {
            displayRotationDegrees = (cameraInfo.orientation - degrees + 360) % 360;
            captureRotationDegrees = displayRotationDegrees;
        }
        // Display orientation turns only the on-screen preview, while setCameraRotation sets the
        // rotation for captured JPEGs; the two differ only for the front camera.
        camera.setDisplayOrientation(displayRotationDegrees);
        setCameraRotation(captureRotationDegrees);
    }

    /**
     * 清除对焦和测光区域
     */
    private void clearFocusAreas() {
        // Passing null areas hands area choice back to the driver; each is written only when the
        // camera supports at least one area.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(null);
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * 应用ISO设置
     */
    private void applyIsoSetting() {
        // The preference "ISO_KEY_<cameraId>" caches the name of the ISO parameter, not an ISO
        // value. The first open probes three names in order and stores the first one present;
        // later opens skip the probe. If none is found nothing is stored, so probing repeats on
        // the next open. The chosen parameter is then set to "auto".
        Camera.Parameters parameters = camera.getParameters();
        String isoKey = "ISO_KEY_" + cameraId;
        String iso = preferences.getString(isoKey, "");
        if (TextUtils.isEmpty(iso)) {
            iso = null;
            // 依次尝试不同设备使用的ISO参数名
            if (parameters.get("iso") != null)
                iso = "iso";
            else if (parameters.get("iso-speed") != null)
                iso = "iso-speed";
            else if (parameters.get("nv-picture-iso") != null)
                iso = "nv-picture-iso";
            if (iso == null)
                return;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(isoKey, iso);
            editor.apply();
        }
        if (!TextUtils.isEmpty(iso)) {
            parameters.set(iso, "auto");
            camera.setParameters(parameters);
        }
    }

    /**
     * 设置预览窗大小
     */
    private void configurePreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size bestSize = chooseBestSize(sizes, 0); // 0 表示不限制宽度
        parameters.setPreviewSize(bestSize.width, bestSize.height);
        camera.setParameters(parameters);
        requestLayout();
    }

    /**
     * 设置默认图片尺寸
     */
    private void configurePictureSize() {
        // A rejected picture size is only logged, leaving the camera's previous size in place.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size bestSize = chooseBestSize(sizes, 0); // 0 == Camera Max Size
        parameters.setPictureSize(bestSize.width, bestSize.height);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "setCameraPictureSize失败");
            e.printStackTrace();
        }
    }

    /**
     * 关闭相机
     */
    private void closeCamera() {
        // Can be called repeatedly: once camera is null, only the burst check runs. Burst messages
        // already queued still arrive; focusThenCapture then finds camera null and only logs.
        Log.d("CameraPreview", "enter closeCamera");
        // 如果当前是连拍，则取消任务
        if (captureState == STATE_TIMER) {
            burstTask.cancel();
            captureState = STATE_IDLE;
        }

        if (camera != null) {
            // 取消人脸识别
            if (faceDetectionRunning) {
                try {
                    camera.stopFaceDetection();
                } catch (RuntimeException e) {
                    Log.e("CameraPreview", "stopFaceDetection failed");
                    e.printStackTrace();
                }
            }
            // 停止预览
            camera.stopPreview();
            // Release must follow stopPreview; nulling the field lets the next openCamera open a
            // fresh camera.
            captureState = STATE_IDLE;
            camera.release();
            camera = null;
        }
        Log.d("CameraPreview", "exit closeCamera");
    }

    /**
     * 设置避免条纹模式
     * @param antibanding   anti-banding模式，取值range: auto,50hz,60hz,off.
     */
    private void setCameraAntibanding(String antibanding) {
        // Same pattern as the other setters: no supported list leaves the camera unchanged, and an
        // empty or unsupported value becomes auto.
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedAntibanding();
        if (modes == null || modes.size() == 0) return;
        if (TextUtils.isEmpty(antibanding)) antibanding = Camera.Parameters.ANTIBANDING_AUTO;
        else if (!modes.contains(antibanding)) antibanding = Camera.Parameters.ANTIBANDING_AUTO;
        parameters.setAntibanding(antibanding);
        camera.setParameters(parameters);
    }
    /**
     * 设置效果模式
     * @param colorEffect   模式，默认none
     */
    private void setCameraColorEffect(String colorEffect) {
        // An empty or unsupported effect becomes none; an empty supported list leaves the camera
        // untouched.
        Camera.Parameters parameters = camera.getParameters();
        List<String> effects = parameters.getSupportedColorEffects();
        if (effects == null || effects.size() == 0) return;
        if (TextUtils.isEmpty(colorEffect)) colorEffect = Camera.Parameters.EFFECT_NONE;
        else if (!effects.contains(colorEffect)) colorEffect = Camera.Parameters.EFFECT_NONE;
        parameters.setColorEffect(colorEffect);
        camera.setParameters(parameters);
    }

    /**
     * 设置闪光灯模式
     *
     * @param flashMode 闪光灯模式，range:auto,torch,on,off,red-eye
     */
    private void setCameraFlashMode(String flashMode) {
        // A camera without flash reports no modes and is left unchanged. A request for torch on a
        // camera offering only off, auto and on is applied as auto.
        Camera.Parameters parameters = camera.getParameters();
        List<String> modelist = parameters.getSupportedFlashModes();
        if (modelist == null || modelist.size() == 0) return;
        if (TextUtils.isEmpty(flashMode)) flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        else if (!modelist.contains(flashMode)) flashMode = Camera.Parameters.FLASH_MODE_AUTO;

        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);

    }

    /**
     * 设置对焦模式
     * @param focusMode     模式选项：auto,infinity,fixed,edof,macro,continuous-video,continuous-picture
     */
    private void setCameraFocusMode(String focusMode) {
        // Any running focus is cancelled before the mode changes. A rejected mode is only logged,
        // and areas are still cleared and a new autofocus started, which also turns the flash off
        // until it finishes.
        cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null || modes.size() == 0) return;
        if (TextUtils.isEmpty(focusMode)) focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        else if (!modes.contains(focusMode)) focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        parameters.setFocusMode(focusMode);

        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("CameraPreview", "setCameraFocusMode failed with focus mode:" + focusMode);
            e.printStackTrace();
        }
        clearFocusAreas();
        triggerAutoFocus();
    }

    /**
     * 设置位图品质
     * @param value 品质range: 0-100
     */
    private void setCameraJpegQuality(int value) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        if (value < 0) value = 0;
        if (value > 100) value = 100;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setJpegQuality(value);
        parameters.setJpegThumbnailQuality(value);
        camera.setParameters(parameters);
    }

    /**
     * 设置相机方向
     * @param degrees   旋转角度（顺时针）
     */
    private void setCameraRotation(int degrees) {
        // Affects only the orientation of captured JPEGs, not the preview.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(degrees);
        camera.setParameters(parameters);
    }

    /**
     * 设置场景模式
     * @param sceneMode 模式，range:auto,party,steadyphoto,beach,sunset,fireworks,sports,candlelight
     */
    private void setCameraSceneMode(String sceneMode) {
        // An empty or unsupported scene becomes auto; no supported list leaves the camera
        // unchanged.
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedSceneModes();
        if (modes == null || modes.size() == 0) return;
        if (TextUtils.isEmpty(sceneMode)) sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
        else if (!modes.contains(sceneMode)) sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
        parameters.setSceneMode(sceneMode);
        camera.setParameters(parameters);
    }

    /**
     * 设置白平衡模式
     * @param whiteBalance  模式，range:auto,shade,twilight,warm-fluorescent,fluorescent,cloudy-daylight, daylight, incandescent.
     */
    private void setCameraWhiteBalance(String whiteBalance) {
        // When the resolved mode is auto and the camera supports it, the auto white balance lock
        // is also turned on.
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedWhiteBalance();
        if (modes == null || modes.size() == 0) return;
        if (TextUtils.isEmpty(whiteBalance)) whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
        else if (!modes.contains(whiteBalance)) whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
        if (Camera.Parameters.WHITE_BALANCE_AUTO.equals(whiteBalance)
                && parameters.isAutoWhiteBalanceLockSupported())
            parameters.setAutoWhiteBalanceLock(true);
        parameters.setWhiteBalance(whiteBalance);
        camera.setParameters(parameters);
    }

    /**
     * 开始预览
     */
    private void startPreview() {
        // A running burst keeps its state, so that a press or closeCamera can still cancel it.
        if (captureState != STATE_TIMER) captureState = STATE_PREVIEW;
        // Needs an open camera. Face detection can only start once the preview runs, and a second
        // start throws, which is caught when detection is already on.
        camera.startPreview();
        if (faceDetectionRunning) {
            try {
                camera.startFaceDetection();
            } catch (RuntimeException e) {
                Log.e("CameraPreview", "Face detection is already running ...");
            }
        }
    }

    /**
     * 准备录制视频
     */
    private void prepareVideoRecorder() throws IOException {
        // The order follows MediaRecorder's setup rules: camera, then sources, then profile
        // (format and encoders), then the output file, then prepare. The profile falls back from
        // 1080p to 720p, 480p and HIGH; with none available, no format is set. The orientation
        // hint is always 90, whatever the tracker reports. The output path comes from
        // ImageFileUtil, and the file is added to the media store before recording starts.
        Log.d("CameraPreview", "enter prepareVideoCamera");
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // Unlocking lets MediaRecorder take the camera; stopRecording, a failed start and
        // pauseCamera lock it back.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // 选择可用的最高视频质量
        CamcorderProfile profile = null;
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }

        if (profile != null) {
            mediaRecorder.setProfile(profile);
        }
        mediaRecorder.setOrientationHint(90);

        // 设置保存位置
        Log.d("CameraPreview", "prepareVideo-orientation:" + orientationTracker.getOrientation());
        String videoPath = ImageFileUtil.getOutputMediaPath(2, getContext());
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.prepare();

        // 将视频加入系统媒体库
        addToMediaStore(getContext(), true, new File(videoPath), 0);
        Log.d("CameraPreview", "exit prepareVideoCamera");
    }

    /**
     * 点击了拍照按钮
     */
    public void takePicturePressed() {
        // Bursts come from preferences. An interval of 2 and a count of 5 call startBurst(2000,
        // 5), giving shots at 0, 2, 4, 6 and 8 seconds and a stop tick at 10. A count of 0 or less
        // takes the burst branch, and its first tick already exceeds the limit, so no photo is
        // taken.
        Log.d("CameraPreview", "enter takePicturePressed");
        if (camera == null) {
            Log.d("CameraPreview", "camera not available");
            captureState = STATE_IDLE;
            return;
        }
        // 若当前正在拍照，则提示
        if (captureState == STATE_TAKING_PHOTO) {
            Log.d("CameraPreview", "currently taking photo ...");
            return;
        }

        // A second press during a burst cancels it instead of starting another.
        if (captureState == STATE_TIMER) {
            // 取消连拍
            burstTask.cancel();
            captureState = STATE_IDLE;
            Log.d("CameraPreview", "cancelled camera timer");
            Toast.makeText(getContext(), "Cancelled timer", Toast.LENGTH_SHORT).show();
            return;
        }

        // 拍摄时间间隔
        long burstInterval = preferences.getInt("preference_burst_interval", 0) * 1000;
        // 单次拍摄张数
        int burstMode = preferences.getInt("preference_burst_mode", 1);

        // The interval preference is in seconds; it is multiplied by 1000 as an int before being
        // widened to long.
        Log.d("CameraPreview", "连拍间隔" + burstInterval + ",连拍张数：" + burstMode);

        // 拍摄
        if (burstMode == 1) {
            // 单拍
            focusThenCapture();
            // The state returns to idle at once, even while the shot may still wait on autofocus;
            // the JPEG callback's startPreview later sets PREVIEW.
            captureState = STATE_IDLE;
        } else {
            // TIMER is set before the task starts, so a press or closeCamera during the burst
            // finds it and cancels the task.
            captureState = STATE_TIMER;
            // 启动连拍任务
            startBurst(burstInterval, burstMode);
        }
        Log.d("CameraPreview", "exit takePicturePressed");
    }

    /**
     * 设置闪光灯模式
     *
     * @param mode 闪光灯模式：off,on,torch,auto
     */
    public void setFlashMode(String mode) {
        // The field keeps the requested mode even when the camera falls back to auto, so the flash
        // restored after each autofocus is the requested one when supported.
        flashMode = mode;
        setCameraFlashMode(mode);
    }

    /**
     * 切换镜头
     */
    public void switchCamera() {
        // Cycles camera ids modulo the count, for example 0, 1, 0 with two cameras. For the 200 ms
        // between close and reopen, camera is null, so presses only log and return.
        Log.d("CameraPreview", "switchCamera()");
        // 当前正在拍照
        if (captureState == STATE_TAKING_PHOTO) {
            Log.d("CameraPreview", "currently taking a photo");
            return;
        }

        int count = Camera.getNumberOfCameras();
        // With one camera or none, nothing changes.
        if (count <= 1) return;
        Log.d("CameraPreview", "found " + count + " cameras");
        closeCamera();
        cameraId = (cameraId + 1) % count;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Toast.makeText(getContext(), R.string.switch_camera_front, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.switch_camera_back, Toast.LENGTH_SHORT).show();
        }
        // 延迟200ms后重新打开镜头
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        }, 200);
    }

    /**
     * 暂停相机预览
     */
    public void pauseCamera() {
        // The camera is released here and reopened by resumeCamera or surfaceCreated.
        Log.d("CameraPreview", "enter onPause");
        // While recording, the recorder is reset, released and cleared, so the next recording
        // prepares a new one, and the camera is locked back before closeCamera releases it.
        if (captureState == STATE_RECORDING) {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (camera != null) {
                camera.lock();
            }
        }
        orientationTracker.disable();
        closeCamera();
        Log.d("CameraPreview", "exit onResume");
    }

    /**
     * 继续相机预览
     */
    public void resumeCamera() {
        // If surfaceCreated also runs after this, openCamera finds the camera open and runs the
        // setup a second time.
        Log.d("CameraPreview", "enter onResume");
        orientationTracker.enable();
        openCamera();
        Log.d("CameraPreview", "exit onResume");
    }

    /**
     * 是否正在录像
     *
     * @return true/false
     */
    public boolean isRecording() {
        // True only between startRecording and stopRecording, a failed start, or a pause; those
        // paths reset the state.
        return captureState == STATE_RECORDING;
    }

    /**
     * 开始录像
     */
    public void startRecording() {
        // The state is set before preparing, so isRecording is already true during setup. Only
        // IllegalStateException and IOException are handled here.
        Log.d("CameraPreview", "enter startRecording");
        captureState = STATE_RECORDING;
        // 准备录像参数
        try {
            prepareVideoRecorder();
            // 开始录像
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            // On failure, the recorder is released and cleared, the camera is locked again so the
            // app regains it, and the state leaves recording.
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            captureState = STATE_IDLE;
            Log.d("CameraPreview", "Illegal State Exception", e);
        } catch (IOException e) {
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            captureState = STATE_IDLE;
            Log.d("CameraPreview", "IO Exception", e);
            e.printStackTrace();
        }
        Log.d("CameraPreview", "exit startRecording");
    }

    /**
     * 停止录像
     */
    public void stopRecording() {
        Log.d("CameraPreview", "enter stopRecording");
        // The order matters: stop, reset, then release. The field is then cleared so the next
        // prepare creates a new recorder. stop throws when nothing was recorded yet, e.g. right
        // after the start; the recorder is released and the camera locked all the same.
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.d("CameraPreview", "stop failed", e);
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        // Locking gives the camera back to this class so later preview and capture calls can use
        // it.
        camera.lock();
        captureState = STATE_IDLE;
        Log.d("CameraPreview", "exit stopRecording");
    }

    /**
     * 覆写点击处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true consumes every touch, so the event does not reach parent views; nothing
        // here reacts to it.
        return true;
    }

    /**
     * 设置拍照时的监听器
     * @param listener  照片监听器
     */
    public void setPhotoSurface(ImageCallback listener){
        // Must be set before the first photo completes, because the JPEG callback calls the
        // listener without a null check.
        photoListener = listener;
    }

    /**
     * 覆写SurfaceHolder.Callback方法
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Opening waits for surface creation because setPreviewDisplay needs a live surface.
     * SurfaceView sets willNotDraw by default, and clearing it lets the view's own drawing run.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPreview", "enter surfaceCreated");
        orientationTracker.enable();
        openCamera();
        setWillNotDraw(false);
        Log.d("CameraPreview", "exit surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceChanged does nothing, so only destruction and creation close and reopen the
        // camera; a size change keeps the current preview.
        Log.d("CameraPreview", "enter surfaceDestroyed");
        closeCamera();
        Log.d("CameraPreview", "exit surfaceDestroyed");
    }

}
