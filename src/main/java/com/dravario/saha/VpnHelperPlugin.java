/*
 * Connects a web layer to the WireGuard Android app. The plugin methods report whether the package
 * is installed, launch it or send the user to its store listing, and write a pasted tunnel config
 * into the public Downloads folder so WireGuard's own file picker can import it. saveToDownloads
 * and importConfig both go through writeDownloads, which sanitizes the name, writes the bytes and
 * then schedules deletion of that file. The only shared state is the main-looper handler holding
 * those pending deletions, keyed by file name. status always resolves; the other methods resolve
 * once or reject with the exception message or a fixed Turkish fallback.
 */
package com.dravario.saha;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SahaBirNET VPN köprüsü:
 * • WireGuard: kurulu değilse mağazaya yolla, kuruluysa aç.
 * • Conf içeriğini Downloads/Indirilenler'e yaz → WireGuard kendi dosya seçicisiyle aktarır.
 * • İçe aktar (importConfig): Downloads'a yaz, WireGuard kuruluysa aç; "dosyadan aç" adımını toast'ta anlat.
 */
@CapacitorPlugin(name = "VpnHelper")
public class VpnHelperPlugin extends Plugin {

  /**
   * Package id used for the install check, the launch intent and both store URLs.
   */
  private static final String WG_PKG = "com.wireguard.android";
  /**
   * Holds every pending Downloads deletion for this plugin instance, each tagged with its file
   * name.
   */
  private final Handler cleanupHandler = new Handler(Looper.getMainLooper());

  @PluginMethod
  public void status(PluginCall call) {
    JSObject ret = new JSObject();
    // True only if getPackageInfo returned; any exception there, not just a missing package, reads
    // as false.
    ret.put("installed", isInstalled(WG_PKG));
    ret.put("package", WG_PKG);
    call.resolve(ret);
  }

  /**
   * Kuruluysa aç; değilse Play Store'a (yoksa web sayfasına) yönlendir.
   */
  @PluginMethod
  public void openOrInstall(PluginCall call) {
    try {
      if (isInstalled(WG_PKG)) {
        launchPackage(WG_PKG);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("action", "open");
        call.resolve(ret);
        return;
      }

      // Tries the market: scheme first and falls back to the https listing only if no activity
      // handles it. Either way the result reports action install once an intent starts, not after
      // the app is actually installed.
      Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WG_PKG));
      store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        startSafe(store);
      } catch (ActivityNotFoundException e) {
        Intent web = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + WG_PKG));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSafe(web);
      }
      JSObject ret = new JSObject();
      ret.put("ok", true);
      ret.put("action", "install");
      call.resolve(ret);
    } catch (Exception e) {
      // Also catches a failed web fallback, and launchPackage throwing when the package has no
      // launch intent.
      call.reject(e.getMessage() != null ? e.getMessage() : "WireGuard açılamadı");
    }
  }

  @PluginMethod
  public void openApp(PluginCall call) {
    try {
      // Unlike openOrInstall, a missing app is an error here rather than a store redirect.
      if (!isInstalled(WG_PKG)) {
        call.reject("WireGuard yüklü değil — önce kurun.");
        return;
      }
      launchPackage(WG_PKG);
      JSObject ret = new JSObject();
      ret.put("ok", true);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage() != null ? e.getMessage() : "WireGuard açılamadı");
    }
  }

  @PluginMethod
  public void saveToDownloads(PluginCall call) {
    // A missing conf defaults to empty, which writeDownloads rejects with the paste-first message.
    String conf = call.getString("conf", "");
    String name = call.getString("name", "SahaBirNet");
    try {
      JSObject ret = writeDownloads(conf, name);
      toastUi("Kaydedildi: " + ret.getString("path", ""));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage() != null ? e.getMessage() : "İndirilenlere yazılamadı");
    }
  }

  @PluginMethod
  public void importConfig(PluginCall call) {
    String conf = call.getString("conf", "");
    String name = call.getString("name", "SahaBirNet");
    try {
      JSObject ret = writeDownloads(conf, name);
      // This is the sanitized name, so the hint shows, for example, my_vpn.conf for the input "my
      // vpn".
      String path = ret.getString("filename", "SahaBirNet.conf");
      String hint = "WireGuard: sağ alt + → Create from file / Dosyadan → İndirilenler → " + path;
      toastUi(hint);

      // The file is already written at this point, so it sits in Downloads even when needInstall
      // is returned.
      if (isInstalled(WG_PKG)) {
        launchPackage(WG_PKG);
      } else {
        ret.put("needInstall", true);
      }
      ret.put("hint", hint);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getMessage() != null ? e.getMessage() : "Aktarım başarısız");
    }
  }

  private JSObject writeDownloads(String conf, String name) throws Exception {
    if (conf == null || conf.trim().isEmpty()) {
      throw new IllegalArgumentException("Conf boş — önce yapıştırıp kaydedin.");
    }
    // Null or blank names fall back to SahaBirNet. After that, every character outside letters,
    // digits, dot, underscore and hyphen becomes an underscore: "Ev Ağı" becomes "Ev_A__", then
    // "Ev_A__.conf".
    String safe = (name == null || name.trim().isEmpty()) ? "SahaBirNet" : name.trim();
    safe = safe.replaceAll("[^A-Za-z0-9._-]", "_");
    // The suffix check ignores case, so X.CONF keeps its name while x.txt becomes x.txt.conf.
    if (!safe.toLowerCase().endsWith(".conf")) safe = safe + ".conf";
    // Content is trimmed and ends with exactly one newline, encoded as UTF-8.
    byte[] bytes = (conf.trim() + "\n").getBytes(StandardCharsets.UTF_8);

    String resultPath;
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        // Removes any existing row with the same display name first, so a rewrite replaces the
        // earlier file of that name. A failure here is ignored and the insert still runs.
        getContext().getContentResolver().delete(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          MediaStore.Downloads.DISPLAY_NAME + "=?",
          new String[]{ safe }
        );
      } catch (Exception ignored) {}

      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Downloads.DISPLAY_NAME, safe);
      cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
      cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      // IS_PENDING=1 keeps the entry hidden from other apps while the bytes are written. It is
      // reset to 0 only after the stream has closed.
      cv.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) throw new IllegalStateException("İndirilenler kaydı oluşturulamadı.");
      try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
        if (os == null) throw new IllegalStateException("OutputStream null");
        os.write(bytes);
      }
      cv.clear();
      cv.put(MediaStore.Downloads.IS_PENDING, 0);
      getContext().getContentResolver().update(uri, cv, null, null);
      // On this branch a display label is returned, not a filesystem path.
      resultPath = "İndirilenler / " + safe;
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("İndirilenler klasörü yok.");
      File out = new File(dir, safe);
      // Below API 29 the file is opened with append set to false, so it is overwritten in place.
      // The media scan broadcast then makes it visible to other apps.
      try (FileOutputStream fos = new FileOutputStream(out, false)) { fos.write(bytes); }
      Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      scan.setData(Uri.fromFile(out));
      getContext().sendBroadcast(scan);
      resultPath = out.getAbsolutePath();
    }
    // Runs after every write. 10 * 60 * 1000 = 600000 ms, so the file is deleted by name ten minutes
    // after the last write of that name.
    scheduleDownloadsCleanup(safe);

    JSObject out = new JSObject();
    out.put("ok", true);
    out.put("path", resultPath);
    out.put("filename", safe);
    return out;
  }

  /** 10 dakika sonra dosyayı İndirilenler'den sil. */
  private void scheduleDownloadsCleanup(final String safe) {
    // Posted on the main looper, so the delete only happens if this process is still alive when
    // the delay ends.
    // The name, interned, is the token: a newer write of the same name drops the earlier cleanup.
    final Object token = safe.intern();
    cleanupHandler.removeCallbacksAndMessages(token);
    // The deadline uses uptimeMillis, which does not advance during deep sleep, so the delay can
    // stretch past ten minutes of wall time.
    cleanupHandler.postAtTime(() -> {
      try {
        // Deletes by display name rather than by the inserted URI, so it removes whatever file
        // holds that name when the timer fires. Errors are swallowed.
        if (Build.VERSION.SDK_INT >= 29) {
          getContext().getContentResolver().delete(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            MediaStore.Downloads.DISPLAY_NAME + "=?",
            new String[]{ safe }
          );
        } else {
          File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          File out = new File(dir, safe);
          // noinspection ResultOfMethodCallIgnored
          out.delete();
        }
      } catch (Exception ignored) {}
    }, token, SystemClock.uptimeMillis() + 10 * 60 * 1000L);
  }

  private boolean isInstalled(String pkg) {
    try {
      PackageManager pm = getContext().getPackageManager();
      // API 33 added the PackageInfoFlags overload; older levels use the int flags form.
      if (Build.VERSION.SDK_INT >= 33) {
        pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
      } else {
        pm.getPackageInfo(pkg, 0);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void launchPackage(String pkg) {
    // Null when the package has no launcher activity. The exception thrown here becomes a reject
    // in the calling plugin method.
    Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
    if (launch == null) throw new IllegalStateException("WireGuard başlatılamadı");
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startSafe(launch);
  }

  private void toastUi(final String msg) {
    final Activity a = getActivity();
    // Toasts must be shown on the UI thread. Without an activity the runnable runs on the calling
    // thread, and any failure is dropped.
    Runnable r = () -> Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    if (a != null) a.runOnUiThread(r);
    else try { r.run(); } catch (Exception ignored) {}
  }

  private void startSafe(Intent intent) {
    Activity a = getActivity();
    // Prefers the activity. The context path works because every caller adds
    // FLAG_ACTIVITY_NEW_TASK before calling.
    if (a != null) a.startActivity(intent);
    else getContext().startActivity(intent);
  }
}
