package com.dravario.saha;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Güneş Modu: pencere parlaklığını geçici olarak tama çeker, ekranı açık
 * tutar ve kapatılınca önceki parlaklığa döner.
 *
 * Mantık:
 *  - setSunMode(enabled: true): mevcut screenBrightness'ı sakla,
 *    screenBrightness = 1.0f yaz, FLAG_KEEP_SCREEN_ON ekle, API 27+
 *    üzerinde setTurnScreenOn(true) çağır.
 *  - setSunMode(enabled: false): sakladığı değere geri dön.
 */
@CapacitorPlugin(name = "ScreenBrightness")
public class ScreenBrightnessPlugin extends Plugin {

    /**
     * Null means nothing is saved. It is only set on the first enable, so repeated enables don't
     * replace the original with 1.0.
     */
    private Float savedBrightness = null;
    private boolean sunMode = false;

    @PluginMethod
    public void setSunMode(PluginCall call) {
        // A missing "enabled" flag turns sun mode on.
        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("Aktivite yok.");
            return;
        }
        // Window attributes must be changed on the UI thread. The call is resolved or rejected
        // from inside this block.
        activity.runOnUiThread(() -> {
            try {
                Window win = activity.getWindow();
                if (win == null) {
                    call.reject("Pencere yok.");
                    return;
                }
                WindowManager.LayoutParams lp = win.getAttributes();
                if (enabled) {
                    // İlk açılışta mevcut parlaklığı sakla (negatif = sistem değeri).
                    if (savedBrightness == null) {
                        float cur = lp.screenBrightness;
                        // A negative value means the window follows the system brightness. It is
                        // saved as is, so disabling hands control back to the system.
                        savedBrightness = cur;
                    }
                    // Tam parlaklık.
                    lp.screenBrightness = 1.0f;
                    win.setAttributes(lp);
                    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (Build.VERSION.SDK_INT >= 27) {
                        activity.setTurnScreenOn(true);
                    }
                    sunMode = true;
                } else {
                    // Önceki değere dön.
                    lp.screenBrightness = savedBrightness != null
                        ? savedBrightness
                        : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    // Clearing this lets the next enable capture the brightness anew.
                    savedBrightness = null;
                    win.setAttributes(lp);
                    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    sunMode = false;
                }
                JSObject r = new JSObject();
                r.put("enabled", sunMode);
                // The reported brightness is the value just written, not a measured level.
                r.put("brightness", lp.screenBrightness);
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Parlaklık ayarlanamadı");
            }
        });
    }

    @PluginMethod
    public void getSunMode(PluginCall call) {
        // Only the in-memory flag is reported; the window itself is not queried.
        JSObject r = new JSObject();
        r.put("enabled", sunMode);
        call.resolve(r);
    }

    /**
     * Sistemin ekran ayarları panelini açar; açılamazsa çağrı reddedilir.
     */
    @PluginMethod
    public void openDisplaySettings(PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) { call.reject("Aktivite yok."); return; }
        activity.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                // NEW_TASK keeps the start valid even though the activity reference comes from the
                // plugin.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                JSObject r = new JSObject();
                r.put("ok", true);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Ekran ayarı açılamadı.");
            }
        });
    }
}
