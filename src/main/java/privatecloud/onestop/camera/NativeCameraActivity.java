/*
 * Runs a full-screen Camera2 camera. It picks a lens on the chosen side, streams a preview into a
 * TextureView, takes JPEG photos through a focus queue or an extension session, records MP4 video
 * with MediaRecorder, and scans QR codes from either preview bitmaps or a YUV analysis stream.
 * Captured bytes go to private files that carry an owner record, and a single disk thread passes
 * them to CaptureQueue.importNative; the result updates the thumbnail and the extras returned to
 * the caller. Almost all state lives on the main thread. An integer generation, bumped by open and
 * closeCamera, lets camera, session and timer callbacks drop themselves when they belong to an
 * earlier camera. Setup runs open, then configure, then either tryExtension or a regular session,
 * and a configuration failure steps down through analysis-off, maximum-off, compatibility and 30
 * fps fallbacks before it gives up.
 */
package privatecloud.onestop.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Nearly every field is read and written on the main looper. The exceptions are unsavedPhotos,
 * which receivePhoto fills on the main thread while the disk thread reads and removes entries, and
 * the QR counters and diagnostic text, which the QR worker also writes.
 */
public final class NativeCameraActivity extends Activity {
  /**
   * Camera, session, ImageReader and MediaRecorder callbacks are all delivered on this handler,
   * and worker results are posted back through it, so field updates happen on one thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so photo writes, imports, retries and the offline-file pass run one at a time
   * in submission order. Each reports back to the UI through ui.post.
   */
  private final ExecutorService disk = Executors.newSingleThreadExecutor();
  /**
   * Two threads decode thumbnails, so results can finish out of order; thumbnailGeneration decides
   * which one is allowed to show.
   */
  private final ExecutorService thumbnails = Executors.newFixedThreadPool(2);
  /**
   * Incremented by every thumbnail request in updateRecentPhoto and capturedThumbnail. A decoded
   * bitmap is shown only if the counter still equals the value taken when its request began; an
   * older decode that finishes late is recycled instead.
   */
  private long thumbnailGeneration = 0;
  /**
   * Path of the most recently captured photo file whose bytes fed the thumbnail. importFile and
   * failedFile compare against it so that only this capture changes the Saving, Saved or Retry
   * save label; empty means no capture owns the thumbnail.
   */
  private String thumbnailCapture = "";
  private FrameLayout stage;
  private QrOutline qrOutline;
  private TextureView texture;
  private ImageReader reader;
  private ImageReader analysisReader;
  private View shutterVeil;
  private ShutterClick shutterSound;
  private AlertDialog cameraSettings;
  private Toast cameraToast;
  private Surface previewSurface;
  private CameraDevice camera;
  private CameraCaptureSession session;
  private CameraExtensionSession extension;
  private CaptureRequest.Builder previewRequest;
  private MediaRecorder recorder;
  private CameraManager manager;
  private CameraCharacteristics characteristics;
  private String cameraId;
  /**
   * largestPhoto is only reported in the camera details. photoSize sizes the JPEG ImageReader,
   * previewSize sizes the TextureView buffer and sets the aspect used for preview scaling, and
   * videoSize is chosen by startRecording.
   */
  private Size largestPhoto, photoSize, previewSize, videoSize;
  /**
   * basicFallback is the compatibility ladder step: it caps photos near 5 MP and video at 1280 ×
   * 720 with 30 fps, disables video stabilization, and restart folds it into extensionDisabled.
   * videoMode is persisted and decides which surfaces configure adds.
   */
  private boolean basicFallback, videoMode;
  private Range<Integer> recordingFpsRange;
  /**
   * Private capture files whose save or import failed, plus files found in onCreate whose owner
   * record matches this device and origin. While it is non-empty, leave shows a dialog instead of
   * finishing, and the settings recovery button becomes Retry saving.
   */
  private final ArrayList<File> failed = new ArrayList<>();
  private String device, origin;
  /**
   * front picks the lens side. active is true only from a completed onResume, or a successful
   * unlock, until onPause. opening blocks a second open while openCamera is in flight.
   * recordStarting covers the gap from startRecording until recorder.start runs in onConfigured.
   */
  private boolean front, active, opening, recordStarting, recording, closing;
  /**
   * timerSeconds cycles 0, 3, 10, 0. Every cancel or pause increments countdownGeneration, and a
   * countdown runnable stops as soon as its captured value no longer matches.
   */
  private int timerSeconds = 0, countdownGeneration = 0;
  private boolean counting = false, qrEnabled = true;
  private Button shutter, more, qrResult;
  private TextView quality, shutterLabel, status, focusIndicator, recentStatus;
  private Button flip, review, photoModeButton, videoModeButton;
  /**
   * Offers scanQr a chance every 650 ms while the activity is active, in addition to the per-frame
   * onSurfaceTextureUpdated calls. scanQr does its own rate limiting, so the two sources do not
   * double the scan rate. Once active turns false the loop stops rescheduling itself, and onResume
   * removes any queued copy before it posts again, so only one loop runs.
   */
  private final Runnable qrClock = new Runnable() {
    @Override
    public void run() {
      if (!active) {
        return;
      }
      scanQr();
      ui.postDelayed(this, 650);
    }
  };
  /**
   * qrBusy allows one decode in flight across both scan paths. focusPending is true from
   * pumpPhotos starting a regular photo until the frame that satisfies the focus check calls
   * capturePhoto, or until the three-second watchdog in refocus gives up.
   */
  private boolean qrBusy = false, focusPending = false;
  private long lastQrFrame = 0;
  private long lastQrSeen = 0;
  /**
   * qrText is the last decoded code. qrButtonTap holds the text seen when the result button was
   * pressed, so the click still opens that code even if qrText was cleared or replaced before the
   * finger lifted.
   */
  private String qrText = "", qrButtonTap = "";
  /**
   * A separate single worker keeps QR decoding from ever queuing behind disk writes on the disk
   * executor.
   */
  private final ExecutorService qrWorker = Executors.newSingleThreadExecutor();
  private ImageButton recentPhoto;
  /**
   * Diagnostic strings shown by qualityDetails. capturePhoto sets submittedPhotoMode, and
   * receivePhoto copies it into lastPhotoMode and persists it when the image actually arrives.
   */
  private String extensionReport = "Not queried", selectedEnhancement = "", submittedPhotoMode = "";
  private String lastPhotoMode = "No photo received yet", enhancementFailure = "None";
  private int exposureCompensation = 0;
  private SeekBar zoomBar;
  /**
   * preferResolution is persisted and steers photo size selection and extension use. Once
   * analysisDisabled is set by a failed analysis stream it stays true for the life of the
   * activity, and QR scanning then relies on preview bitmaps.
   */
  private boolean preferResolution = false, analysisDisabled = false;
  /**
   * While analysis frames keep arriving, lastAnalysisFrame makes scanQr skip the bitmap path for
   * two seconds after each one. qrFrames and qrDecoded are counters for the details report.
   */
  private long lastAnalysisFrame = 0, qrFrames = 0, qrDecoded = 0;
  private String qrDiagnostic = "Waiting for camera frames";
  private long backgroundAt = 0;
  private boolean needsUnlock = false;
  private String lastUri = "", lastName = "", lastType = "", lastCaptureId = "";
  /**
   * Holds shutter presses that have not yet become capture requests. takePhoto offers into it,
   * pumpPhotos asks it to begin a shot, and lightMeter and refocus report focus frames, retriggers
   * and expiry to it.
   */
  private final PhotoShutterQueue photoShots = new PhotoShutterQueue();
  /**
   * Exit flags copied into the result intent by leave. retryRecord makes the next successful
   * preview configuration start recording again, which is used after a permission grant or a
   * recording fallback.
   */
  private boolean menuExit = false, connectionExit = false, retryRecord = false;
  private long photoAttempt = 0;
  /**
   * awaitingPhotos counts still-capture requests submitted but not yet delivered as an Image.
   * darkFrames is the running counter kept by CaptureQuality.darkFrames from metered exposure and
   * ISO.
   */
  private int awaitingPhotos = 0, darkFrames = 0;
  /**
   * Counts captures that are started but not yet imported or failed. capturePhoto, stopRecording
   * and retryFiles raise it; import completion, save failure, capture failure and closeCamera
   * lower it, never below zero. Mode, flip, menu, zoom and leave are refused while it is above
   * zero.
   */
  private volatile int pending = 0;
  /**
   * Bumped by every open and closeCamera. Camera, session, QR and timer callbacks capture it and
   * do nothing when it has moved on, so a late callback cannot touch a newer camera.
   */
  private int generation = 0;
  private boolean portrait = false;
  private String capturePreset = "photo", captureFilter = "Original";
  /**
   * A fresh Object whose identity tags the AF-start request of a photo focus. lightMeter compares
   * by reference, so only completions of that exact request mark the trigger frame.
   */
  private Object photoFocusToken;
  private final Runnable hideFocus = () -> {
    if (focusIndicator != null) {
      focusIndicator.setVisibility(View.GONE);
    }
  };
  /**
   * allowLowLight is the user's switch. nightRequested makes tryExtension, through
   * CaptureQuality.enhancement, ask for Night; importFile and failedFile clear it after the night
   * shot finishes unless explicitNight is set.
   */
  private boolean allowLowLight = false, nightRequested, explicitNight = false;
  /**
   * True when photoSize came from the maximum-resolution stream map. It then changes the session
   * layout, the sensor pixel mode and the active array used for metering and crop.
   */
  private boolean maximumResolution = false;
  /**
   * Set after a maximum-resolution configuration fails, and while portrait is on, so open stops
   * choosing the maximum sensor size.
   */
  private boolean maximumDisabled = false;
  /**
   * extensionDisabled keeps configure away from tryExtension until flip, mode or resolution
   * changes reset it. lowLight is derived from darkFrames on each frame. shootAfterOpen makes the
   * next configured session take a photo by itself.
   */
  private boolean extensionDisabled, lowLight, shootAfterOpen;
  /**
   * Each refocus increments this counter, and the delayed release or watchdog acts only if no
   * newer refocus has started since.
   */
  private long focusSequence;
  /**
   * Normalized sensor point from the last tap, turned into AF and AE regions by applyMetering;
   * null means no tap region. closeCamera resets it.
   */
  private float[] meteringPoint;
  /**
   * Zoom ratio, clamped to minZoom..maxZoom by open and setZoom. It is applied as
   * CONTROL_ZOOM_RATIO, or as a centered crop where that key is not available.
   */
  private float zoom = 1f;
  private OrientationEventListener orientationListener;
  private CaptureLocation locations;
  /**
   * Location snapshot for extension captures. The extension branch of capturePhoto never calls
   * automatic, which is what sets JPEG_GPS_LOCATION, so savePhoto tags the file with this value
   * instead.
   */
  private Location enhancedLocation;
  private File movie;
  private long recordingStarted;
  /**
   * saved is the number of imports completed in this session and is returned to the caller.
   * missedPhotos counts queued photos dropped by the focus watchdog and is shown under the
   * shutter.
   */
  private int saved = 0, missedPhotos = 0;
  /**
   * Set after a 60 fps recording attempt fails, so later attempts only try 30 fps.
   */
  private boolean force30 = false;
  private int videoFps = 30;
  private Long meteredExposure;
  private Integer meteredIso, afState, aeState;
  private String cameraReport = "", lastQuality = "";
  /**
   * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener; used for JPEG
   * orientation and the recorder orientation hint.
   */
  private int deviceDegrees = 0;
  /**
   * JPEG bytes keyed by output file path, from receivePhoto until savePhoto finishes the write.
   * Bytes stay here after a failed write, so retryFiles and viewOfflineFiles can write them again.
   * With three entries, new shots are held back.
   */
  private final ConcurrentHashMap<String, byte[]> unsavedPhotos = new ConcurrentHashMap<>();
  /**
   * Refreshes the recording timer twice a second from recordingStarted. For example, 125 elapsed
   * seconds give 2 minutes and 5 seconds, shown as "● 2:05". The loop ends as soon as recording is
   * false.
   */
  private final Runnable clock = new Runnable() {
    @Override
    public void run() {
      if (!recording) {
        return;
      }
      long elapsed = (SystemClock.elapsedRealtime() - recordingStarted) / 1000;
      status.setVisibility(View.VISIBLE);
      status.setText(String.format(Locale.US, "● %d:%02d", elapsed / 60, elapsed % 60));
      ui.postDelayed(this, 500);
    }
  };

  /**
   * Registered on the repeating preview request and on every single capture from refocus and
   * releaseFocus. It tracks AF and AE state, metered exposure and low light, and it fires the
   * queued photo once focus settles.
   */
  private final CameraCaptureSession.CaptureCallback lightMeter = new CameraCaptureSession.CaptureCallback() {
    @Override
    public void onCaptureCompleted(
        CameraCaptureSession completedSession, CaptureRequest request, TotalCaptureResult result) {
      // A closed session can still deliver completions; those are ignored so they cannot change
      // state or fire a capture for the new session.
      if (completedSession != session) {
        return;
      }
      aeState = result.get(CaptureResult.CONTROL_AE_STATE);
      Integer previousAf = afState;
      afState = result.get(CaptureResult.CONTROL_AF_STATE);
      // The indicator is touched only when the AF state changes, so identical repeating frames do
      // not keep rescheduling hideFocus.
      if (!Objects.equals(previousAf, afState)) {
        // AF states are grouped here. A passive or active scan shows the autofocusing label, and a
        // lock without focus or a passive unfocused state the refocus hint; any other state except
        // inactive shows In focus and hides after one second, and null or inactive hides the
        // indicator at once.
        boolean scanning = Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN).equals(afState)
            || Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN).equals(afState);
        boolean focused = Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED).equals(afState)
            || Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED).equals(afState);
        ui.removeCallbacks(hideFocus);
        focusIndicator.setText(
            scanning ? "Autofocusing · hold steady" : focused ? "Tap to refocus" : "In focus");
        focusIndicator.setVisibility(
            afState == null || afState == CameraMetadata.CONTROL_AF_STATE_INACTIVE
                ? View.GONE : View.VISIBLE);
        if (!scanning && !focused) {
          ui.postDelayed(hideFocus, 1000);
        }
      }
      Long metered = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
      Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
      meteredExposure = metered;
      meteredIso = iso;
      // Exposure and ISO from each frame feed the dark-frame counter. Once it reaches 6, lowLight
      // becomes true, and capturePhoto may then switch to a Night extension.
      darkFrames = CaptureQuality.darkFrames(darkFrames, metered, iso);
      lowLight = darkFrames >= 6;
      // Only the completion of the tagged AF-start request tells the queue which frame number the
      // focus trigger landed on.
      if (focusPending && request.getTag() == photoFocusToken) {
        photoShots.triggered(result.getFrameNumber());
      }
      // From then on, each frame asks the queue whether focus is done for this frame, given
      // photoReady. focusPending is cleared before capturePhoto, so the next frame cannot fire a
      // second shot.
      if (focusPending && photoShots.focused(result.getFrameNumber(), photoReady(), false)) {
        focusPending = false;
        photoFocusToken = null;
        capturePhoto();
      }
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Screenshots and screen recording of the camera screen are blocked unless the caller passes
    // the screenshots extra; applyScreenshotPolicy re-applies this on resume and pause.
    if (!getIntent().getBooleanExtra("screenshots", false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // origin and device identify whose captures these are. They are written into every owner
    // record and compared when leftover files are picked up below.
    origin = getSharedPreferences("settings", MODE_PRIVATE).getString("origin", "");
    device = getSharedPreferences("settings", MODE_PRIVATE).getString("deviceId", "");
    allowLowLight = getPreferences(MODE_PRIVATE).getBoolean("allowLowLight", false);
    preferResolution = getPreferences(MODE_PRIVATE).getBoolean("preferResolution", false);
    qrEnabled = getPreferences(MODE_PRIVATE).getBoolean("qrEnabled", true);
    front = getPreferences(MODE_PRIVATE).getBoolean("front", false);
    videoMode = getPreferences(MODE_PRIVATE).getBoolean("video", false);
    manager = getSystemService(CameraManager.class);
    lastPhotoMode = getPreferences(MODE_PRIVATE).getString("lastPhotoMode", "No photo received yet");
    // An unlock prompt is owed only when the lock extra is set, and then only on recreation from
    // saved state or when the caller explicitly asks for it. For example, lock true with a
    // non-null state bundle makes onResume show the prompt before opening the camera.
    needsUnlock =
        (state != null || getIntent().getBooleanExtra("requireUnlock", false))
            && getIntent().getBooleanExtra("lock", false);
    locations = new CaptureLocation(this);
    makeUi();
    shutterSound = new ShutterClick(this);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    restoreRecentPhoto();
    // Rounds the sensor angle to the nearest quarter turn. For example, 44 gives (89 / 90) × 90 =
    // 0, 46 gives 90, and 350 gives 360 % 360 = 0; unknown readings keep the last value.
    orientationListener = new OrientationEventListener(this) {
      @Override
      public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
          return;
        }
        deviceDegrees = ((degrees + 45) / 90 * 90) % 360;
      }
    };
    // Picks up non-empty capture files left in private storage from earlier runs. Their names
    // match the random UUID names used by receivePhoto and startRecording. A file is adopted only
    // when its .owner record names the same device and origin; an unreadable record is skipped
    // silently.
    File[] files = getFilesDir().listFiles();
    if (files != null) {
      for (File file : files) {
        if (!file.getName().matches("native-[a-f0-9-]+\\.(jpg|mp4)") || file.length() <= 0) {
          continue;
        }
        try {
          JSONObject owner = CaptureQueue.read(new File(file.getPath() + ".owner"));
          if (device.equals(owner.optString("device")) && origin.equals(owner.optString("origin"))) {
            failed.add(file);
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Converts density-independent units to pixels with rounding; for example, at density 2.75,
   * dp(16) = 44.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * A rounded, filled background; radius is in dp.
   */
  private GradientDrawable background(int color, int radius) {
    GradientDrawable rounded = new GradientDrawable();
    rounded.setColor(color);
    rounded.setCornerRadius(dp(radius));
    return rounded;
  }

  /**
   * Common style for all text buttons: white 13 sp text, no forced minimum width, and a dark
   * rounded pill background.
   */
  private Button button(String label) {
    Button value = new Button(this);
    value.setText(label);
    value.setTextColor(Color.WHITE);
    value.setTextSize(13);
    value.setAllCaps(false);
    value.setMinWidth(0);
    value.setMinimumWidth(0);
    value.setPadding(dp(8), 0, dp(8), 0);
    value.setBackground(background(0xdd232936, 24));
    return value;
  }

  private void makeUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    // The root is padded by the system bar and display cutout insets, so the stage never sits
    // under them. API 30 and later read typed insets, and older versions use the legacy getters.
    // The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener(
        (ignored, insets) -> {
          int left, top, right, bottom;
          if (Build.VERSION.SDK_INT >= 30) {
            Insets bars =
                insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = bars.left;
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
          } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
          }
          root.setPadding(left, top, right, bottom);
          return insets;
        });
    root.requestApplyInsets();

    stage = new FrameLayout(this);
    root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    texture = new TextureView(this);
    stage.addView(texture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Drives the camera lifecycle from the view. When the surface becomes available the camera
    // opens. When it is destroyed the camera closes, and true lets the view release the
    // SurfaceTexture. A size change recomputes the preview matrix, and every new frame offers a QR
    // scan.
    texture.setSurfaceTextureListener(
        new TextureView.SurfaceTextureListener() {
          @Override
          public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            open();
          }

          @Override
          public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            closeCamera();
            return true;
          }

          @Override
          public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            transform();
          }

          @Override
          public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            scanQr();
          }
        });
    // Each scale step multiplies the current zoom, and setZoom clamps the result to the camera's
    // range.
    ScaleGestureDetector pinch =
        new ScaleGestureDetector(
            this,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
              @Override
              public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
              }
            });
    // A one-element array so the lambdas can share it. It keeps the QR text under the finger at
    // touch-down, so a tap opens the code that was outlined then, even if detection changes before
    // the finger lifts.
    String[] tappedQr = new String[] {""};
    GestureDetector tap =
        new GestureDetector(
            this,
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onDown(MotionEvent event) {
                // The hit test uses the outline box from the last draw, widened by 20 dp on each
                // side.
                tappedQr[0] =
                    qrOutline.hit(event.getX(), event.getY()) ? qrText : "";
                return true;
              }

              @Override
              public boolean onSingleTapUp(MotionEvent event) {
                String qr = tappedQr[0];
                tappedQr[0] = "";
                if (!qr.isEmpty()) {
                  showQrLink(qr);
                } else {
                  // Taps outside a detected code set a tap-to-focus point instead.
                  focusAt(event.getX(), event.getY());
                }
                return true;
              }
            });
    // Pinch and tap each get every event. A second pointer or a cancel clears the pending QR tap,
    // so a pinch never ends by opening a link. Returning true keeps the whole gesture coming to
    // this view.
    texture.setOnTouchListener(
        (view, event) -> {
          if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            tappedQr[0] = "";
          }
          pinch.onTouchEvent(event);
          tap.onTouchEvent(event);
          return true;
        });
    qrOutline = new QrOutline(this);
    stage.addView(qrOutline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Full-frame white overlay that shutterFeedback flashes to 0.9 alpha and fades out over 240
    // ms; it is not clickable, so touches pass through to the preview.
    shutterVeil = new View(this);
    shutterVeil.setBackgroundColor(Color.WHITE);
    shutterVeil.setAlpha(0f);
    shutterVeil.setClickable(false);
    stage.addView(shutterVeil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(12), dp(8), dp(12), 0);
    stage.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(60), Gravity.TOP));

    Button menu = button("☰ Menu");
    menu.setContentDescription("Open app menu");
    top.addView(menu, new LinearLayout.LayoutParams(dp(88), dp(44)));
    menu.setOnClickListener(ignored -> openMenu());
    quality = new TextView(this);
    quality.setGravity(Gravity.CENTER);
    quality.setTextColor(Color.WHITE);
    quality.setTextSize(12);
    top.addView(quality, new LinearLayout.LayoutParams(0, dp(44), 1));
    quality.setVisibility(View.INVISIBLE);

    // Created hidden, but the same 0, 3, 10 second cycle is also offered from the settings dialog.
    Button timerButton = button("◷ Off");
    timerButton.setContentDescription("Capture timer");
    timerButton.setVisibility(View.GONE);
    top.addView(timerButton, new LinearLayout.LayoutParams(dp(68), dp(44)));
    timerButton.setOnClickListener(
        v -> {
          timerSeconds = timerSeconds == 0 ? 3 : timerSeconds == 3 ? 10 : 0;
          timerButton.setText("◷ " + (timerSeconds == 0 ? "Off" : timerSeconds + "s"));
        });
    more = button("⚙");
    more.setContentDescription("Camera options");
    top.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
    more.setOnClickListener(ignored -> options());
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(13);
    status.setGravity(Gravity.CENTER);
    status.setBackground(background(0xcc171a22, 16));
    FrameLayout.LayoutParams statusLayout =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    statusLayout.topMargin = dp(74);
    statusLayout.leftMargin = dp(24);
    statusLayout.rightMargin = dp(24);
    status.setPadding(dp(10), dp(8), dp(10), dp(8));
    stage.addView(status, statusLayout);
    status.setVisibility(View.GONE);

    focusIndicator = new TextView(this);
    focusIndicator.setTextColor(Color.WHITE);
    focusIndicator.setTextSize(13);
    focusIndicator.setGravity(Gravity.CENTER);
    focusIndicator.setBackground(background(0xcc171a22, 16));
    focusIndicator.setPadding(dp(10), dp(6), dp(10), dp(6));
    FrameLayout.LayoutParams focusLayout =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    stage.addView(focusIndicator, focusLayout);
    focusIndicator.setVisibility(View.GONE);

    qrResult = button("");
    qrResult.setVisibility(View.GONE);
    qrResult.setMaxLines(2);
    qrResult.setEllipsize(TextUtils.TruncateAt.END);
    qrResult.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(40));
    // Returns false so the normal click still fires. At press it records the text on screen; a
    // cancel, or a release outside the button, clears it so a later click cannot reuse stale text.
    qrResult.setOnTouchListener(
        (view, event) -> {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            qrButtonTap = qrText;
          } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
              || (event.getActionMasked() == MotionEvent.ACTION_UP && !view.isPressed())) {
            qrButtonTap = "";
          }
          return false;
        });
    // Prefers the text captured at press time, then the current text. With no code it refocuses
    // when scanning is on.
    qrResult.setOnClickListener(
        ignored -> {
          String qr = qrButtonTap.isEmpty() ? qrText : qrButtonTap;
          qrButtonTap = "";
          if (!qr.isEmpty()) {
            showQrLink(qr);
          } else if (qrEnabled) {
            refocus();
          }
        });
    refreshQr();

    LinearLayout bottom = new LinearLayout(this);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setGravity(Gravity.CENTER);
    bottom.setPadding(dp(16), dp(10), dp(16), dp(16));
    bottom.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, 0xdd090b10}));
    FrameLayout.LayoutParams bottomLayout =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    stage.addView(bottom, bottomLayout);
    LinearLayout.LayoutParams qrLayout =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
    qrLayout.gravity = Gravity.CENTER_HORIZONTAL;
    qrLayout.bottomMargin = dp(10);
    bottom.addView(qrResult, qrLayout);

    LinearLayout modes =
        new LinearLayout(this);
    modes.setGravity(Gravity.CENTER);
    bottom.addView(modes);
    photoModeButton = button("Photo");
    videoModeButton = button("Video");
    for (Button mode : new Button[] {photoModeButton, videoModeButton}) {
      LinearLayout.LayoutParams layout =
          new LinearLayout.LayoutParams(dp(96), dp(48));
      layout.setMargins(dp(4), 0, dp(4), 0);
      modes.addView(mode, layout);
    }
    photoModeButton.setOnClickListener(ignored -> selectMode(false));
    videoModeButton.setOnClickListener(ignored -> selectMode(true));
    updateModeButtons();

    // The real maximum is set in open from the camera's zoom range, at 100 steps per 1× of zoom.
    zoomBar = new SeekBar(this);
    zoomBar.setMax(300);
    bottom.addView(zoomBar, new LinearLayout.LayoutParams(dp(260), dp(12)));
    zoomBar.setVisibility(View.INVISIBLE);
    zoomBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
            if (user) {
              // Only user drags change zoom; setZoom's own setProgress call does not feed back
              // here. For example, with a minimum of 0.6 and progress 140, zoom becomes 0.6 + 1.4
              // = 2.0.
              setZoom(minZoom() + value / 100f);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER);
    bottom.addView(controls);
    flip = button("↻\n" + (front ? "Front" : "Rear"));
    flip.setContentDescription("Switch front or rear camera");
    // Refused while recording or while a capture is pending. Otherwise it resets the per-lens
    // choices (portrait, night, maximum, extension, compatibility, zoom), persists the side and
    // restarts the camera.
    flip.setOnClickListener(
        ignored -> {
          if (recording || recordStarting || pending > 0) {
            return;
          }
          portrait = false;
          explicitNight = false;
          nightRequested = false;
          maximumDisabled = false;
          front = !front;
          getPreferences(MODE_PRIVATE).edit().putBoolean("front", front).apply();
          zoom = 1f;
          extensionDisabled = false;
          basicFallback = false;
          restart();
        });

    recentPhoto = new ImageButton(this);
    recentPhoto.setContentDescription("View local images saved on this phone");
    recentPhoto.setImageResource(android.R.drawable.ic_menu_gallery);
    recentPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
    recentPhoto.setBackground(background(0xdd232936, 16));
    recentPhoto.setClipToOutline(true);
    LinearLayout recent = new LinearLayout(this);
    recent.setOrientation(LinearLayout.VERTICAL);
    recent.setGravity(Gravity.CENTER);
    recent.addView(recentPhoto, new LinearLayout.LayoutParams(dp(56), dp(56)));
    recentStatus = new TextView(this);
    recentStatus.setText("Photos &\nvideos");
    recentStatus.setTextColor(Color.WHITE);
    recentStatus.setTextSize(11);
    recentStatus.setGravity(Gravity.CENTER);
    recent.addView(recentStatus);
    // The thumbnail, its label container and the library button all leave with creative set to
    // false.
    recent.setOnClickListener(ignored -> leave(false));
    controls.addView(recent, new LinearLayout.LayoutParams(dp(76),
        ViewGroup.LayoutParams.WRAP_CONTENT));
    recentPhoto.setOnClickListener(ignored -> leave(false));
    shutter = button("●");
    shutter.setTextSize(35);
    shutter.setTextColor(Color.BLACK);
    shutter.setBackground(background(Color.WHITE, 48));
    LinearLayout.LayoutParams shutterLayout =
        new LinearLayout.LayoutParams(dp(76), dp(76));
    shutterLayout.setMargins(dp(22), dp(6), dp(22), dp(6));
    controls.addView(shutter, shutterLayout);
    shutter.setOnClickListener(ignored -> timedCapture());
    shutterLabel = new TextView(this);
    shutterLabel.setTextColor(Color.WHITE);
    shutterLabel.setTextSize(13);
    shutterLabel.setGravity(Gravity.CENTER);
    bottom.addView(shutterLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(24)));
    review = button("Library");
    controls.addView(flip, new LinearLayout.LayoutParams(dp(72), dp(56)));
    review.setOnClickListener(ignored -> leave(false));
  }

  /**
   * Ignored when the mode is unchanged or while recording or a capture is pending. Otherwise it
   * clears portrait, night and maximum state, persists the mode and restarts, so configure can
   * build the session for the new mode.
   */
  private void selectMode(boolean video) {
    if (videoMode == video || recording || recordStarting || pending > 0) {
      return;
    }
    portrait = false;
    explicitNight = false;
    nightRequested = false;
    maximumDisabled = false;
    videoMode = video;
    getPreferences(MODE_PRIVATE).edit().putBoolean("video", videoMode).apply();
    updateModeButtons();
    restart();
  }

  private void updateModeButtons() {
    for (Button mode : new Button[] {photoModeButton, videoModeButton}) {
      // Exactly one of the two buttons is selected, and it shows black text on white.
      // Accessibility text and, on API 30 and later, a state description announce the selection.
      boolean selected = mode == videoModeButton ? videoMode : !videoMode;
      mode.setSelected(selected);
      mode.setTextColor(selected ? Color.BLACK : Color.WHITE);
      mode.setBackground(background(selected ? Color.WHITE : 0xdd232936, 24));
      mode.setContentDescription(
          (mode == videoModeButton ? "Video mode" : "Photo mode") + (selected ? ", selected" : ""));
      if (Build.VERSION.SDK_INT >= 30) {
        mode.setStateDescription(selected ? "Selected" : "Not selected");
      }
    }
  }

  private void refreshQr() {
    // The outline is cleared whenever scanning is off, in video, while recording, or with no code.
    // The result button is visible only when all of those allow it and a code is present.
    if (qrOutline != null && (!qrEnabled || videoMode || recording || qrText.isEmpty())) {
      qrOutline.update(null);
    }
    if (qrResult == null) {
      return;
    }
    qrResult.setVisibility(qrEnabled && !videoMode && !recording && !qrText.isEmpty()
        ? View.VISIBLE : View.GONE);
    if (qrText.isEmpty()) {
      qrResult.setText("QR scanner on · Point at a code · Tap to focus");
      qrResult.setContentDescription("QR scanner enabled. Point the camera at a code, or tap to focus.");
    }
  }

  private void scanQr() {
    long clock = SystemClock.elapsedRealtime();
    // A code not seen for more than 7 seconds is forgotten, unless the user is pressing the result
    // button at that moment.
    if (clock - lastQrSeen > 7000 && !qrResult.isPressed()) {
      qrText = "";
      refreshQr();
    }
    // Bitmap scans run only in an active photo preview with no recording, pending capture or
    // decode in flight, at most once every 650 ms, and only while the texture has a surface.
    if (!active || !qrEnabled || videoMode || recording || recordStarting
        || pending > 0 || qrBusy || clock - lastQrFrame < 650 || !texture.isAvailable()) {
      return;
    }
    // The analysis stream is preferred: while its frames arrived within the last 2 seconds, the
    // bitmap path stays idle.
    if (analysisReader != null && clock - lastAnalysisFrame < 2000) {
      return;
    }
    lastQrFrame = clock;
    // Captured so the result can be dropped if the camera was closed or reopened during the
    // decode.
    int expected = generation;
    // Caps the longer side at 1920 pixels. For example, a 3000 × 1400 view gives scale 0.64 and a
    // 1920 × 896 bitmap; smaller views are copied at full size, and each side is at least 1 pixel.
    float scale = Math.min(1f, 1920f / Math.max(texture.getWidth(), texture.getHeight()));
    final Bitmap frame;
    try {
      frame = texture.getBitmap(Math.max(1, Math.round(texture.getWidth() * scale)),
          Math.max(1, Math.round(texture.getHeight() * scale)));
    } catch (RuntimeException ignored) {
      return;
    }
    if (frame == null) {
      return;
    }
    // Set before handing off; cleared on the main thread when the result is posted, or at once if
    // the worker refuses the task.
    qrBusy = true;
    try {
      // On the worker the bitmap is read into ARGB pixels and decoded, then recycled in every
      // case. A decoder exception only updates the diagnostic text.
      qrWorker.execute(() -> {
      NativeQrDecoder.Detection found = null;
      try {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        qrFrames++;
        found = NativeQrDecoder.detect(pixels, width, height);
      } catch (Exception exception) {
        qrDiagnostic = "Preview scan: " + exception.getClass().getSimpleName();
      } finally {
        frame.recycle();
      }
      NativeQrDecoder.Detection result = found;
      // Back on the main thread, busy is cleared first, and results from a closed or changed
      // camera, a disabled scanner or video mode are discarded.
      ui.post(() -> {
        qrBusy = false;
        if (!active || !qrEnabled || videoMode || expected != generation) {
          return;
        }
        // Accepts non-empty text of up to 4096 characters. Web links show their host; any other
        // code shows a generic label.
        if (result != null && result.text != null
            && !result.text.isEmpty() && result.text.length() <= 4096) {
          qrDecoded++;
          qrDiagnostic = "Decoded from preview";
          qrOutline.update(result);
          qrText = result.text;
          lastQrSeen = SystemClock.elapsedRealtime();
          Uri uri = qrUri(qrText);
          qrResult.setText(uri == null ? "QR code · Tap to view"
              : uri.getHost() + " · Tap to open website");
          qrResult.setContentDescription(qrResult.getText());
          qrResult.setVisibility(View.VISIBLE);
        } else if (SystemClock.elapsedRealtime() - lastQrSeen > 2500
            && !qrResult.isPressed()) {
          // When no code has been seen for over 2.5 seconds and the button is not held, the stale
          // result is cleared.
          qrText = "";
          refreshQr();
        }
      });
      });
    } catch (RejectedExecutionException ignored) {
      // The worker refuses tasks once onDestroy has shut it down, so the busy flag is reset and
      // the bitmap recycled here.
      qrBusy = false;
      frame.recycle();
    }
  }

  /**
   * Closing the reader also resets lastAnalysisFrame, so scanQr's bitmap path can take over at
   * once.
   */
  private void closeAnalysis() {
    if (analysisReader != null) {
      try {
        analysisReader.close();
      } catch (Exception ignored) {
      }
      analysisReader = null;
    }
    lastAnalysisFrame = 0;
  }

  private void receiveAnalysis(ImageReader completed) {
    Image image = null;
    try {
      // acquireLatestImage drops older queued frames. The finally block closes every acquired
      // image, including on the early returns, so the three-image reader never fills up.
      image = completed.acquireLatestImage();
      if (image == null || completed != analysisReader || !active || !qrEnabled || videoMode
          || recording || pending > 0 || qrBusy) {
        return;
      }
      // The arrival time is recorded before the 650 ms throttle, so the bitmap path stays
      // suppressed even for frames skipped here.
      long now = SystemClock.elapsedRealtime();
      lastAnalysisFrame = now;
      if (now - lastQrFrame < 650) {
        return;
      }
      lastQrFrame = now;
      final int[] pixels;
      final int imageWidth, imageHeight;
      // The three YUV planes are converted to ARGB pixels here, on the main thread, by
      // QrFrames.color with each plane's strides, so the Image can be closed before the worker
      // runs.
      Image.Plane[] planes = image.getPlanes();
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      ByteBuffer[] buffers =
          new ByteBuffer[] {
            planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer()
          };
      int[] rowStrides =
          new int[] {planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride()};
      int[] pixelStrides =
          new int[] {
            planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride()
          };
      pixels =
          QrFrames.color(buffers, imageWidth, imageHeight, rowStrides, pixelStrides);
      final int frameGeneration = generation;
      final int viewWidth = texture.getWidth();
      final int viewHeight = texture.getHeight();
      // Frame orientation relative to the display. With sensor 90 on the rear lens and the display
      // rotated 90, this gives (90 − 90 + 360) % 360 = 0; front lenses add the rotation instead,
      // and the frame is marked mirrored.
      final int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
      Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      final int orientation =
          ((sensor == null ? 90 : sensor) + (front ? rotation : -rotation) + 360) % 360;
      final boolean mirrored = front;
      qrBusy = true;
      qrFrames++;
      qrDiagnostic = "Scanning camera frames";
      qrWorker.execute(() -> {
        NativeQrDecoder.Detection found = null;
        String diagnostic = "No code decoded in latest frame";
        try {
          NativeQrDecoder.Detection raw =
              NativeQrDecoder.detect(pixels, imageWidth, imageHeight);
          // QrFrames.preview maps the detection from image coordinates into view fractions, using
          // the orientation, mirroring and the view size captured on the main thread.
          found = QrFrames.preview(raw, imageWidth, imageHeight, orientation, mirrored,
              viewWidth, viewHeight);
        } catch (Exception exception) {
          diagnostic = "Camera scan: " + exception.getClass().getSimpleName();
        }
        NativeQrDecoder.Detection result = found;
        String status = diagnostic;
        ui.post(() -> {
          qrBusy = false;
          // Same discard rule as the bitmap path: only results for the current generation, with
          // scanning on in photo mode, are applied.
          if (!active || !qrEnabled || videoMode || frameGeneration != generation) {
            return;
          }
          qrDiagnostic = status;
          if (result != null && result.text != null && !result.text.isEmpty()
              && result.text.length() <= 4096) {
            qrDecoded++;
            qrDiagnostic = "Decoded from camera frame";
            lastQrSeen = SystemClock.elapsedRealtime();
            qrText = result.text;
            qrOutline.update(result);
            Uri uri = qrUri(qrText);
            qrResult.setText(uri == null ? "QR code · Tap to view"
                : uri.getHost() + " · Tap to open website");
            qrResult.setVisibility(View.VISIBLE);
            qrResult.setContentDescription(qrResult.getText());
          } else if (SystemClock.elapsedRealtime() - lastQrSeen > 2500
              && !qrResult.isPressed()) {
            qrText = "";
            refreshQr();
          }
        });
      });
    } catch (Exception exception) {
      // Reached when plane access, conversion or handing the task to the worker fails; the busy
      // flag is released so scanning can continue.
      qrBusy = false;
      qrDiagnostic = "Analysis frame: " + exception.getClass().getSimpleName();
    } finally {
      if (image != null) {
        image.close();
      }
    }
  }

  private void showQrLink() {
    showQrLink(qrText);
  }

  private void showQrLink(String value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    openQr(value);
  }

  /**
   * Returns a Uri only for http or https links that have a host and no user info, and whose text
   * has no control characters, spaces or DEL; everything else returns null and is treated as plain
   * text.
   */
  private Uri qrUri(String value) {
    try {
      Uri uri = Uri.parse(value);
      boolean web = "https".equalsIgnoreCase(uri.getScheme())
          || "http".equalsIgnoreCase(uri.getScheme());
      return web && uri.getHost() != null && uri.getUserInfo() == null
          && !value.matches("(?s).*[\\x00-\\x20\\x7f].*") ? uri : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private void openQr(String value) {
    // Non-web codes are only shown in a dialog, never opened. Codes with the passkey prefix
    // checked here get an explanation instead of their raw text.
    Uri uri = qrUri(value);
    if (uri == null) {
      new AlertDialog.Builder(this)
          .setTitle(value.toUpperCase(Locale.US).startsWith("FIDO:")
              ? "Passkey sign-in code" : "QR code")
          .setMessage(value.toUpperCase(Locale.US).startsWith("FIDO:")
              ? "This is a passkey sign-in code, not a web link. Scan it with your "
                  + "phone’s system camera to sign in."
              : value)
          .setPositiveButton("Done", null)
          .show();
      return;
    }
    try {
      // Web links open in a browser as a BROWSABLE view intent, and only after an explicit tap; if
      // no activity can handle it, a toast says so.
      startActivity(new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) {
      tell("No browser is available to open this link.");
    }
  }

  private void refocus() {
    // Needs a regular session and its preview builder. Extension sessions and recording are
    // excluded, so the trigger requests below only go to the repeating-request session.
    if (session == null || previewRequest == null || extension != null || recording) {
      return;
    }
    int expected = generation;
    // The sequence number lets the delayed actions below check that no newer refocus has started
    // in the meantime.
    long sequence = ++focusSequence;
    boolean scheduledPhotoFocus = focusPending;
    // While a photo waits for focus, each refocus makes a new token and tells the queue the
    // trigger restarted, so focus from an older trigger cannot release the shot.
    if (scheduledPhotoFocus) {
      photoFocusToken = new Object();
      photoShots.retrigger(SystemClock.elapsedRealtime());
    }
    try {
      // Cancel then start, as two one-shot captures on the preview builder. Only the start request
      // carries the token. The builder is then reset to IDLE with no tag, so later repeating
      // requests built from it repeat neither the trigger nor the token.
      previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
      session.capture(previewRequest.build(), lightMeter, ui);
      previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
      previewRequest.setTag(scheduledPhotoFocus ? photoFocusToken : null);
      session.capture(previewRequest.build(), lightMeter, ui);
      previewRequest.setTag(null);
      previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    } catch (Exception ignored) {
    }
    // Photo watchdog: after 3 seconds, if the queue says the wait has expired, the shot is
    // dropped, counted as a focus miss, and focus is released. This only happens if no newer
    // refocus or camera has replaced this one.
    if (scheduledPhotoFocus) {
      ui.postDelayed(
          () -> {
            if (active && expected == generation && sequence == focusSequence
                && photoShots.expired(SystemClock.elapsedRealtime())) {
              focusPending = false;
              photoFocusToken = null;
              missedPhotos++;
              releaseFocus();
              tell("Focus did not settle. That photo was not taken. Tap your subject to refocus.");
              controls();
            }
          },
          3000);
    } else {
      // After a plain tap-to-focus, the AF lock is released after 2 seconds, but only if no photo
      // is queued, focusing or awaiting its image.
      ui.postDelayed(
          () -> {
            if (active && expected == generation && sequence == focusSequence
                && !focusPending && photoShots.waiting() == 0 && awaitingPhotos == 0) {
              releaseFocus();
            }
          },
          2000);
    }
  }

  /**
   * A one-shot AF cancel with the current builder settings returns focus to its continuous mode;
   * the builder's trigger is put back to IDLE afterwards.
   */
  private void releaseFocus() {
    try {
      if (session == null || previewRequest == null) {
        return;
      }
      previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
      session.capture(previewRequest.build(), lightMeter, ui);
      previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    } catch (Exception ignored) {
    }
  }

  private boolean photoReady() {
    // A lens counts as having autofocus if it lists continuous-picture or auto AF mode.
    int[] availableFocus = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    boolean hasAutoFocus =
        has(availableFocus, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            || has(availableFocus, CameraMetadata.CONTROL_AF_MODE_AUTO);
    // CaptureQuality.ready combines whether autofocus exists, whether AF reports a locked focus,
    // whether any AE state is known, and whether AE is in one of the listed states. It needs
    // characteristics, so it only makes sense while a camera is open.
    return CaptureQuality.ready(hasAutoFocus,
        Integer.valueOf(CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED).equals(afState), aeState != null,
        Integer.valueOf(CameraMetadata.CONTROL_AE_STATE_CONVERGED).equals(aeState)
            || Integer.valueOf(CameraMetadata.CONTROL_AE_STATE_LOCKED).equals(aeState)
            || Integer.valueOf(CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED).equals(aeState));
  }

  private void takePhoto() {
    // In video mode, or with no open camera, the press is ignored rather than queued.
    if (camera == null || videoMode) {
      return;
    }
    // offer refuses the press when the queue is full, and the user is told to wait.
    if (!photoShots.offer()) {
      tell("Photo queue is full. Let the queued photos finish.");
      return;
    }
    // Tries to start the shot at once; controls posts another pump after the UI refresh.
    pumpPhotos();
    controls();
  }

  private void pumpPhotos() {
    // Shots start only while active, with an open camera and session, in photo mode, and with
    // fewer than three photos still held in memory. Otherwise they stay queued until controls
    // pumps again.
    if (!active || camera == null || session == null && extension == null || videoMode
        || unsavedPhotos.size() >= 3) {
      return;
    }
    boolean enhanced = extension != null;
    // The queue decides from the pending and awaiting counts, the session type and the time
    // whether another shot may begin now.
    if (!photoShots.begin(pending, awaitingPhotos, enhanced, SystemClock.elapsedRealtime())) {
      return;
    }
    // Extension sessions control focus themselves, so the shot is marked focused at frame 0 and
    // captured at once.
    if (enhanced) {
      photoShots.focused(0, true, true);
      capturePhoto();
    } else {
      // Regular sessions focus first. afState is cleared so a lock left from earlier cannot count,
      // and lightMeter captures once the new trigger settles.
      focusPending = true;
      afState = null;
      photoFocusToken = new Object();
      refocus();
      tell("Focusing · " + photoShots.waiting() + " photo(s) queued");
    }
  }

  private void focusAt(float x, float y) {
    // Ignored while a photo is in flight, so the metering region cannot change between focus and
    // capture.
    if (awaitingPhotos > 0) {
      return;
    }
    if (extension != null) {
      tell("Enhanced mode uses automatic focus. For tap focus, pinch to zoom "
          + "or choose Full resolution in settings.");
      return;
    }
    if (characteristics == null || texture.getWidth() == 0 || texture.getHeight() == 0) {
      return;
    }
    // The touch point is mapped back through the inverse of the texture's display matrix into the
    // untransformed buffer space. A matrix that cannot be inverted cancels the tap.
    Matrix inverse = new Matrix();
    if (!texture.getTransform(new Matrix()).invert(inverse)) {
      return;
    }
    float[] point = new float[] {x, y};
    inverse.mapPoints(point);
    Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    // Sensor orientation minus display rotation. For example, with sensor 90 and display rotation
    // 90 this gives 0; CaptureQuality.sensorPoint then turns the normalized view point into a
    // normalized sensor point, with mirroring for the front lens.
    int orientation =
        ((sensor == null ? 90 : sensor)
                - getWindowManager().getDefaultDisplay().getRotation() * 90
                + 360)
            % 360;
    meteringPoint =
        CaptureQuality.sensorPoint(
            point[0] / texture.getWidth(), point[1] / texture.getHeight(), orientation, front);
    try {
      if (previewRequest != null && session != null) {
        // The new regions go into the repeating preview, then a focus trigger runs on them. Any
        // camera exception here only produces a toast.
        applyMetering(previewRequest, false);
        session.setRepeatingRequest(previewRequest.build(), lightMeter, ui);
        refocus();
      }
    } catch (Exception ignored) {
      tell("Tap focus is unavailable on this camera.");
    }
  }

  private void applyMetering(CaptureRequest.Builder request, boolean photo) {
    // Exposure compensation is clamped to the camera's range before it is sent. For example, with
    // a range of −12..12, a stored value of 20 is sent as 12.
    Range<Integer> compensation =
        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    if (compensation != null) {
      request.set(
          CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
          Math.max(
              compensation.getLower(), Math.min(compensation.getUpper(), exposureCompensation)));
    }
    // Without a tap point only compensation changes, and AF and AE regions stay as they were.
    if (meteringPoint == null) {
      return;
    }
    // Maximum-resolution still captures measure regions against the larger active array;
    // everything else uses the normal one.
    Rect frame =
        characteristics.get(
            photo
                    && maximumResolution
                    && Build.VERSION.SDK_INT >= 31
                ? CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE_MAXIMUM_RESOLUTION
                : CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    if (frame == null) {
      return;
    }
    // Where zoom works through a crop region instead of the zoom ratio key, regions must lie
    // inside the cropped area. For example, a 4000 × 3000 array at 2× zoom gives a 2000 × 1500 box
    // centered at (2000, 1500), that is (1000, 750, 3000, 2250).
    if (Build.VERSION.SDK_INT < 30
        || characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) == null) {
      int width = (int) (frame.width() / zoom), height = (int) (frame.height() / zoom);
      frame = new Rect(
          frame.centerX() - width / 2,
          frame.centerY() - height / 2,
          frame.centerX() + width / 2,
          frame.centerY() + height / 2);
    }
    // CaptureQuality.region turns the normalized point into a rectangle inside the frame bounds,
    // and that rectangle is used at maximum weight for AF and AE, each only if the camera allows
    // at least one region of that kind.
    int[] region =
        CaptureQuality.region(
            meteringPoint[0], meteringPoint[1], frame.left, frame.top, frame.right, frame.bottom);
    MeteringRectangle[] areas =
        new MeteringRectangle[] {new MeteringRectangle(new Rect(region[0], region[1], region[2], region[3]),
            MeteringRectangle.METERING_WEIGHT_MAX)};
    Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    if (afRegions != null && afRegions > 0) {
      request.set(CaptureRequest.CONTROL_AF_REGIONS, areas);
    }
    if (aeRegions != null && aeRegions > 0) {
      request.set(CaptureRequest.CONTROL_AE_REGIONS, areas);
    }
  }

  /**
   * Runs on each delivered photo: haptic tick, optional click sound according to the persisted
   * switch, and a white flash that fades over 240 ms. Nothing happens once the activity is
   * inactive.
   */
  private void shutterFeedback() {
    if (!active) {
      return;
    }
    shutter.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
    if (getPreferences(MODE_PRIVATE).getBoolean("shutterSound", true)
        && shutterSound != null) {
      shutterSound.play();
    }
    shutterVeil.animate().cancel();
    shutterVeil.setAlpha(0.9f);
    shutterVeil.animate().alpha(0f).setDuration(240).start();
  }

  /**
   * Reloads the last saved capture's identity from preferences, so the thumbnail survives
   * recreation.
   */
  private void restoreRecentPhoto() {
    lastUri = getPreferences(MODE_PRIVATE).getString("lastSavedUri", "");
    lastCaptureId = getPreferences(MODE_PRIVATE).getString("lastSavedCaptureId", "");
    lastType = getPreferences(MODE_PRIVATE).getString("lastSavedType", "");
    updateRecentPhoto();
  }

  /**
   * Nothing is loaded after destroy or once the thumbnail executor is shut down, because execute
   * would be refused.
   */
  private void updateRecentPhoto() {
    if (isDestroyed() || thumbnails.isShutdown()) {
      return;
    }
    // The generation and the three identifiers are captured before the background work; the result
    // is applied only if none of them changed in the meantime.
    final long generation = ++thumbnailGeneration;
    final String captureUri = lastUri;
    final String captureId = lastCaptureId;
    final String captureType = lastType;
    if (captureUri.isEmpty() && captureId.isEmpty()) {
      return;
    }
    thumbnails.execute(() -> {
      Bitmap preview = null;
      try {
        // Three sources are tried in turn: the content resolver thumbnail on API 29 and later,
        // then a file exported from CaptureQueue for the capture id, then a direct read of the
        // content Uri. Each failure just moves on to the next.
        if (!captureUri.isEmpty() && Build.VERSION.SDK_INT >= 29) {
          preview =
              getContentResolver()
                  .loadThumbnail(Uri.parse(captureUri), new Size(160, 160), null);
        }
      } catch (Exception ignored) {
      }
      if (preview == null && !captureId.isEmpty()) {
        try {
          preview =
              CaptureThumbnail.read(CaptureQueue.exportFile(this, captureId), captureType);
        } catch (Exception ignored) {
        }
      }
      if (preview == null && !captureUri.isEmpty()) {
        try {
          preview = CaptureThumbnail.read(this, Uri.parse(captureUri), captureType);
        } catch (Exception ignored) {
        }
      }
      if (preview != null) {
        final Bitmap loaded = preview;
        ui.post(
            () -> {
              // Stale or post-destroy bitmaps are recycled instead of shown.
              if (isDestroyed()
                  || generation != thumbnailGeneration
                  || !lastUri.equals(captureUri)
                  || !lastCaptureId.equals(captureId)) {
                loaded.recycle();
                return;
              }
              recentPhoto.setImageBitmap(loaded);
              recentPhoto.setContentDescription("View saved photo and offline files");
            });
      }
    });
  }

  private void capturedThumbnail(byte[] bytes, File file) {
    // The thumbnail is decoded straight from the captured bytes, so it appears before the file is
    // saved. This capture becomes the owner of the Saving and Saved label through
    // thumbnailCapture.
    final long generation = ++thumbnailGeneration;
    thumbnailCapture = file.getPath();
    recentStatus.setText("Saving…");
    recentPhoto.setContentDescription("Photo captured; saving on this phone");
    thumbnails.execute(() -> {
      Bitmap preview = null;
      try {
        preview = CaptureThumbnail.read(bytes);
      } catch (Exception ignored) {
      }
      final Bitmap loaded = preview;
      ui.post(() -> {
        // A newer thumbnail request, or destruction, makes this result stale.
        if (isDestroyed() || generation != thumbnailGeneration) {
          if (loaded != null) {
            loaded.recycle();
          }
          return;
        }
        if (loaded != null) {
          recentPhoto.setImageBitmap(loaded);
        } else if (!lastCaptureId.isEmpty() && pending == 0) {
          // Fall back to the last saved capture's thumbnail when the new bytes could not be decoded.
          updateRecentPhoto();
        }
      });
    });
  }

  private void timedCapture() {
    // The shutter does different things depending on state. During a countdown it cancels it by
    // bumping the generation. During recording it stops. With no timer it captures at once.
    // Otherwise it starts a countdown.
    if (counting) {
      countdownGeneration++;
      counting = false;
      tell("Timer cancelled");
      return;
    }
    if (recording) {
      stopRecording(false);
      return;
    }
    if (timerSeconds == 0) {
      if (videoMode) {
        startRecording();
      } else {
        takePhoto();
      }
      return;
    }
    counting = true;
    // Captured so that a cancel, a pause or a newer countdown stops this one.
    int capture = ++countdownGeneration;
    int[] remaining = new int[] {timerSeconds};
    new Runnable() {
      @Override
      public void run() {
        if (!active || capture != countdownGeneration) {
          counting = false;
          return;
        }
        if (remaining[0] > 0) {
          status.setVisibility(View.VISIBLE);
          // The runnable runs once immediately, then every second. With a 3-second timer it shows
          // 3, 2 and 1, then captures about three seconds after the tap.
          status.setText("Capture in " + remaining[0]-- + " · Tap shutter to cancel");
          ui.postDelayed(this, 1000);
        } else {
          counting = false;
          if (videoMode) {
            startRecording();
          } else {
            takePhoto();
          }
        }
      }
    }.run();
  }

  private void options() {
    // The settings dialog is rebuilt from current state each time; it is not offered while
    // recording or starting to record.
    if (recording || recordStarting) {
      return;
    }
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(20), dp(8), dp(20), dp(16));
    // The server shown comes from the caller's serverAddress extra, falling back to the stored
    // origin.
    String configuredOrigin = getIntent().getStringExtra("serverAddress");
    if (configuredOrigin == null || configuredOrigin.isEmpty()) {
      configuredOrigin = origin;
    }
    TextView connection = new TextView(this);
    connection.setText("OneStop server");
    connection.setTextSize(18);
    panel.addView(connection);
    TextView host = new TextView(this);
    host.setText(
        configuredOrigin == null || configuredOrigin.isEmpty()
            ? "No server configured"
            : configuredOrigin);
    host.setTextIsSelectable(true);
    panel.addView(host);
    Button change = button("Change server & connection");
    panel.addView(change, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(52)));
    // Leaving for connection settings is refused while a capture is still being saved; otherwise
    // the connection flag travels back in the result.
    change.setOnClickListener(
        ignored -> {
          if (pending > 0) {
            tell("Finishing your capture. Please wait.");
            return;
          }
          connectionExit = true;
          leave(false);
        });
    Switch shutterSoundSwitch = new Switch(this);
    shutterSoundSwitch.setText("Shutter click sound");
    shutterSoundSwitch.setChecked(
        getPreferences(MODE_PRIVATE).getBoolean("shutterSound", true));
    panel.addView(shutterSoundSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Only the preference is written; shutterFeedback reads it on each photo.
    shutterSoundSwitch.setOnCheckedChangeListener(
        (ignored, checked) ->
            getPreferences(MODE_PRIVATE).edit().putBoolean("shutterSound", checked).apply());
    TextView soundNote = new TextView(this);
    soundNote.setText(
        "On by default. Hear a click when a photo is captured. Media volume "
            + "controls the click; turn it off here for quiet photos.");
    panel.addView(soundNote);
    Button testClick = button("Test shutter click");
    panel.addView(testClick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(48)));
    testClick.setOnClickListener(
        ignored -> {
          if (shutterSound != null) {
            shutterSound.play();
          }
        });
    TextView gesture = new TextView(this);
    gesture.setText("Pinch to zoom · Tap to focus");
    gesture.setTextSize(15);
    panel.addView(gesture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Portrait is offered only in photo mode on API 31 and later, when the current camera lists
    // the bokeh extension. Any query failure just hides the option.
    if (!videoMode && Build.VERSION.SDK_INT >= 31) {
      try {
        CameraExtensionCharacteristics capabilities =
            manager.getCameraExtensionCharacteristics(cameraId);
        if (capabilities.getSupportedExtensions().contains(CameraExtensionCharacteristics.EXTENSION_BOKEH)) {
          Button portraitButton = button(portrait ? "Use regular photo" : "Portrait · blur background");
          panel.addView(portraitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              dp(52)));
          portraitButton.setOnClickListener(
              v -> {
                // Switching portrait resets the other enhancement choices and zoom, and blocks
                // maximum resolution while portrait is on. The restart lets configure request the
                // bokeh extension through tryExtension.
                portrait = !portrait;
                explicitNight = false;
                nightRequested = false;
                extensionDisabled = false;
                basicFallback = false;
                maximumDisabled = portrait;
                zoom = 1f;
                restart();
                portraitButton.setText(portrait ? "Use regular photo" : "Portrait · blur background");
              });
          TextView portraitNote = new TextView(this);
          portraitNote.setText(
              "Portrait uses your phone's subject separation to blur the background. "
                  + "It may use a lower resolution. Tapping the background does not select an area to blur.");
          panel.addView(portraitNote);
        }
      } catch (Exception ignored) {
      }
    }
    if (!videoMode) {
      Switch fullResolution = new Switch(this);
      fullResolution.setText("Full resolution instead of enhanced processing");
      fullResolution.setChecked(preferResolution);
      panel.addView(fullResolution);
      TextView note = new TextView(this);
      note.setText(
          "Off by default: use the manufacturer’s automatic/HDR processing when "
              + "available, even at a lower resolution. Normal photos use efficient "
              + "high-quality JPEGs and regular sensor sizes. Full resolution can be "
              + "noisier, slower, and create larger files.");
      panel.addView(note);
      fullResolution.setOnCheckedChangeListener(
          (view, checked) -> {
            // Changing the resolution preference resets every enhancement and fallback choice,
            // then restarts, because open and configure decide photo size and extension use from
            // this flag.
            preferResolution = checked;
            getPreferences(MODE_PRIVATE).edit().putBoolean("preferResolution", checked).apply();
            portrait = false;
            explicitNight = false;
            nightRequested = false;
            extensionDisabled = false;
            maximumDisabled = false;
            basicFallback = false;
            restart();
          });
    }
    // The exposure slider appears only when the camera reports a non-empty compensation range.
    Range<Integer> exposureRange = characteristics == null ? null : characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    if (exposureRange != null && exposureRange.getUpper() > exposureRange.getLower()) {
      TextView exposure = new TextView(this);
      exposure.setText("Exposure brightness · automatic by default");
      panel.addView(exposure);
      SeekBar exposureBar = new SeekBar(this);
      exposureBar.setEnabled(extension == null);
      if (extension != null) {
        exposure.setText("Enhanced processing adjusts exposure automatically");
      }
      // The slider runs from 0 to upper − lower. For example, −12..12 gives a maximum of 24 and a
      // centre progress of 12 for compensation 0.
      exposureBar.setMax(exposureRange.getUpper() - exposureRange.getLower());
      exposureBar.setProgress(exposureCompensation - exposureRange.getLower());
      panel.addView(exposureBar);
      exposureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seek, int value, boolean user) {
          if (!user) {
            return;
          }
          // Progress is shifted back into the camera range and shown in EV with the compensation
          // step. For example, progress 18 with a range starting at −12 and a step of 1/6 gives +6
          // steps, shown as +1.00 EV; the repeating preview is then rebuilt with it.
          exposureCompensation = value + exposureRange.getLower();
          Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
          exposure.setText(String.format(Locale.US, "Exposure brightness: %+.2f EV",
              step == null ? 0 : exposureCompensation * step.floatValue()));
          try {
            if (session != null && previewRequest != null) {
              automatic(previewRequest, false, recording);
              session.setRepeatingRequest(previewRequest.build(), lightMeter, ui);
            } else if (extension != null) {
              tell("Enhanced mode controls exposure automatically. Select Full resolution for the brightness slider.");
            }
          } catch (Exception ignored) {
            tell("Exposure adjustment is unavailable in this mode.");
          }
        }
        @Override public void onStartTrackingTouch(SeekBar seek) {}
        @Override public void onStopTrackingTouch(SeekBar seek) {}
      });
    }
    if (!videoMode) {
      Switch lowLight = new Switch(this);
      lowLight.setText("Low-light enhancement");
      lowLight.setChecked(allowLowLight);
      panel.addView(lowLight, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      TextView note = new TextView(this);
      note.setText(
          "Off by default. Turn on to allow slower night processing in dark scenes. "
              + "Hold the phone steady while it captures.");
      panel.addView(note);
      lowLight.setOnCheckedChangeListener(
          (ignored, checked) -> {
            allowLowLight = checked;
            getPreferences(MODE_PRIVATE).edit().putBoolean("allowLowLight", checked).apply();
            // Turning the switch off while a night shot is set up drops that setup, and the
            // automatic photo it was waiting to take, then restarts on the normal configuration.
            if (!checked && nightRequested) {
              nightRequested = false;
              explicitNight = false;
              shootAfterOpen = false;
              restart();
            }
          });
    }
    Switch qrSwitch = new Switch(this);
    qrSwitch.setText("Automatically scan QR codes");
    qrSwitch.setChecked(qrEnabled);
    panel.addView(qrSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    qrSwitch.setOnCheckedChangeListener(
        (ignored, checked) -> {
          // The scanner setting is persisted, and any shown code is cleared at once.
          qrEnabled = checked;
          getPreferences(MODE_PRIVATE).edit().putBoolean("qrEnabled", checked).apply();
          qrText = "";
          lastQrSeen = 0;
          refreshQr();
        });
    TextView qrNote = new TextView(this);
    qrNote.setText(
        "Scans on the opening Photo camera screen. Tap a detected web address to open your browser. "
            + "Codes stay on this phone and links never open automatically.");
    panel.addView(qrNote);
    TextView filters = new TextView(this);
    filters.setText("Color filters");
    filters.setTextSize(18);
    panel.addView(filters);
    GridLayout filterGrid = new GridLayout(this);
    filterGrid.setColumnCount(3);
    panel.addView(filterGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    for (String name : new String[] {"Original", "Vivid", "Warm", "Cool", "Mono", "Vintage"}) {
      Button filter = button(name);
      filter.setTextSize(13);
      filter.setPadding(dp(4), 0, dp(4), 0);
      filter.setBackground(background(name.equals(captureFilter) ? 0xff216f78 : 0xff303744, 10));
      GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
      layout.width = 0;
      layout.height = dp(48);
      layout.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
      layout.setMargins(dp(3), dp(4), dp(3), dp(4));
      filterGrid.addView(filter, layout);
      // Original only closes the dialog. Any other filter sets the photo preset and leaves with
      // creative set to true, so the caller can apply it.
      filter.setOnClickListener(v -> {
        captureFilter = name;
        if (cameraSettings != null) {
          cameraSettings.dismiss();
        }
        if (name.equals("Original")) {
          return;
        }
        capturePreset = "photo";
        leave(true);
      });
    }
    Button timerButton = button("Timer: " + (timerSeconds == 0 ? "Off" : timerSeconds + " seconds"));
    panel.addView(timerButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(48)));
    timerButton.setOnClickListener(
        ignored -> {
          timerSeconds = timerSeconds == 0 ? 3 : timerSeconds == 3 ? 10 : 0;
          timerButton.setText("Timer: " + (timerSeconds == 0 ? "Off" : timerSeconds + " seconds"));
        });
    if (!videoMode) {
      TextView modes = new TextView(this);
      modes.setText("Capture modes");
      modes.setTextSize(18);
      panel.addView(modes);
      for (String preset : new String[] {"panorama", "long"}) {
        Button modeButton = button(preset.equals("panorama") ? "Panorama" : "Long exposure");
        panel.addView(modeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(48)));
        // Panorama and long exposure leave with the Original filter and the chosen preset for the
        // caller to handle.
        modeButton.setOnClickListener(v -> {
          capturePreset = preset;
          captureFilter = "Original";
          leave(true);
        });
      }
    }
    Switch saveLocation =
        new Switch(this);
    saveLocation.setText("Save location with new captures");
    saveLocation.setTextSize(15);
    saveLocation.setPadding(0, dp(12), 0, dp(12));
    // The location switch lives in its own capture-location preference file, separate from this
    // activity's preferences.
    saveLocation.setChecked(getSharedPreferences("capture-location", MODE_PRIVATE).getBoolean("enabled", false));
    panel.addView(saveLocation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView warning =
        new TextView(this);
    warning.setText(
        "Optional. Coordinates are saved in originals and their backups, and can be read by recipients. "
            + "Location is used only while the camera is open. A fresh location may be unavailable indoors.");
    panel.addView(warning, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    ScrollView scroller =
        new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.addView(panel);
    AlertDialog dialog =
        new AlertDialog.Builder(this).setTitle("Camera settings").setView(scroller).setPositiveButton("Done", null).create();
    cameraSettings = dialog;
    // The second recovery button retries saving when files are waiting, and otherwise restarts the
    // camera.
    String[] labels = new String[] {"Copy camera details", failed.isEmpty() ? "Retry camera" : "Retry saving"};
    for (int recovery = 0; recovery < labels.length; recovery++) {
      Button recoveryButton = button(labels[recovery]);
      LinearLayout.LayoutParams recoveryLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      recoveryLayout.topMargin = dp(12);
      recoveryButton.setMinHeight(dp(52));
      recoveryButton.setPadding(dp(12), dp(10), dp(12), dp(10));
      panel.addView(recoveryButton, recoveryLayout);
      int selected = recovery;
      recoveryButton.setOnClickListener(v -> {
        dialog.dismiss();
        // Copies the model, Android release and the full quality report to the clipboard.
        if (selected == 0) {
          ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
              .setPrimaryClip(ClipData.newPlainText("OneStop camera",
                  Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\n"
                      + qualityDetails()));
          Toast.makeText(this, "Camera details copied", Toast.LENGTH_SHORT).show();
        } else if (failed.isEmpty()) {
          restart();
        } else {
          retryFiles();
        }
      });
    }
    // Turning location on without coarse permission asks for fine and coarse access with request
    // code 903. Turning it off stops updates at once.
    saveLocation.setOnCheckedChangeListener(
        (button, checked) -> {
          getSharedPreferences("capture-location", MODE_PRIVATE).edit().putBoolean("enabled", checked).apply();
          if (!checked) {
            locations.stop();
          } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},
                903);
          } else {
            locations.start();
          }
        });
    dialog.show();
    dialog.getWindow().setGravity(Gravity.TOP);
    float[] swipe = new float[] {0};
    // A swipe up of more than 40 dp that starts on the gesture hint closes the dialog.
    gesture.setOnTouchListener(
        (view, event) -> {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            swipe[0] = event.getY();
            return true;
          }
          if (event.getAction() == MotionEvent.ACTION_UP
              && swipe[0] - event.getY() > dp(40)) {
            dialog.dismiss();
          }
          return true;
        });
    Rect visible = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
    // The dialog is at most 480 dp wide, leaving 24 dp of margin, and at least 240 dp or 65% of
    // the visible height tall. For example, a 1080 × 2200 pixel window at density 2.75 gives 1014
    // × 1430 pixels.
    dialog.getWindow().setLayout(
        Math.min(visible.width() - dp(24), dp(480)),
        Math.max(dp(240), (int) (visible.height() * 0.65)));
  }

  private String sensorDetails() {
    if (characteristics == null) return "";
    return "\nExposure range (ns): "
        + characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        + "\nISO range: "
        + characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        + "\nAnalog ISO limit: "
        + characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY)
        + "\nExposure compensation steps: "
        + characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        + " at "
        + characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        + " EV/step"
        + "\nNoise reduction modes: "
        + Arrays.toString(
            characteristics.get(
                CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES));
  }

  private String qualityDetails() {
    // Human-readable report of the camera, size choices, mode, JPEG quality, QR counters, last
    // processing mode and failure, metering and video choice; it is only used by the copy button.
    return (front ? "Front" : "Rear")
        + " camera · ID "
        + cameraId
        + "\nSelected photo: "
        + sizeLabel(photoSize)
        + "\nLargest standard JPEG exposed by this camera: "
        + sizeLabel(largestPhoto)
        + "\nMode: "
        + (extension != null
            ? "enhanced " + selectedEnhancement
            : basicFallback
                ? "compatibility fallback"
                : maximumResolution ? "maximum sensor resolution" : "automatic photo")
        + ". JPEG quality: "
        + CaptureQuality.jpegQuality(preferResolution)
        + ". Largest resolution does not guarantee the best image quality."
        + "\nQR scanner: "
        + (qrEnabled ? "On" : "Off")
        + "; frames checked: "
        + qrFrames
        + "; decoded: "
        + qrDecoded
        + "; "
        + qrDiagnostic
        + "\nLast received photo processing: "
        + lastPhotoMode
        + "\nLast enhancement failure: "
        + enhancementFailure
        + "\nAvailable enhancements: "
        + extensionReport
        + "\nFull resolution preference: "
        + preferResolution
        + "; zoom: "
        + zoom
        + "; enhanced session disabled: "
        + extensionDisabled
        + "\nMetered exposure (ns): "
        + meteredExposure
        + "; ISO: "
        + meteredIso
        + "; dim scene: "
        + lowLight
        + "\nVideo target: up to 4K/60; selected "
        + sizeLabel(videoSize)
        + " at "
        + videoFps
        + " fps. Unsupported combinations fall back automatically."
        + "\nReported cameras on this side:"
        + cameraReport;
  }

  private String sizeLabel(Size size) {
    // Shows size and megapixels, for example "4000 × 3000 (12.0 MP)". The long cast avoids int
    // overflow for very large sensors, and null reads as still checking.
    return size == null
        ? "checking…"
        : size.getWidth() + " × " + size.getHeight() + String.format(Locale.US, " (%.1f MP)", size.getWidth() * (long) size.getHeight() / 1_000_000.0);
  }

  private void tell(final String text) {
    // All messages pass through the main thread and are dropped while recording. The status line
    // is hidden first; Ready messages are then not shown, the previous toast is cancelled, and
    // "Capturing…" appears only for Night captures.
    ui.post(
        () -> {
          if (recording) {
            return;
          }
          status.setVisibility(View.GONE);
          if (text.startsWith("Ready") || text.startsWith("Original color")) {
            return;
          }
          if (cameraToast != null) {
            cameraToast.cancel();
          }
          if (text.equals("Capturing…") && !submittedPhotoMode.contains("Night")) {
            return;
          }
          cameraToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
          cameraToast.show();
        });
  }

  private void controls() {
    // Runs on the next main-loop turn so button state reflects capture state
    // that callers change after this call.
    ui.post(() -> {
      // The outline and result button are refreshed from the current scanner and recording state.
      refreshQr();
      // Controls count as ready only with an open device and either a regular or an extension
      // session.
      boolean ready = camera != null && (session != null || extension != null);
      zoomBar.setEnabled(ready);
      // In photo mode the shutter is disabled while the shot queue is full; in video mode it stays
      // usable so it can stop a recording.
      shutter.setEnabled(
          ready && !recordStarting && (videoMode || !photoShots.full()));
      shutter.setText(recording ? "■" : "●");
      shutter.setContentDescription(
          recording ? "Stop recording" : videoMode ? "Record video" : "Take photo");
      shutter.setTextColor(videoMode ? 0xffdc4156 : Color.BLACK);
      // Mode, flip and menu changes are all refused while anything is recording, saving or queued,
      // matching the checks in their click handlers.
      photoModeButton.setEnabled(
          !recording && !recordStarting && pending == 0
              && photoShots.waiting() == 0);
      videoModeButton.setEnabled(
          !recording && !recordStarting && pending == 0
              && photoShots.waiting() == 0);
      shutterLabel.setText(
          recording
              ? "Stop recording"
              : videoMode
                  ? "Record video"
                  : photoShots.waiting() > 0
                      ? photoShots.waiting() + " photo(s) queued"
                      : missedPhotos > 0
                          ? "Take photo · " + missedPhotos + " focus miss(es)"
                          : "Take photo");
      flip.setEnabled(!recording && !recordStarting && pending == 0
          && photoShots.waiting() == 0);
      flip.setText("↻\n" + (front ? "Front" : "Rear"));
      more.setEnabled(!recording && !recordStarting && pending == 0
          && !focusPending && photoShots.waiting() == 0);
      review.setEnabled(!recording && !recordStarting);
      recentPhoto.setEnabled(!recording && !recordStarting && pending == 0);
      quality.setText(
          (videoMode
                  ? (videoSize == null
                      ? "Auto video · up to 4K/60"
                      : videoSize.getWidth() + " × " + videoSize.getHeight() + " · "
                          + videoFps + " fps")
                  : sizeLabel(photoSize))
              + " · "
              + String.format(Locale.US, "%.1f×", zoom));
      // Every control refresh also tries to start the next queued photo, so a queued shot begins
      // as soon as the counts allow.
      pumpPhotos();
    });
  }

  private void applyScreenshotPolicy(boolean lockedPicker) {
    // The window is secure whenever the unlock prompt is up, or when the caller did not allow
    // screenshots.
    boolean blocked =
        lockedPicker || !getIntent().getBooleanExtra("screenshots", false);
    if (blocked) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    applyScreenshotPolicy(false);
    locations.start();
    orientationListener.enable();
    // The lock check runs on API 28 and later when the lock extra is set, and only if an unlock is
    // owed or the app was in the background for more than 30 seconds. For example, a pause at time
    // t followed by a resume at t + 31 s hides the stage and asks for biometrics before the camera
    // opens.
    if (Build.VERSION.SDK_INT >= 28
        && getIntent().getBooleanExtra("lock", false)
        && (needsUnlock
            || backgroundAt > 0
                && SystemClock.elapsedRealtime() - backgroundAt > 30_000)) {
      active = false;
      applyScreenshotPolicy(true);
      stage.setVisibility(View.INVISIBLE);
      new BiometricPrompt.Builder(this)
          .setTitle("Unlock OneStop camera")
          .setNegativeButton(
              "Cancel", getMainExecutor(), (dialog, which) -> finish())
          .build()
          .authenticate(
              new CancellationSignal(),
              getMainExecutor(),
              new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                  // Any error, including the user cancelling, closes the camera screen instead of
                  // showing it.
                  finish();
                }

                @Override
                public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                  needsUnlock = false;
                  backgroundAt = 0;
                  applyScreenshotPolicy(false);
                  stage.setVisibility(View.VISIBLE);
                  active = true;
                  ui.removeCallbacks(qrClock);
                  ui.post(qrClock);
                  open();
                }
              });
      return;
    }
    // Normal resume: scanning restarts, and the camera opens right away if permission exists and
    // the surface is ready; otherwise the surface callback or the permission result opens it
    // later.
    active = true;
    ui.removeCallbacks(qrClock);
    ui.post(qrClock);
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.CAMERA}, 901);
    } else if (texture.isAvailable()) {
      open();
    }
  }

  @Override
  protected void onPause() {
    // Queued shots are cancelled first, so nothing starts while the camera is closing.
    photoShots.cancel();
    if (getIntent().getBooleanExtra("lock", false)) {
      applyScreenshotPolicy(true);
    }
    ui.removeCallbacks(qrClock);
    qrText = "";
    qrButtonTap = "";
    lastQrSeen = 0;
    if (cameraSettings != null) {
      cameraSettings.dismiss();
      cameraSettings = null;
    }
    locations.stop();
    orientationListener.disable();
    active = false;
    // Bumping the countdown generation stops any running timer.
    countdownGeneration++;
    counting = false;
    // Records when the app went into the background, for the 30-second relock check in onResume.
    backgroundAt = SystemClock.elapsedRealtime();
    // An active recording is stopped and the camera closed in one step. A recording that was still
    // starting has its recorder released before the camera closes.
    if (recording) {
      stopRecording(true);
    } else {
      if (recordStarting) {
        recordStarting = false;
        releaseRecorder();
      }
      closeCamera();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // All posted UI work is removed first, so no runnable touches views after destroy. shutdown
    // lets tasks already queued on the executors finish but accepts no new ones.
    ui.removeCallbacksAndMessages(null);
    if (shutterSound != null) {
      shutterSound.close();
      shutterSound = null;
    }
    closeCamera();
    qrWorker.shutdown();
    thumbnails.shutdown();
    disk.shutdown();
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Request code 901 is camera access, 903 is location, and 902 is microphone access for
    // recording.
    if (code == 901) {
      if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        open();
      } else {
        tell("Camera access is off. Allow it in Android settings, then retry.");
      }
    }
    if (code == 903) {
      locations.start();
      tell(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
              == PackageManager.PERMISSION_GRANTED
          ? "Location tags enabled when a fresh location is available"
          : "Location permission is off. Photos will not include GPS.");
    }
    if (code == 902) {
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        // If the camera closed during the microphone prompt, recording starts after the next
        // successful preview configuration instead.
        if (camera != null) {
          startRecording();
        } else {
          retryRecord = true;
        }
      } else {
        tell("Microphone access is needed for video with sound. No silent video was recorded.");
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back acts like the menu button, with its recording and pending checks, rather than finishing
    // directly.
    openMenu();
  }

  private void openMenu() {
    if (recording || recordStarting) {
      tell("Stop recording before opening the menu.");
      return;
    }
    if (pending > 0) {
      tell("Finishing your capture. Please wait.");
      return;
    }
    menuExit = true;
    leave(false);
  }

  private void leave(boolean creative) {
    // While recording, leaving first stops the recording and stays on screen.
    if (recording) {
      stopRecording(false);
      return;
    }
    if (recordStarting || pending > 0) {
      tell("Finishing your capture. Please wait.");
      return;
    }
    // With captures still unsaved, the user chooses between offline files, retrying, or staying
    // instead of leaving.
    if (!failed.isEmpty()) {
      new AlertDialog.Builder(this)
          .setTitle("View your offline files")
          .setMessage(
              "Some captures have not been added to the phone gallery. "
                  + "View offline files to keep and browse completed captures in "
                  + "OneStop. Photos will stay offline until you turn on server "
                  + "backup. Incomplete captures remain available for retry.")
          .setPositiveButton("View offline files", (dialog, choice) -> viewOfflineFiles())
          .setNeutralButton("Retry saving", (dialog, choice) -> retryFiles())
          .setNegativeButton("Keep taking photos", (dialog, choice) -> {})
          .show();
      return;
    }
    // The caller receives the exit reason, creative preset and filter, mode, side, timer and the
    // last saved capture.
    setResult(
        RESULT_OK,
        new Intent()
            .putExtra("connectionOptions", connectionExit)
            .putExtra("menu", menuExit)
            .putExtra("creative", creative)
            .putExtra("capturePreset", capturePreset)
            .putExtra("captureFilter", captureFilter)
            .putExtra("captureMode", videoMode ? "video" : "photo")
          .putExtra("front", front)
          .putExtra("timerSeconds", timerSeconds)
          .putExtra("uri", lastUri).putExtra("name", lastName).putExtra("type", lastType)
          .putExtra("captureId", lastCaptureId)
          .putExtra("saved", saved).putExtra("quality", lastQuality));
    finish();
  }

  /**
   * Linear search of a possibly null characteristics array; null means not supported.
   */
  private static boolean has(int[] values, int wanted) {
    if (values != null)
      for (int value : values) if (value == wanted) return true;
    return false;
  }

  /**
   * Picks the largest size with area at or below max, and within 0.08 of the aspect when an aspect
   * is given. If none qualifies, the smallest size overall is returned; an empty or null array
   * throws, which the callers' catch blocks handle. For example, with max 1920 × 1080 and aspect
   * 4:3, 1920 × 1440 is too large and 1440 × 1080 wins over 1280 × 960.
   */
  private Size choose(Size[] values, long max, double aspect) {
    if (values == null || values.length == 0) {
      throw new IllegalStateException("No supported camera size");
    }
    Size best = null;
    for (Size size : values) {
      long area = size.getWidth() * (long) size.getHeight();
      if (area <= max
          && (aspect == 0 || Math.abs(size.getWidth() / (double) size.getHeight() - aspect) < .08)
          && (best == null || area > best.getWidth() * (long) best.getHeight())) {
        best = size;
      }
    }
    if (best != null) {
      return best;
    }
    Size smallest = values[0];
    for (Size size : values) {
      if ((long) size.getWidth() * size.getHeight()
          < (long) smallest.getWidth() * smallest.getHeight()) {
        smallest = size;
      }
    }
    return smallest;
  }

  private Size photoChoice(Size[] values, boolean strict) {
    // CaptureQuality.photoSizeIndex works on parallel width and height arrays and returns an index
    // into values.
    int[] widths = new int[values.length], heights = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      widths[i] = values[i].getWidth();
      heights[i] = values[i].getHeight();
    }
    return values[CaptureQuality.photoSizeIndex(widths, heights, strict)];
  }

  private void open() {
    // Opening is skipped when inactive, already opening or open, without a surface, or without
    // camera permission.
    if (!active || opening || camera != null || !texture.isAvailable()
        || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    opening = true;
    // Each open gets a new generation. Its device callbacks use this epoch to close a device that
    // arrives after a newer open or close.
    final int epoch = ++generation;
    controls();
    try {
      cameraId = null;
      cameraReport = "";
      long bestArea = -1;
      // Among cameras facing the chosen side that offer JPEG output, the one with the largest
      // standard JPEG area wins.
      for (String id : manager.getCameraIdList()) {
        CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
        Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
        if (facing == null || facing != (front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK)) continue;
        final StreamConfigurationMap map =
            candidate.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] formatSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        if (formatSizes == null || formatSizes.length == 0) continue;
        Size size = choose(formatSizes, Long.MAX_VALUE, 0);
        cameraReport += "\nCamera " + id + ": " + sizeLabel(size);
        Size[] highResolution = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        if (highResolution != null && highResolution.length > 0) {
          cameraReport += "; high resolution " + sizeLabel(choose(highResolution, Long.MAX_VALUE, 0));
        }
        long area = size.getWidth() * (long) size.getHeight();
        if (Build.VERSION.SDK_INT >= 28 && has(candidate.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
          // Prefer a logical multi-camera, which can route capture to the
          // appropriate physical lens.
          area += 1_000_000_000L;
        }
        // A logical multi-camera gets a bonus of 10^9, so it beats any single lens; for example, a
        // 12 MP logical camera scores 1,012,000,000 against 50,000,000 for a 50 MP lens.
        if (area > bestArea) {
          cameraId = id;
          characteristics = candidate;
          bestArea = area;
        }
      }
      if (cameraId == null) throw new IOException("This phone has no camera on that side.");
      // The extensions report only feeds the details text; it does not decide which extension is
      // used.
      extensionReport = "Unavailable before Android 12";
      if (Build.VERSION.SDK_INT >= 31) {
        try {
          List<Integer> supported =
              manager.getCameraExtensionCharacteristics(cameraId).getSupportedExtensions();
          ArrayList<String> labels = new ArrayList<>();
          if (supported.contains(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC)) {
            labels.add("Auto");
          }
          if (supported.contains(CameraExtensionCharacteristics.EXTENSION_HDR)) {
            labels.add("HDR");
          }
          if (supported.contains(CameraExtensionCharacteristics.EXTENSION_NIGHT)) {
            labels.add("Night");
          }
          if (supported.contains(CameraExtensionCharacteristics.EXTENSION_BOKEH)) {
            labels.add("Portrait");
          }
          extensionReport =
              labels.isEmpty()
                  ? "None exposed by this phone"
                  : String.join(", ", labels);
        } catch (Exception ignored) {
          extensionReport = "Could not query camera extensions";
        }
      }
      // The stored zoom is clamped into the new camera's range, and the slider is rescaled at 100
      // steps per 1×. For example, a 0.5..10 range gives a maximum of 950, and zoom 2 sits at
      // progress 150.
      zoom = Math.max(minZoom(), Math.min(maxZoom(), zoom));
      zoomBar.setMax(Math.round((maxZoom() - minZoom()) * 100));
      zoomBar.setProgress(Math.round((zoom - minZoom()) * 100));
      StreamConfigurationMap map =
          characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // Standard and high-resolution JPEG sizes together give the largest size for the report and
      // the candidates when full resolution is preferred.
      ArrayList<Size> photoSizes = new ArrayList<>(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
      Size[] high = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
      if (high != null) {
        photoSizes.addAll(Arrays.asList(high));
      }
      largestPhoto = choose(photoSizes.toArray(new Size[0]), Long.MAX_VALUE, 0);
      // The compatibility fallback caps still photos at about 5 MP.
      photoSize =
          basicFallback
              ? choose(map.getOutputSizes(ImageFormat.JPEG), 5_000_000L, 0)
              : photoChoice(
                  preferResolution ? photoSizes.toArray(new Size[0]) : map.getOutputSizes(ImageFormat.JPEG),
                  preferResolution);
      // With full resolution preferred and no fallback, block, or video on API 31 and later, the
      // maximum-resolution stream map is checked, and its largest JPEG is used only if it is
      // larger than the size already chosen.
      maximumResolution = false;
      if (preferResolution
          && !basicFallback
          && !maximumDisabled
          && !videoMode
          && Build.VERSION.SDK_INT >= 31) {
        StreamConfigurationMap maximum =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION);
        if (maximum != null && maximum.getOutputSizes(ImageFormat.JPEG) != null) {
          Size maxSize = choose(maximum.getOutputSizes(ImageFormat.JPEG), Long.MAX_VALUE, 0);
          cameraReport += "\nMaximum sensor JPEG: " + sizeLabel(maxSize);
          if (maxSize.getWidth() * (long) maxSize.getHeight()
              > photoSize.getWidth() * (long) photoSize.getHeight()) {
            photoSize = maxSize;
            maximumResolution = true;
          }
        }
      }
      // The preview is at most 1920 × 1080 in area. It uses the photo's aspect, or 16:9 in video,
      // so the framing seen matches what is captured.
      previewSize =
          choose(
              map.getOutputSizes(SurfaceTexture.class),
              1920 * 1080,
              videoMode ? 16 / 9.0 : photoSize.getWidth() / (double) photoSize.getHeight());
      // The buffer size must be set before the Surface is created, so the preview stream gets the
      // chosen resolution.
      texture
          .getSurfaceTexture()
          .setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      previewSurface = new Surface(texture.getSurfaceTexture());
      transform();
      // Up to three JPEGs can be held at once; receivePhoto copies each one out and closes it
      // straight away.
      reader =
          ImageReader.newInstance(
              photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 3);
      reader.setOnImageAvailableListener(this::receivePhoto, ui);
      manager.openCamera(
          cameraId,
          new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice opened) {
              // A device that opens after a newer generation started, or after pause, is closed
              // instead of kept.
              if (epoch != generation || !active) {
                opened.close();
                return;
              }
              camera = opened;
              opening = false;
              // Session setup is posted rather than run inside the open callback.
              ui.post(() -> configure(false));
            }

            @Override
            public void onDisconnected(CameraDevice disconnected) {
              // A lost or failed device is always closed. Shared state is cleared only if it still
              // belongs to the current generation.
              disconnected.close();
              if (epoch == generation) {
                camera = null;
                opening = false;
                tell("Camera disconnected. Tap options to retry.");
                controls();
              }
            }

            @Override
            public void onError(CameraDevice errored, int error) {
              errored.close();
              if (epoch == generation) {
                camera = null;
                opening = false;
                tell("Camera unavailable. Close other camera apps and retry.");
                controls();
              }
            }
          },
          ui);
    } catch (Exception exception) {
      opening = false;
      tell(exception.getMessage());
      closeCamera();
    }
  }

  private void receivePhoto(ImageReader source) {
    // Images from a reader that configure or tryExtension has already replaced are ignored.
    if (source != reader) {
      return;
    }
    Image image = null;
    try {
      image = source.acquireNextImage();
      if (image == null) {
        return;
      }
      // Each delivered image ends one awaited request. Its processing label is recorded and
      // persisted for the details report.
      awaitingPhotos = Math.max(0, awaitingPhotos - 1);
      lastPhotoMode = submittedPhotoMode;
      getPreferences(MODE_PRIVATE).edit().putString("lastPhotoMode", lastPhotoMode).apply();
      shutterFeedback();
      // The JPEG is copied out of the image buffer, because the finally block closes the image.
      ByteBuffer buffer = image.getPlanes()[0].getBuffer();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      // A random name in the native-…jpg pattern that onCreate looks for; the bytes stay in memory
      // until savePhoto has written them.
      File output = new File(getFilesDir(), "native-" + UUID.randomUUID() + ".jpg");
      unsavedPhotos.put(output.getPath(), bytes);
      capturedThumbnail(bytes, output);
      // Only extension captures rely on this late location tag; regular captures already carry GPS
      // in the request.
      Location expected = extension != null ? enhancedLocation : null;
      disk.execute(() -> savePhoto(output, expected));
    } catch (Exception exception) {
      tell("Could not read the captured photo. " + exception.getMessage());
      // A read failure ends this capture, so it no longer counts as pending.
      pending = Math.max(0, pending - 1);
      controls();
    } finally {
      if (image != null) {
        image.close();
      }
      // After every delivered image, focus returns to continuous mode and the controls refresh.
      releaseFocus();
      controls();
    }
  }

  private void savePhoto(File output) {
    savePhoto(output, null);
  }

  private void savePhoto(File output, Location expected) {
    byte[] bytes = unsavedPhotos.get(output.getPath());
    try {
      // The owner record is written before the data, so any non-empty file left behind already has
      // the record onCreate needs to adopt it. sync waits for the bytes to reach storage before
      // import.
      own(output);
      try (FileOutputStream stream = new FileOutputStream(output)) {
        stream.write(bytes);
        stream.getFD().sync();
      }
      // An extension capture gets its location written into the file afterwards. If tagging fails,
      // the original bytes are written again, so the file stays a complete, untagged JPEG.
      if (expected != null) {
        try {
          CaptureLocation.tag(output, expected);
        } catch (IOException ignored) {
          try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(bytes);
            stream.getFD().sync();
          }
        }
      }
      // Only a fully written file gives up its in-memory copy. On any failure the bytes stay in
      // the map, and failedFile queues the file for retry.
      unsavedPhotos.remove(output.getPath());
      importFile(output);
    } catch (Exception exception) {
      failedFile(output, exception);
    }
  }

  private int orientation() {
    // JPEG and video orientation from the sensor angle plus device rotation, with the rotation
    // subtracted for the front lens. For example, rear sensor 90 with the device at 270 gives (90
    // + 270 + 360) % 360 = 0, and front sensor 270 with the device at 90 gives 180.
    Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    return (( sensor == null ? 90 : sensor) + (front ? -deviceDegrees : deviceDegrees) + 360) % 360;
  }

  private void transform() {
    // Without a chosen preview size, or before layout, there is nothing to fit.
    if (previewSize == null || texture.getWidth() == 0) {
      return;
    }
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    float width = texture.getWidth(), height = texture.getHeight();
    Matrix matrix = new Matrix();
    // The camera rect uses the preview height as its width, because the preview buffer is
    // landscape while the view is fitted as if upright.
    RectF view = new RectF(0, 0, width, height), camera = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
    float cx = width / 2, cy = height / 2;
    // In landscape the buffer rect is centered on the view, scaled to fill both sides, then
    // rotated by 90 × (rotation − 2), that is −90 or +90 degrees.
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      camera.offset(cx - camera.centerX(), cy - camera.centerY());
      matrix.setRectToRect(view, camera, Matrix.ScaleToFit.FILL);
      float fill = Math.max(height / previewSize.getHeight(), width / previewSize.getWidth());
      matrix.postScale(fill, fill, cx, cy);
      matrix.postRotate(90 * (rotation - 2), cx, cy);
    } else {
      // In portrait, one axis is stretched so the buffer's aspect fills the view. For example, a
      // 1920 × 1080 preview in a 1080 × 2340 view gives cameraRatio 0.5625 and viewRatio 0.4615,
      // so x is scaled by about 1.22.
      float cameraRatio = previewSize.getHeight() / (float) previewSize.getWidth();
      float viewRatio = width / height;
      if (viewRatio > cameraRatio) {
        matrix.setScale(1, viewRatio / cameraRatio, cx, cy);
      } else {
        matrix.setScale(cameraRatio / viewRatio, 1, cx, cy);
      }
      if (rotation == Surface.ROTATION_180) {
        matrix.postRotate(180, cx, cy);
      }
    }
    texture.setTransform(matrix);
  }

  private void restart() {
    // A compatibility fallback also keeps extensions off. Opening waits 150 ms after the close.
    closeCamera();
    extensionDisabled = extensionDisabled || basicFallback;
    ui.postDelayed(() -> open(), 150);
  }

  private void configure(boolean record) {
    if (camera == null) {
      return;
    }
    final int epoch = generation;
    // Extensions are tried only for the photo preview, at 1× zoom, with no resolution preference
    // or maximum size, on API 31 and later. tryExtension returns true whenever it has taken over
    // setup, including failures that trigger a restart.
    if (!record
        && !videoMode
        && !preferResolution
        && !maximumResolution
        && !extensionDisabled
        && Math.abs(zoom - 1f) < .01f
        && Build.VERSION.SDK_INT >= 31) {
      if (tryExtension(epoch)) {
        return;
      }
    }
    try {
      // Old sessions are closed first, so the device has only the session being created.
      if (session != null) {
        session.close();
        session = null;
      }
      if (extension != null) {
        extension.close();
        extension = null;
      }
      closeAnalysis();
      // The YUV analysis stream is added only for a regular photo preview that is not at maximum
      // resolution. Its area is at most the smaller of 1280 × 960 and the preview area, at the
      // preview's aspect. For example, a 1440 × 1080 preview gets 1280 × 960 if that size is
      // offered.
      if (!record && !videoMode && !maximumResolution && !analysisDisabled) {
        try {
          Size value =
              choose(
                  characteristics
                      .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                      .getOutputSizes(ImageFormat.YUV_420_888),
                  Math.min(1280L * 960, (long) previewSize.getWidth() * previewSize.getHeight()),
                  previewSize.getWidth() / (double) previewSize.getHeight());
          analysisReader =
              ImageReader.newInstance(
                  value.getWidth(), value.getHeight(), ImageFormat.YUV_420_888, 3);
          analysisReader.setOnImageAvailableListener(this::receiveAnalysis, ui);
        } catch (Exception exception) {
          closeAnalysis();
          // Creating the analysis reader failed, so scanning falls back to preview bitmaps for the
          // rest of this activity.
          analysisDisabled = true;
          qrDiagnostic = "Preview fallback: " + exception.getClass().getSimpleName();
        }
      }
      ArrayList<Surface> surfaces = new ArrayList<>();
      surfaces.add(previewSurface);
      if (analysisReader != null) {
        surfaces.add(analysisReader.getSurface());
      }
      // Recording sessions carry the recorder surface and no still reader. Photo sessions carry
      // the JPEG reader, and a video-mode preview carries neither.
      if (record) {
        surfaces.add(recorder.getSurface());
      } else if (!videoMode) {
        surfaces.add(reader.getSurface());
      }
      CameraCaptureSession.StateCallback callback =
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
              // A session configured for an old generation, or after pause, is closed at once.
              if (epoch != generation || !active) {
                configured.close();
                return;
              }
              session = configured;
              try {
                // Recording uses the record template, and the repeating request feeds preview,
                // analysis and recorder surfaces together.
                previewRequest =
                    camera.createCaptureRequest(
                        record
                            ? CameraDevice.TEMPLATE_RECORD
                            : CameraDevice.TEMPLATE_PREVIEW);
                previewRequest.addTarget(previewSurface);
                if (analysisReader != null) {
                  previewRequest.addTarget(analysisReader.getSurface());
                }
                if (record) {
                  previewRequest.addTarget(recorder.getSurface());
                }
                automatic(previewRequest, false, record);
                session.setRepeatingRequest(previewRequest.build(), lightMeter, ui);
                // Frames only flow once the repeating request is set, so the recorder starts after
                // it; recording and the timer begin here, not in startRecording.
                if (record) {
                  recorder.start();
                  recording = true;
                  recordStarting = false;
                  recordingStarted = SystemClock.elapsedRealtime();
                  ui.post(clock);
                } else {
                  // Work deferred by a permission prompt, a recording fallback or a night switch
                  // starts now, posted so this callback finishes first.
                  tell("Ready · automatic quality");
                  if (retryRecord) {
                    retryRecord = false;
                    ui.post(() -> startRecording());
                  }
                  if (shootAfterOpen) {
                    shootAfterOpen = false;
                    ui.post(() -> takePhoto());
                  }
                }
                controls();
              } catch (Exception exception) {
                // A failure after configuration is handled on the next loop turn, and only if this
                // session is still current.
                ui.post(
                    () -> {
                      if (epoch == generation && active) {
                        configurationFailed(record, exception);
                      }
                    });
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession configured) {
              configured.close();
              ui.post(
                  () -> {
                    if (epoch == generation && active) {
                      configurationFailed(record, new IOException("Camera combination unavailable"));
                    }
                  });
            }
          };
      // A maximum-resolution still stream must declare the maximum sensor pixel mode on its
      // output. It needs the SessionConfiguration form, and no analysis surface is included.
      if (maximumResolution && Build.VERSION.SDK_INT >= 31 && !record && !videoMode) {
        OutputConfiguration preview = new OutputConfiguration(previewSurface);
        OutputConfiguration still = new OutputConfiguration(reader.getSurface());
        still.addSensorPixelModeUsed(CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        camera.createCaptureSession(
            new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                Arrays.asList(preview, still),
                this::runOnUiThread,
                callback));
      } else {
        camera.createCaptureSession(surfaces, callback, ui);
      }
    } catch (Exception exception) {
      configurationFailed(record, exception);
    }
  }

  private void configurationFailed(boolean record, Exception exception) {
    // The first failure of a photo session with an analysis stream just drops that stream and
    // tries again, before any wider fallback.
    if (!record && analysisReader != null && !analysisDisabled) {
      analysisDisabled = true;
      closeAnalysis();
      qrDiagnostic = "Using preview scanner: camera analysis stream unsupported";
      configure(false);
      return;
    }
    // A failed recording session releases the recorder and deletes an empty movie file. It then
    // retries at 30 fps, then in compatibility mode, and finally reports the error; the preview is
    // rebuilt in every case.
    if (record) {
      recordStarting = false;
      releaseRecorder();
      if (movie != null && movie.length() == 0) {
        movie.delete();
      }
      String action;
      if (videoFps == 60 && !force30) {
        force30 = true;
        retryRecord = true;
        action = "Using the supported 30 fps mode…";
      } else if (!basicFallback) {
        basicFallback = true;
        retryRecord = true;
        action = "Choosing a compatible recording mode…";
      } else {
        action = "Recording could not start. " + exception.getMessage();
      }
      tell(action);
      configure(false);
    } else if (maximumResolution && !maximumDisabled) {
      maximumDisabled = true;
      extensionDisabled = true;
      restart();
    } else if (basicFallback) {
      tell("Camera setup failed. Close and retry, or use the compatibility camera.");
    } else {
      basicFallback = true;
      extensionDisabled = true;
      restart();
    }
    controls();
  }

  private void automatic(CaptureRequest.Builder request, boolean photo, boolean video) {
    // Full automatic exposure, white balance and control mode are the base for every request built
    // here.
    request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    request.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
    request.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
    // Face-priority scene mode is used only for non-video requests without a tap point, when the
    // camera lists it; simple face detection is enabled wherever it is offered.
    if (!video
        && meteringPoint == null
        && has(
            characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES),
            CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY)) {
      request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
      request.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
    }
    if (!video && has(characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES), CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
      request.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE);
    }
    applyMetering(request, photo);
    // Preview and recording requests prefer fast noise reduction and edge modes. Still captures
    // prefer high-quality tonemap and aberration correction.
    if (!photo) {
      if (has(characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES), CameraMetadata.NOISE_REDUCTION_MODE_FAST)) request.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
      if (has(characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES), CameraMetadata.EDGE_MODE_FAST)) request.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST);
    } else {
      if (has(characteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES), CameraMetadata.TONEMAP_MODE_HIGH_QUALITY)) request.set(CaptureRequest.TONEMAP_MODE, CameraMetadata.TONEMAP_MODE_HIGH_QUALITY);
      if (has(characteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES), CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY)) request.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
    }
    // Continuous video AF while recording, continuous picture AF otherwise, and plain auto AF when
    // the continuous mode is missing.
    int focus = video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    if (has(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), focus)) {
      request.set(CaptureRequest.CONTROL_AF_MODE, focus);
    } else if (has(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), CameraMetadata.CONTROL_AF_MODE_AUTO)) {
      request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
    }
    if (video && recordingFpsRange != null) request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, recordingFpsRange);
    // Maximum-resolution still requests must switch the sensor to maximum pixel mode.
    if (photo
        && maximumResolution
        && Build.VERSION.SDK_INT >= 31) {
      request.set(
          CaptureRequest.SENSOR_PIXEL_MODE, CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
    }
    // Still captures carry GPS if a location is available, JPEG quality from CaptureQuality, an
    // EXIF thumbnail of up to 320 × 240 near the photo aspect, and the current orientation.
    if (photo) {
      Location location = locations.current();
      if (location != null) {
        request.set(CaptureRequest.JPEG_GPS_LOCATION, location);
      }
      request.set(CaptureRequest.JPEG_QUALITY, CaptureQuality.jpegQuality(preferResolution));
      // Small EXIF thumbnail close to the photo's aspect ratio.
      request.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, (byte) 80);
      // A listed 0 × 0 thumbnail size is never used.
      Size[] thumbnailSizes = characteristics.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
      if (thumbnailSizes != null && thumbnailSizes.length > 0) {
        Size thumbnail = choose(
            thumbnailSizes,
            320 * 240,
            photoSize.getWidth() / (double) photoSize.getHeight());
        if (thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {
          request.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbnail);
        }
      }
      request.set(CaptureRequest.JPEG_ORIENTATION, orientation());
      if (has(characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES), CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY)) request.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY);
      if (has(characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES), CameraMetadata.EDGE_MODE_HIGH_QUALITY)) request.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY);
    }
    // When video stabilization is on, optical stabilization is turned off; otherwise OIS is on
    // wherever the lens offers it.
    boolean stabilize = video && !basicFallback && has(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES), CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    if (stabilize) request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
    if (has(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION), CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON)) request.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, stabilize ? CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF : CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
    // Zoom uses the ratio key where available, except for maximum-resolution stills, which fall
    // through to a crop region on the maximum active array.
    if ((!photo || !maximumResolution)
        && Build.VERSION.SDK_INT >= 30
        && characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
      request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
      return;
    }
    Rect bounds =
        characteristics.get(
            photo
                    && maximumResolution
                    && Build.VERSION.SDK_INT >= 31
                ? CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE_MAXIMUM_RESOLUTION
                : CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    if (bounds != null) {
      // A centered crop shrinks by the zoom factor. For example, a 4000 × 3000 array at 2.5× gives
      // 1600 × 1200 around the center.
      int width = (int) (bounds.width() / zoom), height = (int) (bounds.height() / zoom);
      request.set(
          CaptureRequest.SCALER_CROP_REGION,
          new Rect(
              bounds.centerX() - width / 2,
              bounds.centerY() - height / 2,
              bounds.centerX() + width / 2,
              bounds.centerY() + height / 2));
    }
  }

  private void own(File file) throws Exception {
    // Sidecar JSON next to a capture file, naming the origin and device it belongs to; onCreate
    // uses it to adopt leftovers.
    CaptureQueue.write(
        new File(file.getPath() + ".owner"),
        new JSONObject().put("origin", origin).put("device", device));
  }

  private float minZoom() {
    // Before API 30, or with no camera, the minimum is 1×.
    if (characteristics == null || Build.VERSION.SDK_INT < 30) {
      return 1f;
    }
    Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    return range == null ? 1f : range.getLower();
  }

  private float maxZoom() {
    if (characteristics == null) {
      return 1f;
    }
    if (Build.VERSION.SDK_INT >= 30) {
      Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
      if (range != null) {
        // Zoom is capped at 10× even when the camera reports more.
        return Math.min(10f, range.getUpper());
      }
    }
    Float digital = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    return digital == null ? 1f : Math.min(10f, digital);
  }

  private void setZoom(float value) {
    // Zoom is frozen while a photo is being captured or saved, but not during a recording.
    if (pending > 0 && !recording) {
      return;
    }
    boolean previous = extension != null;
    zoom = Math.max(minZoom(), Math.min(maxZoom(), value));
    zoomBar.setProgress(Math.round((zoom - minZoom()) * 100));
    // An extension session is rebuilt here on any zoom change: extensions are turned off and the
    // camera restarts, so the new zoom takes effect in a regular session.
    if (previous) {
      portrait = false;
      explicitNight = false;
      maximumDisabled = false;
      extensionDisabled = true;
      nightRequested = false;
      shootAfterOpen = false;
      restart();
      return;
    }
    try {
      // In a regular session the whole request is rebuilt through automatic, so zoom is applied
      // together with the other controls.
      if (session != null && previewRequest != null) {
        automatic(previewRequest, false, recording);
        session.setRepeatingRequest(previewRequest.build(), lightMeter, ui);
      }
    } catch (Exception ignored) {
      tell("Zoom is unavailable in this mode.");
    }
    controls();
  }

  private boolean tryExtension(final int epoch) {
    // The analysis stream is never part of an extension session.
    closeAnalysis();
    try {
      final CameraExtensionCharacteristics characteristicsForExtension =
          manager.getCameraExtensionCharacteristics(cameraId);
      List<Integer> available = characteristicsForExtension.getSupportedExtensions();
      // CaptureQuality.enhancement picks a mode name from the portrait and night requests and the
      // available extensions; an empty name means a regular session is used.
      String mode =
          CaptureQuality.enhancement(
              portrait,
              nightRequested,
              available.contains(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC),
              available.contains(CameraExtensionCharacteristics.EXTENSION_HDR),
              available.contains(CameraExtensionCharacteristics.EXTENSION_NIGHT),
              available.contains(CameraExtensionCharacteristics.EXTENSION_BOKEH));
      if (mode.isEmpty()) {
        return false;
      }
      final int selected =
          mode.equals("Portrait")
              ? CameraExtensionCharacteristics.EXTENSION_BOKEH
              : mode.equals("Night")
                  ? CameraExtensionCharacteristics.EXTENSION_NIGHT
                  : mode.equals("Auto")
                      ? CameraExtensionCharacteristics.EXTENSION_AUTOMATIC
                      : CameraExtensionCharacteristics.EXTENSION_HDR;
      selectedEnhancement = mode;
      List<Size> photo = characteristicsForExtension.getExtensionSupportedSizes(selected, ImageFormat.JPEG);
      List<Size> preview = characteristicsForExtension.getExtensionSupportedSizes(selected, SurfaceTexture.class);
      // A mode without JPEG or preview sizes falls back to a regular session, and the reason is
      // recorded for the details report.
      if (photo.isEmpty() || preview.isEmpty()) {
        enhancementFailure = mode + " has no compatible JPEG/preview sizes";
        return false;
      }
      // Photo and preview sizes are taken from the extension's own lists. The JPEG reader and the
      // preview surface are then rebuilt at those sizes, and the old ones are closed or released
      // first.
      photoSize = photoChoice(photo.toArray(new Size[0]), false);
      previewSize = choose(preview.toArray(new Size[0]), 1920 * 1080, photoSize.getWidth() / (double) photoSize.getHeight());
      reader.close();
      reader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 3);
      reader.setOnImageAvailableListener(this::receivePhoto, ui);
      previewSurface.release();
      texture.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      previewSurface = new Surface(texture.getSurfaceTexture());
      transform();
      List<OutputConfiguration> outputs = Arrays.asList(
          new OutputConfiguration(previewSurface),
          new OutputConfiguration(reader.getSurface()));
      camera.createExtensionSession(new ExtensionSessionConfiguration(
          selected, outputs, this::runOnUiThread, new CameraExtensionSession.StateCallback() {
            @Override public void onConfigured(CameraExtensionSession configured) {
              // A session configured for an old generation, or after pause, is closed at once.
              if (epoch != generation || !active) { try { configured.close(); } catch (Exception ignored) {} return; }
              extension = configured;
              enhancementFailure = "None";
              try {
                CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(previewSurface);
                // The extension preview only targets the preview surface, so the analysis stream
                // stays off, and its callbacks are not handled.
                configured.setRepeatingRequest(request.build(), NativeCameraActivity.this::runOnUiThread, new CameraExtensionSession.ExtensionCaptureCallback() {});
                tell(portrait
                    ? "Portrait · keep your subject clearly separated from the background"
                    : selectedEnhancement.equals("Night")
                        ? "Ready · enhanced Night photo · hold steady"
                        : "Ready · enhanced automatic photo");
                controls();
                // A night or low-light switch that asked for a photo takes it 350 ms after the
                // session is ready, and only if nothing changed meanwhile.
                if (shootAfterOpen) {
                  shootAfterOpen = false;
                  ui.postDelayed(() -> { if (active && epoch == generation) takePhoto(); }, 350);
                }
              } catch (Exception exception) {
                // A failing extension preview disables extensions, drops portrait and restarts on
                // a regular session.
                try { configured.close(); } catch (Exception ignored) {}
                extension = null; extensionDisabled = true;
                enhancementFailure = selectedEnhancement + " preview failed (" + exception.getClass().getSimpleName() + ")";
                tell("Enhanced camera unavailable · using standard capture");
                if (portrait) portrait = false;
                restart();
              }
            }
            @Override public void onConfigureFailed(CameraExtensionSession failed) {
              try { failed.close(); } catch (Exception ignored) {}
              if (epoch == generation && active) {
                extension = null; extensionDisabled = true;
                enhancementFailure = selectedEnhancement + " session configuration failed";
                tell("Enhanced camera unavailable · using standard capture");
                if (portrait) portrait = false;
                restart();
              }
            }
          }));
      return true;
    } catch (Exception exception) {
      // Any setup exception also restarts without extensions. Returning true tells configure not
      // to continue with its own setup.
      enhancementFailure = selectedEnhancement + " setup failed (" + exception.getClass().getSimpleName() + ")";
      extensionDisabled = true;
      tell("Enhanced camera unavailable · using standard capture");
      restart();
      return true;
    }
  }

  private void capturePhoto() {
    // At most three captures may be pending, or held unsaved in memory, at once.
    if (camera == null || pending >= 3 || unsavedPhotos.size() >= 3) {
      return;
    }
    // In a dim scene with low light allowed, at 1× zoom and with no extension yet, the camera
    // first restarts into a Night extension on API 31 and later. shootAfterOpen then takes this
    // photo once that session is ready.
    if (allowLowLight && !preferResolution && !portrait && extension == null
        && !extensionDisabled && Math.abs(zoom - 1f) < .01f
        && lowLight && !nightRequested && Build.VERSION.SDK_INT >= 31) {
      try {
        if (manager.getCameraExtensionCharacteristics(cameraId)
            .getSupportedExtensions().contains(CameraExtensionCharacteristics.EXTENSION_NIGHT)) {
          nightRequested = true;
          shootAfterOpen = true;
          tell("Low light · hold steady");
          restart();
          return;
        }
      } catch (Exception ignored) {
      }
    }
    // Extension captures run one at a time.
    if (extension != null && pending > 0) {
      return;
    }
    submittedPhotoMode =
        extension != null
            ? "enhanced " + selectedEnhancement
            : maximumResolution
                ? "maximum sensor JPEG"
                : basicFallback
                    ? "compatibility JPEG" : "standard JPEG";
    // The location is taken at shutter time for extension captures, which savePhoto tags later.
    enhancedLocation = locations.current();
    pending++;
    awaitingPhotos++;
    controls();
    tell("Capturing…");
    int expected = generation;
    long attempt = ++photoAttempt;
    ImageReader activeReader = reader;
    // Night processing gets a longer timeout before falling back to standard capture.
    ui.postDelayed(
        () -> {
          // The watchdog acts only if this is still the newest attempt on the same reader and
          // camera and a photo is still awaited. It then assumes the camera will not deliver,
          // disables extensions and restarts.
          if (active && generation == expected && photoAttempt == attempt
              && reader == activeReader && awaitingPhotos > 0) {
            extensionDisabled = true;
            enhancementFailure = "Camera did not deliver a photo";
            restart();
            tell("Camera did not finish the photo. Ready to retry using standard capture.");
          }
        },
        (extension != null && selectedEnhancement.equals("Night")) ? 45000 : 10000);
    try {
      CaptureRequest.Builder request =
          camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      request.addTarget(reader.getSurface());
      if (extension != null && Build.VERSION.SDK_INT >= 31) {
        // Extension requests skip automatic, so orientation is set directly here.
        request.set(CaptureRequest.JPEG_ORIENTATION, orientation());
        if (Build.VERSION.SDK_INT >= 33) {
          // Set JPEG quality only when the extension accepts that key.
          try {
            // Supported extension request keys are checked first; on API 33 and later, JPEG
            // quality is set only if the chosen extension accepts it.
            CameraExtensionCharacteristics extension =
                manager.getCameraExtensionCharacteristics(cameraId);
            int extensionMode =
                selectedEnhancement.equals("Portrait")
                    ? CameraExtensionCharacteristics.EXTENSION_BOKEH
                    : selectedEnhancement.equals("Night")
                        ? CameraExtensionCharacteristics.EXTENSION_NIGHT
                        : selectedEnhancement.equals("Auto")
                            ? CameraExtensionCharacteristics.EXTENSION_AUTOMATIC
                            : CameraExtensionCharacteristics.EXTENSION_HDR;
            if (extension.getAvailableCaptureRequestKeys(extensionMode)
                .contains(CaptureRequest.JPEG_QUALITY)) {
              request.set(CaptureRequest.JPEG_QUALITY, CaptureQuality.jpegQuality(false));
            }
          } catch (Exception ignored) {
          }
        }
        // Success is handled by receivePhoto. A failure from the current extension ends the shot,
        // disables extensions and restarts.
        extension.capture(request.build(), this::runOnUiThread,
            new CameraExtensionSession.ExtensionCaptureCallback() {
              @Override public void onCaptureFailed(CameraExtensionSession failed, CaptureRequest failedRequest) {
                if (failed != extension) return;
                awaitingPhotos = Math.max(0, awaitingPhotos - 1);
                pending = Math.max(0, pending - 1);
                enhancementFailure = selectedEnhancement + " capture failed";
                tell("Enhanced capture failed. Retry with standard capture.");
                extensionDisabled = true;
                restart();
              }
            });
      } else {
        // Regular stills get the full automatic setup as a photo request. A failure from the
        // current session ends the shot; success again arrives through receivePhoto.
        automatic(request, true, false);
        session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
          @Override
          public void onCaptureFailed(
              CameraCaptureSession completedSession,
              CaptureRequest failedRequest,
              CaptureFailure failure) {
            if (completedSession != session) {
              return;
            }
            awaitingPhotos = Math.max(0, awaitingPhotos - 1);
            pending = Math.max(0, pending - 1);
            tell("Photo capture failed. Please retry.");
            controls();
          }
        }, ui);
      }
    } catch (Exception exception) {
      // A request that could not even be built or submitted ends the shot at once.
      awaitingPhotos = Math.max(0, awaitingPhotos - 1);
      pending = Math.max(0, pending - 1);
      tell("Photo capture failed. " + exception.getMessage());
      controls();
    }
  }

  private void startRecording() {
    if (camera == null || recordStarting || recording) return;
    // Recording needs the microphone; after the prompt, onRequestPermissionsResult calls back into
    // recording.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 902);
      return;
    }
    recordStarting = true;
    controls();
    try {
      // The movie gets the same native- naming and owner record as photos, so an unfinished file
      // can be adopted and retried later.
      movie = new File(getFilesDir(), "native-" + UUID.randomUUID() + ".mp4");
      own(movie);
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      StreamConfigurationMap map =
          characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      ArrayList<Size> candidates = new ArrayList<>();
      recordingFpsRange = null;
      // 60 fps is tried before 30, unless a fallback forced 30. The first frame rate that yields
      // any candidate size is used.
      for (int fps : new int[] {60, 30}) {
        if ((basicFallback || force30) && fps == 60) continue;
        Range<Integer> range = null;
        // The target range is the one containing the rate with the highest lower bound. For
        // example, [15, 60] and [60, 60] give [60, 60] for 60 fps.
        Range<Integer>[] ranges =
            characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
          for (Range<Integer> candidate : ranges) {
            if (candidate.contains(fps)
                && (range == null || candidate.getLower() > range.getLower())) {
              range = candidate;
            }
          }
        }
        if (range == null) continue;
        // Sizes above 4K, or above 1280 × 720 in compatibility mode, are skipped. So are sizes
        // whose minimum frame duration is too long for the rate: for 60 fps the limit is 1e9 / 60
        // + 100,000 ns, about 16.77 ms. A size reporting zero duration is not trusted for 60.
        for (Size size : map.getOutputSizes(MediaRecorder.class)) {
          long ceiling = basicFallback ? 1280 * 720 : 3840L * 2160;
          if (size.getWidth() * (long) size.getHeight() > ceiling) continue;
          long minimum = map.getOutputMinFrameDuration(MediaRecorder.class, size);
          if (minimum > 1_000_000_000L / fps + 100_000L) continue;
          if (fps == 60 && minimum == 0L) continue;
          // A size qualifies when any AVC encoder supports that size at that rate; encoders
          // without AVC throw and are skipped.
          for (MediaCodecInfo codec :
              new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codec.isEncoder()) continue;
            try {
              MediaCodecInfo.CodecCapabilities capabilities =
                  codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
              MediaCodecInfo.VideoCapabilities video =
                  capabilities.getVideoCapabilities();
              if (video.areSizeAndRateSupported(size.getWidth(), size.getHeight(), fps)) {
                candidates.add(size);
                break;
              }
            } catch (IllegalArgumentException ignored) {
            }
          }
        }
        if (!candidates.isEmpty()) {
          videoFps = fps;
          recordingFpsRange = range;
          break;
        }
      }
      if (candidates.isEmpty()) throw new IOException("No compatible video encoder");
      // The largest qualifying size close to 16:9 is used, or the smallest candidate if none is.
      videoSize = choose(candidates.toArray(new Size[0]), Long.MAX_VALUE, 16 / 9.0);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
      recorder.setVideoFrameRate(videoFps);
      // The bitrate scales with width and frame rate. For example, 3840 wide at 60 fps gives
      // 35,000,000 × 2 = 70 Mbit/s, and 1920 wide at 30 fps gives 14 Mbit/s.
      int base = videoSize.getWidth() >= 3000 ? 35_000_000
          : videoSize.getWidth() >= 1900 ? 14_000_000 : 7_000_000;
      recorder.setVideoEncodingBitRate(base * videoFps / 30);
      recorder.setAudioEncodingBitRate(192_000);
      recorder.setAudioSamplingRate(48_000);
      recorder.setOutputFile(movie.getAbsolutePath());
      recorder.setOrientationHint(orientation());
      // Each clip is limited to 190 MiB (199,229,440 bytes) or 5 minutes. Reaching either limit
      // stops the clip on the UI thread, which saves it as usual.
      recorder.setMaxFileSize(199_229_440L);
      recorder.setMaxDuration(300_000);
      recorder.setOnInfoListener(
          (media, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
              ui.post(
                  () -> {
                    stopRecording(false);
                    tell("Video saved at the recording limit. You can start another clip.");
                  });
            }
          });
      // Recorder errors stop the clip through the normal path, which then tries to import it.
      recorder.setOnErrorListener((media, what, extra) -> ui.post(() -> stopRecording(false)));
      Location recordingLocation = locations.current();
      if (recordingLocation != null) {
        recorder.setLocation(
            (float) recordingLocation.getLatitude(),
            (float) recordingLocation.getLongitude());
      }
      recorder.prepare();
      // Recording itself starts later, in configure's onConfigured, once the session with the
      // recorder surface is running.
      configure(true);
    } catch (Exception exception) {
      // Setup failures step down the same way as session failures: retry at 30 fps, then in
      // compatibility mode, then give up with a message.
      recordStarting = false;
      releaseRecorder();
      if (videoFps == 60 && !force30) {
        force30 = true;
        startRecording();
      } else if (basicFallback) {
        tell("Could not start recording with sound. Check microphone access and close other recording apps.");
      } else {
        basicFallback = true;
        startRecording();
      }
      controls();
    }
  }

  private void stopRecording(boolean closing) {
    if (!recording) {
      return;
    }
    // recording is cleared first so the clock loop and tell stop treating the app as recording.
    recording = false;
    ui.removeCallbacks(clock);
    File output = movie;
    try {
      if (session != null) {
        // Camera frames are stopped before recorder.stop, so the recorder is not fed while it
        // finalizes.
        session.stopRepeating();
        session.abortCaptures();
      }
      recorder.stop();
      // A finished clip counts as pending until its import completes or fails on the disk thread.
      pending++;
      disk.execute(() -> importFile(output));
    } catch (Exception ignored) {
      tell("Recording did not finish. Please record it again.");
      // If stop fails, an empty file is deleted; a non-empty one stays for onCreate to adopt
      // later.
      if (output != null && output.length() == 0) {
        output.delete();
      }
    } finally {
      releaseRecorder();
      // The camera closes when pausing; otherwise the photo or video preview session is rebuilt
      // without the recorder.
      if (closing) {
        closeCamera();
      } else {
        configure(false);
      }
      controls();
    }
  }

  /**
   * Resets and releases the recorder. Errors are ignored, and the field is cleared so nothing uses
   * it again.
   */
  private void releaseRecorder() {
    if (recorder != null) {
      try {
        recorder.reset();
        recorder.release();
      } catch (Exception ignored) {
      }
      recorder = null;
    }
  }

  private void importFile(File file) {
    try {
      String size = "";
      // For JPEGs, only the bounds are decoded, to report the pixel size without loading the
      // image.
      if (file.getName().endsWith(".jpg")) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), dimensions);
        size = dimensions.outWidth + " × " + dimensions.outHeight + " · Original JPEG";
      }
      // The file is deleted only after importNative returns without throwing; if it throws, the
      // file stays for a retry.
      JSONObject saved =
          CaptureQueue.importNative(this, origin, device, file);
      file.delete();
      final String dimensions = size;
      ui.post(
          () -> {
            // Import results are applied on the main thread: pending goes down, the saved count
            // goes up, the last capture fields are updated and persisted, and the file leaves the
            // retry list.
            pending = Math.max(0, pending - 1);
            this.saved++;
            lastQuality = dimensions;
            lastUri = saved.optString("uri");
            lastName = saved.optString("name");
            lastType = saved.optString("type");
            lastCaptureId = saved.optString("captureId");
            failed.remove(file);
            getPreferences(MODE_PRIVATE)
                .edit()
                .putString("lastSavedUri", lastUri)
                .putString("lastSavedCaptureId", lastCaptureId)
                .putString("lastSavedType", lastType)
                .apply();
            // A newer capture can finish disk/thumbnail work before this older
            // capture does.  Only the most recently started photo may drive the
            // single camera-screen thumbnail.
            if (file.getPath().equals(thumbnailCapture)) {
              // Newer photos own the thumbnail through thumbnailCapture, so only that photo's save
              // changes the label.
              recentStatus.setText("Saved");
              recentPhoto.setContentDescription("View photo saved on this phone");
            } else if (file.getName().endsWith(".mp4") || thumbnailCapture.isEmpty()) {
              thumbnailCapture = "";
              recentStatus.setText("Saved");
              updateRecentPhoto();
            }
            tell(
                saved.optBoolean("gallery")
                    ? "Saved to phone · ready for another shot"
                    : "Saved to offline files · ready for another shot");
            // An automatic night switch is undone after the last pending capture is saved, and the
            // camera restarts in its normal configuration.
            if (nightRequested && !explicitNight && active && pending == 0) {
              nightRequested = false;
              lowLight = false;
              darkFrames = 0;
              restart();
            }
            controls();
          });
    } catch (Exception exception) {
      failedFile(file, exception);
    }
  }

  private void failedFile(File file, Exception exception) {
    // Runs on the main thread. The failed capture stops counting as pending and is added to the
    // retry list at most once.
    ui.post(
        () -> {
          pending = Math.max(0, pending - 1);
          // A failed night shot also ends the automatic night setup once nothing is pending.
          if (nightRequested && !explicitNight && active && pending == 0) {
            nightRequested = false;
            restart();
          }
          if (!failed.contains(file)) failed.add(file);
          // Only the capture that owns the thumbnail changes its label to Retry save.
          if (file.getPath().equals(thumbnailCapture)) {
            recentStatus.setText("Retry save");
            recentPhoto.setContentDescription(
                "Photo not finalized; retry saving in camera options");
          }
          tell("Capture kept on this phone. Tap options to retry saving. " + exception.getMessage());
          controls();
        });
  }

  private void viewOfflineFiles() {
    // Server backup is switched off with a synchronous commit before the job with id 2101 is
    // cancelled, so the setting is stored before the files are processed.
    getSharedPreferences("settings", MODE_PRIVATE)
        .edit()
        .putBoolean("enabled", false)
        .putString("status", "Offline files · server backup is off")
        .commit();
    getSystemService(JobScheduler.class).cancel(2101);
    // A copy of the list is processed on the disk thread. Bytes still in memory are written with
    // an owner record first, each file is imported and deleted, and errors on single files are
    // skipped. The screen then finishes with the menu flag, unless a photo could not be written
    // and still sits only in memory; then it stays open with that photo kept for a retry, and the
    // files already imported leave the retry list.
    ArrayList<File> files = new ArrayList<>(failed);
    disk.execute(
        () -> {
          for (File file : files) {
            try {
              if (unsavedPhotos.containsKey(file.getPath())) {
                own(file);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                  stream.write(unsavedPhotos.get(file.getPath()));
                  stream.getFD().sync();
                }
                unsavedPhotos.remove(file.getPath());
              }
              CaptureQueue.importNative(this, origin, device, file);
              file.delete();
            } catch (Exception ignored) {
            }
          }
          ui.post(
              () -> {
                boolean kept = false;
                for (File file : files) {
                  if (unsavedPhotos.containsKey(file.getPath())) kept = true;
                  else if (!file.exists()) failed.remove(file);
                }
                if (kept) {
                  tell("A photo could not be saved to offline files. Tap options to retry saving.");
                  controls();
                  return;
                }
                setResult(RESULT_OK, new Intent().putExtra("menu", true));
                finish();
              });
        });
  }

  private void retryFiles() {
    // Retries start only when nothing is pending, and each file counts as pending while it
    // retries.
    if (pending > 0) return;
    for (File file : new ArrayList<>(failed)) {
      pending++;
      disk.execute(
          () -> {
            // Files whose bytes are still in memory are written again through savePhoto; files
            // already on disk only need importing.
            if (unsavedPhotos.containsKey(file.getPath())) {
              savePhoto(file);
            } else {
              importFile(file);
            }
          });
    }
    controls();
  }

  private void closeCamera() {
    // QR, focus, metering and dark-frame state belong to one camera and are all cleared here, so
    // the next camera starts fresh.
    closeAnalysis();
    if (qrOutline != null) {
      qrOutline.update(null);
    }
    qrText = "";
    lastQrSeen = 0;
    ui.removeCallbacks(hideFocus);
    afState = null;
    aeState = null;
    meteredExposure = null;
    meteredIso = null;
    darkFrames = 0;
    lowLight = false; meteringPoint = null;
    if (focusIndicator != null) {
      focusIndicator.setVisibility(View.GONE);
    }
    focusPending = false;
    photoFocusToken = null;
    // Queued shots are reset and the generation bumped, so callbacks from this camera ignore
    // themselves.
    photoShots.restart();
    generation++;
    opening = false;
    // Requests whose images will never arrive stop counting as pending. For example, pending 3
    // with 1 awaited image leaves pending 2.
    pending = Math.max(0, pending - awaitingPhotos);
    awaitingPhotos = 0;
    try {
      // Sessions are closed before the device, and the readers and surface after it. An exception
      // stops the remaining closes but is swallowed.
      if (extension != null) {
        extension.close();
        extension = null;
      }
      if (session != null) {
        session.close();
        session = null;
      }
      if (camera != null) {
        camera.close();
        camera = null;
      }
      if (reader != null) {
        reader.close();
        reader = null;
      }
      if (previewSurface != null) {
        previewSurface.release();
        previewSurface = null;
      }
    } catch (Exception ignored) {
    }
    previewRequest = null;
    controls();
  }

  /**
   * Transparent overlay that draws a dashed box and a label around the last QR detection. It is
   * hidden from accessibility, because the result button announces the same code.
   */
  private final class QrOutline extends View {
    private NativeQrDecoder.Detection detection;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    QrOutline(Context context) {
      super(context);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(NativeQrDecoder.Detection result) {
      // Results without text clear the box.
      detection = result == null || result.text == null || result.text.isEmpty() ? null : result;
      invalidate();
    }

    boolean hit(float x, float y) {
      // The test uses the box from the last draw, widened by 20 dp on each side; with no
      // detection, nothing is hit.
      return detection != null && detection.text != null
          && x >= box.left - dp(20) && x <= box.right + dp(20)
          && y >= box.top - dp(20) && y <= box.bottom + dp(20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (detection == null) {
        return;
      }
      // Detection edges are treated as fractions of the overlay's size.
      box.set(
          detection.left * getWidth(), detection.top * getHeight(),
          detection.right * getWidth(), detection.bottom * getHeight());
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(3));
      paint.setColor(0xff64e2b1);
      paint.setPathEffect(new DashPathEffect(new float[] {dp(5), dp(5)}, 0));
      canvas.drawRoundRect(box, dp(10), dp(10), paint);
      paint.setPathEffect(null);
      paint.setStyle(Paint.Style.FILL);
      paint.setTextSize(dp(14));
      // The label sits 8 dp above the box, but at least 18 dp from the top, so it stays on screen.
      canvas.drawText("Tap to open", box.left, Math.max(dp(18), box.top - dp(8)), paint);
    }
  }
}
