/*
 * Runs a camera screen that finds a QR code and returns the path taken from it. onResume,
 * surfaceCreated and a granted permission all call open, which starts the back camera's preview
 * only when the activity is active, permission is held and the surface is valid; onPause and
 * surfaceDestroyed call close. Each preview frame is decoded on a worker thread, and the flag
 * decoding lets only one decode run at a time. A recognized code finishes with RESULT_OK; an
 * unrecognized one shows a hint and scanning goes on.
 */
package ru.obtatix.vpn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Camera QR scanner for sign-in codes shown on a computer. */
public final class LoginQrScanner extends Activity implements SurfaceHolder.Callback {
  /**
   * Null means closed; open tests it so repeated triggers never open a second camera.
   */
  private Camera camera;
  private SurfaceView surface;
  private TextView status;
  /**
   * Volatile because the preview callback sets it and the worker thread clears it; frames that
   * arrive while it is true are dropped.
   */
  private volatile boolean decoding;
  /**
   * True only between onResume and onPause; it gates open and drops decode results that arrive
   * after a pause.
   */
  private boolean active;
  private boolean phoneLogin;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // A canceled result holding the caller's loginRequest (-1 if absent) is set first, so Cancel
    // or Back still reports which request ended.
    setResult(RESULT_CANCELED, new Intent().putExtra("loginRequest", getIntent().getLongExtra("loginRequest", -1)));
    phoneLogin = getIntent().getBooleanExtra("phoneLogin", false);
    // FLAG_SECURE keeps the window out of screenshots and screen recordings.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(0xFF101519);
    // Converts 16dp to pixels, e.g. 32 px at density 2.0.
    int padding = (int) (16 * getResources().getDisplayMetrics().density);
    screen.setPadding(padding, padding, padding, padding);
    status = new TextView(this);
    status.setTextColor(0xFFFFFFFF);
    status.setTextSize(17);
    status.setText(AppUpdates.tr(
        "Наведите камеру на QR-код входа NOVALINK на компьютере. Затем подтвердите вход в свой аккаунт.",
        "Point the camera at the NOVALINK sign-in QR on your computer. Then confirm signing in to your account."));
    screen.addView(status);
    if (phoneLogin) {
      status.setText(AppUpdates.tr(
          "На компьютере откройте кабинет NOVALINK → Мои контакты → Войти на телефоне по QR-коду. Отсканируйте код, затем подтвердите вход на компьютере.",
          "On your computer open NOVALINK account → My contacts → Sign in on phone with QR. Scan the code, then approve the sign-in on the computer."));
    }
    surface = new SurfaceView(this);
    // Zero height with weight 1 gives the preview all the space left between the text and the
    // button.
    screen.addView(surface, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    surface.getHolder().addCallback(this);
    Button cancel = new Button(this);
    cancel.setText(AppUpdates.tr("Отмена", "Cancel"));
    cancel.setOnClickListener(v -> finish());
    screen.addView(cancel);
    setContentView(screen);
    // Code 4 is matched in onRequestPermissionsResult; when permission is already held,
    // surfaceCreated opens the camera.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.CAMERA}, 4);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    active = true;
    // A surface that outlived the pause fires no new surfaceCreated, so the camera is reopened
    // here.
    if (surface != null && surface.getHolder().getSurface().isValid()) open();
  }
  /**
   * active is cleared before close, so decodes still running cannot finish the activity.
   */
  @Override protected void onPause() { active = false; close(); super.onPause(); }
  @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) {
    super.onRequestPermissionsResult(code, names, grants);
    if (code == 4) {
      // An empty grants array, as from an interrupted request, counts as a denial.
      if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) open();
      else status.setText(AppUpdates.tr(
          "Для сканирования разрешите камеру в настройках приложения. Можно вернуться и войти паролем.",
          "Allow camera access in app settings to scan. You can go back and sign in with a password."));
    }
  }

  @Override public void surfaceCreated(SurfaceHolder holder) { open(); }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  @Override public void surfaceDestroyed(SurfaceHolder holder) { close(); }

  private void close() {
    if (camera != null) {
      // The callback is detached before stop and release, so no frame reaches a released camera.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  private void open() {
    if (!active || camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || !surface.getHolder().getSurface().isValid()) return;
    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
      // Falls back to index 0 when no back-facing camera is found.
      int selected = 0;
      for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
        Camera.getCameraInfo(i, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { selected = i; break; }
      }
      // Info is reloaded because the loop may have left it holding another camera's data.
      Camera.getCameraInfo(selected, info);
      camera = Camera.open(selected);
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size best = parameters.getPreviewSize();
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        // Keeps the widest size within 1280x960, replacing a start size wider than 1280; e.g.
        // start 1920x1080 with 640x480 and 1280x720 supported gives 1280x720.
        if (size.width <= 1280 && size.height <= 960 && (best.width > 1280 || size.width > best.width)) best = size;
      }
      parameters.setPreviewSize(best.width, best.height);
      // NV21 puts the luminance plane first, which is what PlanarYUVLuminanceSource reads.
      parameters.setPreviewFormat(ImageFormat.NV21);
      if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(parameters);
      int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
      // A back camera with orientation 90 at display rotation 0 gives (90-0+360)%360=90; the front
      // branch also mirrors the angle.
      int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - (info.orientation + degrees) % 360) % 360
          : (info.orientation - degrees + 360) % 360;
      camera.setDisplayOrientation(rotation);
      camera.setPreviewDisplay(surface.getHolder());
      camera.setPreviewCallback((data, source) -> {
        if (decoding || !active) return;
        decoding = true;
        Camera.Size size = source.getParameters().getPreviewSize();
        // The worker thread gets its own copy of the frame bytes.
        byte[] frame = data.clone();
        new Thread(() -> {
          try {
            // Uses the whole frame, not mirrored; a frame with no QR code throws, the exception is
            // ignored and a later frame is tried.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                frame, size.width, size.height, 0, 0, size.width, size.height, false))));
            // Null means the text is not a sign-in link for the current mode.
            String tvPath = phoneLogin ? phonePath(result.getText()) : path(result.getText());
            runOnUiThread(() -> {
              if (!active) return;
              // After the hint, scanning goes on because finally has cleared decoding.
              if (tvPath == null) {
                status.setText(phoneLogin
                    ? AppUpdates.tr(
                        "Нужен QR-код из раздела «Войти на телефоне» в кабинете на компьютере.",
                        "Use the QR from Sign in on phone in your computer account.")
                    : AppUpdates.tr(
                        "Это не QR-код входа NOVALINK. Откройте «Войти с помощью QR-кода» на компьютере.",
                        "This isn't a NOVALINK sign-in QR. Open Sign in with QR on your computer."));
                return;
              }
              setResult(RESULT_OK, new Intent().putExtra("path", tvPath).putExtra("loginRequest", getIntent().getLongExtra("loginRequest", -1)));
              finish();
            });
          } catch (Exception ignored) {
          } finally {
            // Cleared on success and on failure alike, so the next frame can start a decode.
            decoding = false;
          }
        }, "novalink-qr").start();
      });
      camera.startPreview();
    } catch (Exception failed) {
      // Any failure releases a partly opened camera; a later resume or new surface tries open
      // again.
      close();
      status.setText(AppUpdates.tr(
          "Не удалось открыть камеру. Закройте другие приложения с камерой и повторите.",
          "Couldn't open the camera. Close other camera apps and retry."));
    }
  }

  /**
   * Package-visible and static, so it can be called without an activity; both helpers pass the
   * same link through ServiceDomain.loginPath and differ only in the prefix.
   */
  static String path(String link) {
    return ServiceDomain.loginPath(link, "/login/tv/approve/");
  }
  static String phonePath(String link) {
    return ServiceDomain.loginPath(link, "/auth/phone/scan/");
  }
}
