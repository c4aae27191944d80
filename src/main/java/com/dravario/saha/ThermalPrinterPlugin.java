/*
 * Capacitor plugin that prints receipts on Bluetooth Classic (RFCOMM/SPP) thermal printers. It
 * either turns tagged receipt text and an optional QR link into one ESC/POS byte stream, or takes
 * ready-made bytes as Base64, and writes them over a single held socket. list, connect,
 * disconnect, both print methods and the battery query all run their Bluetooth work through runBt,
 * which queues it on one worker thread with a deadline, so these tasks run one at a time in call
 * order. The held socket, its output stream and its address are shared state guarded by ioLock:
 * ensureHeld reuses them for the same address and otherwise closes them and opens a new socket via
 * openSocket. Methods that need Bluetooth check the runtime permission first and, if it is
 * missing, request it and are re-entered through btPermsCallback with the same call.
 */
package com.dravario.saha;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Termal fiş: ESC/POS (qrUrl tek QR). Ağ yok — yalnız Bluetooth SPP / Classic.
 *
 * Sıra: printEscPos / printText — önce ensureHeld(connect) (cihazda getBatteryLevel de bağlantı açar);
 * böylece pil/yazdır tek oturumda kalır, ikinci soket açılmaz.
 * Zaman aşımı yalnız Bluetooth denemeleri için — WebView listener takılmasın.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(alias = "bluetoothLegacy", strings = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
        }),
        @Permission(alias = "bluetoothModern", strings = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        }),
    }
)
public class ThermalPrinterPlugin extends Plugin {

    // Standard Serial Port Profile service UUID, used by the secure and insecure RFCOMM attempts
    // in openSocket; the third attempt connects to channel 1 and does not use it.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // This is the per-attempt limit in openSocket. Callers' runBt timeouts must leave room for up
    // to three attempts; connect and the battery query use 28000 ms for that reason.
    private static final long CONNECT_TIMEOUT_MS = 8000L;
    /** Takılırsa WebView sonsuz beklemesin — yazdır push + bekleme */
    private static final long IO_TIMEOUT_MS = 90000L;
    // printText sleeps this long after its write while still inside its runBt task, so later
    // queued Bluetooth tasks start only after it and the time counts against IO_TIMEOUT_MS.
    private static final long SETTLE_AFTER_PRINT_MS = 1400L;
    // Fallback title that normalizeTitleBody returns for empty, short or rejected title lines.
    private static final String RECEIPT_KURUM_TITLE = "DIKMEN BELEDIYESI";

    // ESC/POS command bytes. The encoder writes them straight into the stream, and
    // writeSplitMoneyLine compares size commands by reference, so these arrays are shared and must
    // not be modified.
    private static final byte[] ESC_INIT = new byte[] { 0x1B, 0x40 };
    private static final byte[] ALIGN_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
    private static final byte[] ALIGN_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
    private static final byte[] BOLD_ON = new byte[] { 0x1B, 0x45, 0x01 };
    private static final byte[] BOLD_OFF = new byte[] { 0x1B, 0x45, 0x00 };
    private static final byte[] UNDERLINE_ON = new byte[] { 0x1B, 0x2D, 0x01 };
    private static final byte[] UNDERLINE_OFF = new byte[] { 0x1B, 0x2D, 0x00 };
    private static final byte[] SIZE_NORMAL = new byte[] { 0x1D, 0x21, 0x00 };
    /** Başlık (T) — GS ! 0x11 = çift genişlik + çift yükseklik (büyük) */
    private static final byte[] SIZE_DOUBLE = new byte[] { 0x1D, 0x21, 0x11 };
    /** GS ! 0x01 = yalnızca yükseklik 2× */
    private static final byte[] SIZE_TALL = new byte[] { 0x1D, 0x21, 0x01 };
    /** GS ! 0x10 = yalnızca genişlik 2× */
    private static final byte[] SIZE_WIDE = new byte[] { 0x1D, 0x21, 0x10 };
    /** ESC ! 0x00 — normal yazı modu */
    private static final byte[] ESC_MODE_NORMAL = new byte[] { 0x1B, 0x21, 0x00 };
    /** ESC ! — kalın + çift yükseklik = 0x08|0x10 */
    private static final byte[] ESC_MODE_TITLE = new byte[] { 0x1B, 0x21, 0x18 };
    // Declared but not written by any method of this class.
    private static final byte[] ALIGN_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
    // ESC 3 n sets the line spacing; it is sent once in the receipt header by encodeEscPos.
    private static final byte[] LINE_SPACING = new byte[] { 0x1B, 0x33, 0x30 };
    // Full-cut command that no method writes; receipts end with FEED_BEFORE_CUT followed by
    // CUT_PARTIAL_FEED.
    private static final byte[] CUT = new byte[] { 0x1D, 0x56, 0x00 }; /* legacy tam kesim */
    /** Gövde boyutu (normal) */
    private static final byte[] BODY_SIZE = SIZE_NORMAL;
    /** Kesimden önce 3 satır besle */
    private static final byte[] FEED_BEFORE_CUT = new byte[] { 0x1B, 0x64, 0x03 };
    /** GS V 65 n — n satır besleyip kısmi kesim. */
    private static final byte[] CUT_PARTIAL_FEED = new byte[] { 0x1D, 0x56, 0x41, 0x04 };

    // Guards heldSocket, heldOut and heldAddress. Writes and the battery query keep it for their
    // whole exchange, so the two never interleave bytes on the socket.
    private final Object ioLock = new Object();
    // One worker thread runs every runBt task in submission order, so a queued task's time spent
    // waiting counts against its own timeout. The thread is a daemon so it does not keep the
    // process alive.
    private final ExecutorService btExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thermal-printer-bt");
        t.setDaemon(true);
        return t;
    });

    // The single open printer connection, or null. heldOut is volatile because closeHeld reads it
    // before taking ioLock.
    private BluetoothSocket heldSocket;
    private volatile OutputStream heldOut;
    private String heldAddress;

    // Android 12 (API 31, S) and later need the runtime BLUETOOTH_CONNECT/SCAN group; older
    // versions use the install-time legacy group.
    private String permissionAlias() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return "bluetoothModern";
        return "bluetoothLegacy";
    }

    // Checks only BLUETOOTH_CONNECT on API 31+; below that it returns true without checking, since
    // the legacy permissions are granted at install.
    private boolean hasBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // Resolves {granted:true} at once when the alias is already granted; otherwise the answer
    // comes later from btPermsCallback.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (getPermissionState(permissionAlias()) != PermissionState.GRANTED) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        JSObject result = new JSObject();
        result.put("granted", true);
        call.resolve(result);
    }

    /** Yazılım klavyesini kapat */
    @PluginMethod
    public void hideKeyboard(PluginCall call) {
        hideSoftKeyboardNow();
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    // Hides the soft keyboard and clears focus on the activity's current view, falling back to the
    // WebView, and also clears the WebView itself. The UI work must run on the main thread: if
    // called from another thread it is posted there and this thread sleeps 120 ms to give it a
    // chance to run, but it does not wait for it to finish. Every error is swallowed so connecting
    // or printing goes on regardless.
    private void hideSoftKeyboardNow() {
        try {
            final Activity act = getActivity();
            if (act == null) return;
            Runnable r = () -> {
                try {
                    InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View v = act.getCurrentFocus();
                    if (getBridge() != null) {
                        WebView web = getBridge().getWebView();
                        if (v == null) v = web;
                    }
                    if (imm != null && v != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if (v != null) v.clearFocus();
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        WebView web = getBridge().getWebView();
                        web.clearFocus();
                        if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                    }
                } catch (Throwable ignored) {
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                act.runOnUiThread(r);
                try {
                    Thread.sleep(120);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Called after the permission dialog. The plugin method name stored in the call picks the
    // method to re-run, so the original request continues with its own arguments; unknown names
    // just resolve {granted:true}, and a refusal rejects the call.
    @PermissionCallback
    private void btPermsCallback(PluginCall call) {
        if (getPermissionState(permissionAlias()) == PermissionState.GRANTED) {
            String intended = call.getMethodName();
            if (intended == null || intended.isEmpty() || "requestPermissions".equals(intended)) {
                JSObject result = new JSObject();
                result.put("granted", true);
                call.resolve(result);
                return;
            }
            // İzin verildi: izin beklerken çağrılan asıl metodu aynı çağrıyla yeniden çalıştır.
            if ("list".equals(intended)) { list(call); return; }
            if ("connect".equals(intended)) { connect(call); return; }
            if ("printText".equals(intended)) { printText(call); return; }
            if ("printEscPos".equals(intended)) { printEscPos(call); return; }
            if ("getBatteryLevel".equals(intended)) { getBatteryLevel(call); return; }
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        call.reject("Bluetooth izni verilmedi.");
    }

    // Reports adapter availability, whether it is on, permission and the held connection without
    // touching the socket, so it answers even while a print is running on the worker thread.
    @PluginMethod
    public void getStatus(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        JSObject result = new JSObject();
        result.put("available", adapter != null);
        result.put("enabled", adapter != null && adapter.isEnabled());
        result.put("permission", hasBtPermission());
        synchronized (ioLock) {
            result.put("connected", heldSocket != null && heldSocket.isConnected());
            result.put("heldAddress", heldAddress != null ? heldAddress : "");
        }
        call.resolve(result);
    }

    /**
     * Yazıcıdan durum baytı isteyerek yaklaşık pil seviyesini döndürür.
     * Yanıt alınamazsa level -1 ve status "unknown" olur.
     */
    @PluginMethod
    public void getBatteryLevel(PluginCall call) {
        if (!hasBtPermission()) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        String addr = call.getString("address", "");
        if (addr == null || addr.isEmpty()) {
            synchronized (ioLock) {
                addr = heldAddress != null ? heldAddress : "";
            }
        }
        if (addr == null || addr.isEmpty()) {
            call.reject("Yazıcı adresi yok — önce bağlanın.");
            return;
        }
        final String bAddr = addr;
        try {
            JSObject out = runBt(() -> {
                ensureHeld(bAddr);
                Integer lvl = queryBatteryLevel();
                JSObject r = new JSObject();
                if (lvl == null || lvl < 0) {
                    r.put("ok", false);
                    r.put("level", -1);
                    r.put("status", "unknown");
                    r.put(
                        "message",
                        "Pil bilgisi alınamadı — yazıcı modeli desteklemiyor olabilir."
                    );
                } else {
                    r.put("ok", true);
                    r.put("level", lvl);
                    r.put("source", "bixolon-status");
                    r.put("message", "Yaklaşık seviye (yazıcı durum baytı)");
                    if (lvl <= 15) {
                        r.put("status", "low");
                    } else if (lvl <= 35) {
                        r.put("status", "medium");
                    } else {
                        r.put("status", "ok");
                    }
                }
                return r;
            }, 28000, "Pil sorgusu zaman aşımı.");
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Pil sorgusu başarısız.");
        }
    }

    /**
     * Sırayla birkaç durum komutu gönder; yanıttan 0–100 arası seviye çıkar.
     * Açık bağlantı gerektirir; hiçbir yanıt çözülemezse null döner.
     */
    private Integer queryBatteryLevel() throws IOException, InterruptedException {
        synchronized (ioLock) {
            if (heldSocket == null || heldOut == null) {
                throw new IOException("Yazıcı bağlı değil.");
            }
            InputStream in = heldSocket.getInputStream();
            drainInput(in, 80);
            byte[][] reqs = new byte[][] {
                new byte[] {0x10, 0x04, 0x07}, // DLE EOT 7
                new byte[] {0x1D, 0x49, 0x42}, // GS I 66
                new byte[] {0x1B, 0x76, 0x00}, // ESC v
            };
            String[] tags = new String[] {"dle7", "gs-ib", "esc-v"};
            for (int i = 0; i < reqs.length; i++) {
                heldOut.write(reqs[i]);
                heldOut.flush();
                Thread.sleep(280);
                byte[] buf = readInput(in, 700);
                Integer lvl = parseBatteryBytes(buf, tags[i]);
                if (lvl != null && lvl >= 0 && lvl <= 100) return lvl;
            }
        }
        return null;
    }

    // Waits up to maxMs for bytes to appear, then reads and discards only what is available at
    // that moment and stops; if nothing arrives it returns after maxMs.
    private void drainInput(InputStream in, int maxMs) throws IOException, InterruptedException {
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t0 < maxMs) {
            if (in.available() <= 0) {
                Thread.sleep(40);
                continue;
            }
            while (in.available() > 0) in.read();
            break;
        }
    }

    // Collects reply bytes until at least 8 have arrived or maxMs has passed. Reads go in pieces
    // of up to 64 bytes, so the result can be longer than 8; an empty array means no reply arrived
    // in time.
    private byte[] readInput(InputStream in, int maxMs) throws IOException, InterruptedException {
        long t0 = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (System.currentTimeMillis() - t0 < maxMs) {
            int av = in.available();
            if (av <= 0) {
                Thread.sleep(45);
                continue;
            }
            byte[] tmp = new byte[Math.min(av, 64)];
            int n = in.read(tmp);
            if (n > 0) out.write(tmp, 0, n);
            if (out.size() >= 8) break;
        }
        return out.toByteArray();
    }

    // Turns a status reply into a level. For the "dle7" request, bits 5–6 of the first byte pick a
    // fixed level: 0x60 gives 3, so 90; 0x40 gives 65; 0x20 gives 35; and when both are zero, 0x00
    // gives 10 while 0x08 gives 15. Those two bits always yield 0–3, so a dle7 reply never reaches
    // the later steps. Other replies try the first run of 1–3 ASCII digits (for "BAT 72%" this is
    // 72), then the last byte if it is 1–100 and the reply has at least two bytes; otherwise the
    // result is null.
    private Integer parseBatteryBytes(byte[] b, String tag) {
        if (b == null || b.length == 0) return null;
        if ("dle7".equals(tag)) {
            int s = b[0] & 0xff;
            int bc = (s >> 5) & 0x03;
            if (bc == 3) return 90;
            if (bc == 2) return 65;
            if (bc == 1) return 35;
            if (bc == 0) {
                // bit3/bit4 ve bit2 sıfırsa ≈ %10, aksi halde ≈ %15
                if ((s & 0x18) == 0 && (s & 0x04) == 0) return 10;
                return 15;
            }
        }
        String txt = new String(b, java.nio.charset.StandardCharsets.US_ASCII).trim();
        Pattern p = Pattern.compile("(\\d{1,3})");
        Matcher m = p.matcher(txt);
        if (m.find()) {
            try {
                int v = Integer.parseInt(m.group(1));
                if (v >= 0 && v <= 100) return v;
            } catch (NumberFormatException e) {
            }
        }
        if (b.length >= 2) {
            int t = b[b.length - 1] & 0xff;
            if (t >= 1 && t <= 100) return t;
        }
        return null;
    }

    /** Bluetooth ayar sayfasını aç */
    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        runUi(() -> {
            Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject out = new JSObject();
            out.put("ok", true);
            call.resolve(out);
        }, call, "Bluetooth ayarı açılamadı.");
    }

    /** Bluetooth kapalıysa sistemden açma isteği başlat */
    @PluginMethod
    public void requestEnable(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("Bu cihazda Bluetooth yok.");
            return;
        }
        if (adapter.isEnabled()) {
            JSObject out = new JSObject();
            out.put("enabled", true);
            call.resolve(out);
            return;
        }
        runUi(() -> {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Activity a = getActivity();
            if (a != null) {
                a.startActivity(i);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            JSObject out = new JSObject();
            out.put("requested", true);
            call.resolve(out);
        }, call, "Bluetooth açılamadı.");
    }

    /** İşi UI iş parçacığında çalıştır (activity yoksa doğrudan); hata olursa çağrıyı reddet. */
    private void runUi(final Runnable r, final PluginCall call, final String fallback) {
        Activity act = getActivity();
        if (act == null) {
            try {
                r.run();
            } catch (Exception e) {
                if (call != null) call.reject(e.getMessage() != null ? e.getMessage() : fallback);
            }
            return;
        }
        act.runOnUiThread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                if (call != null) call.reject(e.getMessage() != null ? e.getMessage() : fallback);
            }
        });
    }

    // Prefers the adapter from BluetoothManager and falls back to the older static default-adapter
    // lookup only when the service is missing.
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) return manager.getAdapter();
        return BluetoothAdapter.getDefaultAdapter();
    }

    // Lists only bonded (paired) devices and runs no discovery, so a printer must be paired in
    // system settings first. A name blocked by SecurityException is returned as an empty string,
    // and a missing adapter gives an empty list.
    @PluginMethod
    public void list(PluginCall call) {
        if (!hasBtPermission()) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        try {
            JSObject out = runBt(() -> {
                BluetoothAdapter adapter = adapter();
                JSObject result = new JSObject();
                JSArray devices = new JSArray();
                if (adapter != null) {
                    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                    if (bonded != null) {
                        for (BluetoothDevice device : bonded) {
                            JSObject item = new JSObject();
                            String name;
                            try {
                                name = device.getName() != null ? device.getName() : "";
                            } catch (SecurityException e) {
                                name = "";
                            }
                            item.put("name", name);
                            item.put("address", device.getAddress());
                            devices.put(item);
                        }
                    }
                }
                result.put("devices", devices);
                return result;
            }, 5000, "Yazıcı listesi zaman aşımı.");
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Liste alınamadı.");
        }
    }

    // ensureHeld leaves an existing connection to the same address untouched, so calling connect
    // twice does not open a second socket.
    @PluginMethod
    public void connect(PluginCall call) {
        if (!hasBtPermission()) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        String address = call.getString("address", "");
        if (address == null || address.isEmpty()) {
            call.reject("Yazıcı adresi yok.");
            return;
        }
        hideSoftKeyboardNow();
        try {
            runBt(() -> {
                ensureHeld(address);
                return Boolean.TRUE;
            }, 28000, "Yazıcıya bağlanılamadı (zaman aşımı). Yazıcı açık mı?");
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Bağlantı başarısız.");
        }
    }

    // The close is queued on the worker thread, behind any running print; if that fails or takes
    // longer than 3 s the connection is closed directly. The call always resolves ok:true.
    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            runBt(() -> {
                closeHeld();
                return Boolean.TRUE;
            }, 3000, "Bağlantı kesme zaman aşımı.");
        } catch (Exception e) {
            closeHeld();
        }
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    // The receipt is encoded on the calling thread before any Bluetooth work, so encoding errors
    // reject without touching the connection. Style is read from the call before the address
    // check; a missing style gives the defaults in encodeEscPos.
    @PluginMethod
    public void printText(PluginCall call) {
        if (!hasBtPermission()) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        String address = call.getString("address", "");
        String text = call.getString("text", "");
        String qrUrl = call.getString("qrUrl", "");
        JSObject style = parseReceiptStyle(call);
        if (address == null || address.isEmpty()) {
            call.reject("Yazıcı adresi yok.");
            return;
        }
        hideSoftKeyboardNow();
        try {
            final byte[] payload = encodeEscPos(text != null ? text : "", qrUrl, style);
            runBt(() -> {
                writeBytes(address, payload);
                try {
                    Thread.sleep(SETTLE_AFTER_PRINT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Boolean.TRUE;
            }, IO_TIMEOUT_MS, "Yazdırma zaman aşımı. Yazıcıyı kontrol edin.");
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Yazdırma başarısız.");
        }
    }

    // Takes the "style" object if present, otherwise parses the "styleJson" string; a missing or
    // invalid value gives null, which makes every style lookup return its default.
    private static JSObject parseReceiptStyle(PluginCall call) {
        try {
            JSObject obj = call.getObject("style", null);
            if (obj != null) return obj;
        } catch (Exception ignored) {
        }
        String json = call.getString("styleJson", "");
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new JSObject(json.trim());
        } catch (Exception e) {
            return null;
        }
    }

    // Case-insensitive and trimmed, e.g. " Double " gives SIZE_DOUBLE; any other name, or null,
    // gives SIZE_NORMAL. It returns the shared constants themselves, which writeSplitMoneyLine
    // relies on for its width check.
    private static byte[] sizeFromStyleName(String name) {
        if (name == null) return SIZE_NORMAL;
        String s = name.trim().toLowerCase(Locale.ROOT);
        if ("tall".equals(s)) return SIZE_TALL;
        if ("wide".equals(s)) return SIZE_WIDE;
        if ("double".equals(s)) return SIZE_DOUBLE;
        return SIZE_NORMAL;
    }

    // Accepts real booleans and, when getBoolean fails, the strings 0/false/no and 1/true/yes in
    // any case, e.g. "Yes" is true; anything else, a missing key or null gives def.
    private static boolean styleBool(JSObject o, String key, boolean def) {
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        try {
            return o.getBoolean(key);
        } catch (Exception e) {
            try {
                Object v = o.get(key);
                if (v instanceof Boolean) return (Boolean) v;
                String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
                if ("0".equals(s) || "false".equals(s) || "no".equals(s)) return false;
                if ("1".equals(s) || "true".equals(s) || "yes".equals(s)) return true;
                return def;
            } catch (Exception e2) {
                return def;
            }
        }
    }

    // A blank or whitespace-only value counts as missing and gives def; other values are returned
    // trimmed.
    private static String styleString(JSObject o, String key, String def) {
        if (o == null || !o.has(key) || o.isNull(key)) return def;
        try {
            String s = o.getString(key);
            return s != null && !s.trim().isEmpty() ? s.trim() : def;
        } catch (Exception e) {
            return def;
        }
    }

    // Sends already-encoded ESC/POS bytes as they are, with no keyboard hiding and no settle
    // pause. Invalid Base64 throws IllegalArgumentException, which the catch turns into a
    // rejection; an empty string decodes to zero bytes, so the method only connects and waits out
    // writeChunked's final pause.
    @PluginMethod
    public void printEscPos(PluginCall call) {
        if (!hasBtPermission()) {
            requestPermissionForAlias(permissionAlias(), call, "btPermsCallback");
            return;
        }
        String address = call.getString("address", "");
        String dataBase64 = call.getString("dataBase64", "");
        if (address == null || address.isEmpty()) {
            call.reject("Yazıcı adresi yok.");
            return;
        }
        try {
            final byte[] data = Base64.decode(dataBase64 != null ? dataBase64 : "", Base64.DEFAULT);
            runBt(() -> {
                writeBytes(address, data);
                return Boolean.TRUE;
            }, IO_TIMEOUT_MS, "Yazdırma zaman aşımı.");
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Yazdırma başarısız.");
        }
    }

    /**
     * Sol etiketi normal fontta sola, tutarı verilen boyut/kalınlıkla sağa yaslar;
     * satır genişliği normalde 42, DOUBLE / WIDE'da 21 karakter sayılır.
     */
    private void writeSplitMoneyLine(ByteArrayOutputStream out, Charset cs, String label, String amount,
            byte[] sizeCmd, byte[] boldCmd) throws IOException {
        // The width check compares array references, so sizeCmd must be one of the shared size
        // constants. The label is cut to width − 10 characters: 32 at width 42, 11 at width 21.
        // Example: label "Toplam" and amount "125,00" at width 42 give a gap of 42 − 6 − 6 = 30
        // spaces. An amount too long for the line still gets one space.
        if (sizeCmd == null) sizeCmd = SIZE_NORMAL;
        if (boldCmd == null) boldCmd = BOLD_ON;
        String left = label != null ? label.trim() : "";
        String right = amount != null ? amount.trim() : "";
        int width = (sizeCmd == SIZE_DOUBLE || sizeCmd == SIZE_WIDE) ? 21 : 42;
        if (left.length() > width - 10) left = left.substring(0, Math.max(8, width - 10));
        int gap = Math.max(1, width - left.length() - right.length());
        out.write(ALIGN_LEFT);
        out.write(SIZE_NORMAL);
        out.write(BOLD_OFF);
        out.write(left.getBytes(cs));
        StringBuilder sb = new StringBuilder(gap);
        for (int i = 0; i < gap; i++) sb.append(' ');
        out.write(sb.toString().getBytes(cs));
        out.write(sizeCmd);
        out.write(boldCmd);
        out.write(right.getBytes(cs));
        out.write('\n');
        // Resets size, bold and alignment after the line so the next line starts from the normal
        // state whatever the amount used.
        out.write(SIZE_NORMAL);
        out.write(BOLD_OFF);
        out.write(ALIGN_LEFT);
    }

    /**
     * Satırdaki görünmeyen kontrol karakterlerini, baştaki “a @” / “ad@” çöplerini
     * ve kenar boşluklarını temizler.
     */
    private static String cleanTitleGarbage(String s) {
        // The regex keeps TAB (0x09), LF (0x0A) and CR (0x0D). The prefix removal repeats over
        // stacked prefixes, e.g. "a @ad@Fatura" becomes "Fatura". It also strips a leading "Ad:"
        // followed by spaces, so "Ad: Ahmet" becomes "Ahmet".
        if (s == null) return "";
        // C0 kontrol karakterlerini temizle (TAB, LF, CR hariç)
        String t = s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
        t = t.replaceFirst("(?i)^(a\\s*[@]+\\s*|ad[@:\\s]+)+", "");
        return t.trim();
    }

    /**
     * Başlık gövdesini sadeleştir: gömülü @ / "a @" / "info@..." çöplerini at,
     * boş/çöpse varsayılan kurumu bas.
     */
    private static String normalizeTitleBody(String body) {
        // Checks run in this order: empty gives the fallback; the exact word KESILEBILIR is kept;
        // any @, fewer than 8 characters, INFO or a stray "a @"/"ad@" start gives the fallback; so
        // do titles containing either word of the fallback title. Example: "FATURA" (6 characters)
        // becomes the fallback, while "TAHSILAT MAKBUZU" is kept.
        String b = cleanTitleGarbage(body);
        if (b == null || b.isEmpty()) return RECEIPT_KURUM_TITLE;
        String u = b.toUpperCase(Locale.ROOT);
        if ("KESILEBILIR".equals(u)) return b;
        // e-posta çöpünü kesin olarak at
        if (b.contains("@")) return RECEIPT_KURUM_TITLE;
        if (b.length() < 8) return RECEIPT_KURUM_TITLE;
        if (u.contains("INFO") || b.matches("(?i)^(a\\s*@|ad@).*")) return RECEIPT_KURUM_TITLE;
        // kurum adını içeren başlıklar sabit kurum adıyla basılır
        if (u.contains("DIKMEN") || u.contains("BELEDIYE")) {
            return RECEIPT_KURUM_TITLE;
        }
        return b;
    }

    /**
     * Yazıcı fonunda çoğu zaman Türkçe bayt sırası (ISO-8859-9) yok; ı/ş/ğ/ç/ü/ö "?" olur.
     * Kaynakta ? bırakmamak için ASCII karşılıklarına katla.
     */
    private static String foldAsciiTr(String s) {
        // Needed because encodeEscPos encodes with ISO-8859-1, where ı, ş and ğ do not exist and
        // getBytes would write '?'. ö, ü and ç do exist in Latin-1 but are folded too. Characters
        // not listed here that are outside Latin-1 still come out as '?'.
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 'ı': sb.append('i'); break;
                case 'I': sb.append('I'); break;
                case 'İ': sb.append('I'); break;
                case 'ş': sb.append('s'); break;
                case 'Ş': sb.append('S'); break;
                case 'ğ': sb.append('g'); break;
                case 'Ğ': sb.append('G'); break;
                case 'ç': sb.append('c'); break;
                case 'Ç': sb.append('C'); break;
                case 'ö': sb.append('o'); break;
                case 'Ö': sb.append('O'); break;
                case 'ü': sb.append('u'); break;
                case 'Ü': sb.append('U'); break;
                case 'â': sb.append('a'); break;
                case 'Â': sb.append('A'); break;
                // Windows-1254 baytları Latin-1 olarak okunmuşsa: Ğ=0xD0, İ=0xDD, Ş=0xDE
                case 'Ð': sb.append('G'); break;
                case 'Ý': sb.append('I'); break;
                case 'Þ': sb.append('S'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Satır başındaki etiketi ayırır: "#T metin", ">>S metin" veya "T metin"; baştaki BOM atlanır. */
    private static String[] splitPrintTag(String line) {
        // Returns {tag, rest} or null when the line has no tag. "#X" accepts T, M, B, H, C, U and
        // S, and skips one space or tab after the tag: "#H Toplam|125" gives {"H","Toplam|125"},
        // and "#T" alone gives {"T",""}. ">>S" maps to S. The bare form accepts everything but S
        // and needs a space or tab, so any body line starting with e.g. "C " is treated as tagged
        // and "C blok" prints centred as "blok".
        if (line == null) return null;
        String l = line;
        if (l.length() > 0 && l.charAt(0) == 0xFEFF) l = l.substring(1);
        if (l.length() >= 2 && l.charAt(0) == '#' && "TMBHCUS".indexOf(l.charAt(1)) >= 0) {
            char t = l.charAt(1);
            int skip = 2;
            if (l.length() >= 3) {
                char c2 = l.charAt(2);
                if (c2 == ' ' || c2 == '\t') skip = 3; // etiketten sonraki tek boşluğu atla
            }
            String rest = l.length() > skip ? l.substring(skip) : "";
            return new String[] {String.valueOf(t), rest};
        }
        // ">>S" biçimi de S etiketi sayılır
        if (l.startsWith(">>S") && (l.length() == 3 || (l.length() > 3 && (l.charAt(3) == ' ' || l.charAt(3) == '\t')))) {
            return new String[] {"S", l.length() > 4 ? l.substring(4) : ""};
        }
        if (l.length() >= 2 && "TMBHCU".indexOf(l.charAt(0)) >= 0
            && (l.charAt(1) == ' ' || l.charAt(1) == '\t')) {
            return new String[] {String.valueOf(l.charAt(0)), l.substring(2)};
        }
        return null;
    }

    private byte[] encodeEscPos(String text, String qrUrl) {
        return encodeEscPos(text, qrUrl, null);
    }

    // Style defaults: both amount sizes normal, amounts and ids bold. The header resets the
    // printer, sets line spacing, left alignment, normal size and bold off; then each line is
    // written with its own commands and reset afterwards, followed by the optional QR code, a
    // 3-line feed and a partial cut with feed.
    private byte[] encodeEscPos(String text, String qrUrl, JSObject style) {
        byte[] moneyBox = sizeFromStyleName(styleString(style, "money_amount_size", "normal"));
        byte[] moneyBold = styleBool(style, "money_amount_bold", true) ? BOLD_ON : BOLD_OFF;
        byte[] totalBox = sizeFromStyleName(styleString(style, "total_amount_size", "normal"));
        byte[] totalBold = styleBool(style, "total_amount_bold", true) ? BOLD_ON : BOLD_OFF;
        byte[] idBold = styleBool(style, "id_bold", true) ? BOLD_ON : BOLD_OFF;
        Charset cs = Charset.forName("US-ASCII");
        try { cs = Charset.forName("ISO-8859-1"); } catch (Exception ignored) { }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(512, text.length() * 2));
        try {
            out.write(ESC_INIT);
            out.write(LINE_SPACING);
            out.write(ALIGN_LEFT);
            out.write(SIZE_NORMAL);
            out.write(BOLD_OFF);
            // Splitting with limit -1 keeps trailing empty lines, so "a\n\n" yields "a", "", ""
            // and prints as "a" followed by two blank feeds.
            String[] lines = String.valueOf(text != null ? text : "").split("\r\n|\n|\r", -1);
            for (String rawLine : lines) {
                String line = rawLine != null ? rawLine : "";
                if (line.isEmpty()) {
                    out.write('\n');
                    continue;
                }
                byte[] align = ALIGN_LEFT;
                byte[] mode = BODY_SIZE;
                byte[] boldCmd = BOLD_OFF;
                boolean under = false;
                String trimmed = line;
                String[] pt = splitPrintTag(line);
                if (pt != null) {
                    char tag = pt[0].charAt(0);
                    trimmed = pt[1];
                    // Control characters and junk prefixes are stripped from every tagged body,
                    // not only from titles.
                    trimmed = cleanTitleGarbage(trimmed);
                    if (tag == 'T') {
                        trimmed = normalizeTitleBody(trimmed);
                        align = ALIGN_CENTER;
                        mode = SIZE_DOUBLE;
                        boldCmd = BOLD_ON;
                    } else if (tag == 'M') {
                        align = ALIGN_LEFT;
                        mode = SIZE_NORMAL; // M: normal font
                    } else if (tag == 'B') {
                        align = ALIGN_LEFT;
                        mode = SIZE_NORMAL;
                        boldCmd = idBold;
                    } else if (tag == 'H') {
                        align = ALIGN_LEFT;
                        mode = totalBox;
                        boldCmd = totalBold;
                    } else if (tag == 'C') {
                        align = ALIGN_CENTER;
                        mode = SIZE_NORMAL;
                    } else if (tag == 'U') {
                        // kalın + ortalı + altı çizili
                        align = ALIGN_CENTER;
                        mode = SIZE_NORMAL;
                        boldCmd = BOLD_ON;
                        under = true;
                    } else if (tag == 'S') {
                        // S lines are centred by hand with spaces across 42 columns instead of
                        // with the align command. Example: "KURUM" (5 characters) gets (42 − 5) /
                        // 2 = 18 leading spaces; text over 42 characters is cut first. ESC ! 0x18
                        // then prints the line bold and double-height.
                        String inner = trimmed != null ? trimmed : "";
                        // @ ve # işaretlerini at, 42 sütunda ortala
                        inner = inner.replace('@', ' ').replace('#', ' ');
                        inner = inner.trim();
                        if (inner.length() > 42) inner = inner.substring(0, 42);
                        int pad = (42 - inner.length()) / 2;
                        if (pad < 0) pad = 0;
                        StringBuilder b = new StringBuilder(42);
                        for (int i = 0; i < pad; i++) b.append(' ');
                        b.append(inner);
                        trimmed = b.toString();
                        // ESC ! 0x18: kalın + çift yükseklik
                        align = ALIGN_LEFT;
                        mode = ESC_MODE_TITLE;
                        boldCmd = BOLD_ON;
                    }
                } else {
                    String t = line;
                    // Untagged lines made only of - or = (rules) are centred; all other untagged
                    // lines print left-aligned in the normal size.
                    if (t.matches("^[-=]+$")) {
                        align = ALIGN_CENTER;
                        mode = SIZE_NORMAL;
                    }
                }
                line = trimmed;
                line = foldAsciiTr(line);
                char tagForSplit = (pt != null) ? pt[0].charAt(0) : 0;
                // For M, H and B lines the last '|' separates label and amount, e.g. "#M Su
                // bedeli|45,00 TL" gives "Su bedeli" and "45,00 TL". A '|' at index 0 does not
                // split. Split lines take their size and bold from the style through
                // writeSplitMoneyLine, not from the align/mode chosen above.
                int pipeIdx = line.lastIndexOf('|');
                if (pipeIdx > 0 && ("M".equals(String.valueOf(tagForSplit)) || "H".equals(String.valueOf(tagForSplit))
                    || "B".equals(String.valueOf(tagForSplit)))) {
                    String left = line.substring(0, pipeIdx).trim();
                    String right = line.substring(pipeIdx + 1).trim();
                    left = cleanTitleGarbage(left);
                    right = cleanTitleGarbage(right);
                    left = foldAsciiTr(left);
                    right = foldAsciiTr(right);
                    byte[] splitBox = "H".equals(String.valueOf(tagForSplit)) ? totalBox
                        : ("B".equals(String.valueOf(tagForSplit)) ? SIZE_NORMAL : moneyBox);
                    byte[] splitBold = "H".equals(String.valueOf(tagForSplit)) ? totalBold
                        : ("B".equals(String.valueOf(tagForSplit)) ? idBold : moneyBold);
                    writeSplitMoneyLine(out, cs, left, right, splitBox, splitBold);
                    continue;
                }
                out.write(align);
                out.write(mode);
                out.write(boldCmd);
                // Underline is switched off only after the newline so it covers the whole printed
                // line.
                if (under) out.write(UNDERLINE_ON);
                out.write(line.getBytes(cs));
                out.write('\n');
                if (under) out.write(UNDERLINE_OFF);
                // Both reset commands are sent because S lines change the mode with ESC ! while
                // the other tags use GS !.
                out.write(SIZE_NORMAL);
                out.write(ESC_MODE_NORMAL);
                out.write(BOLD_OFF);
                out.write(ALIGN_LEFT);
            }
            if (qrUrl != null && !qrUrl.isEmpty()) {
                out.write(ALIGN_CENTER);
                out.write(qrEscPos(qrUrl));
                out.write('\n');
                out.write(ALIGN_LEFT);
            }
            out.write(FEED_BEFORE_CUT);
            out.write(CUT_PARTIAL_FEED);
        } catch (IOException e) {
            // On an IOException the encoder returns only the reset command, so nothing half-built
            // is printed.
            return ESC_INIT;
        }
        return out.toByteArray();
    }

    // Builds the ESC/POS GS ( k QR sequence: model select, module size, error level, store data,
    // then print; the store must come before the print. The payload is cut to at most 200 UTF-8
    // bytes. The store length counts the data plus its 3 function bytes, split little-endian into
    // pL/pH: a 20-byte URL gives 23, so pL = 23 and pH = 0. At the 200-byte limit it is 203, so pH
    // is always 0 here.
    private byte[] qrEscPos(String url) {
        byte[] data = url.getBytes(Charset.forName("UTF-8"));
        int max = 200;
        if (data.length > max) {
            byte[] t = new byte[max];
            System.arraycopy(data, 0, t, 0, max);
            data = t;
        }
        int pL = (data.length + 3) & 0xff;
        int pH = ((data.length + 3) >> 8) & 0xff;
        byte[] modelSelect = new byte[] { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 };
        byte[] moduleSize = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x05 };
        byte[] errorLevel = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31 };
        byte[] store = new byte[] { 0x1D, 0x28, 0x6B, (byte) pL, (byte) pH, 0x31, 0x50, 0x30 };
        byte[] print = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
        byte[] out = new byte[modelSelect.length + moduleSize.length + errorLevel.length + store.length + data.length + print.length];
        int o = 0;
        System.arraycopy(modelSelect, 0, out, o, modelSelect.length);
        o += modelSelect.length;
        System.arraycopy(moduleSize, 0, out, o, moduleSize.length);
        o += moduleSize.length;
        System.arraycopy(errorLevel, 0, out, o, errorLevel.length);
        o += errorLevel.length;
        System.arraycopy(store, 0, out, o, store.length);
        o += store.length;
        System.arraycopy(data, 0, out, o, data.length);
        o += data.length;
        System.arraycopy(print, 0, out, o, print.length);
        return out;
    }

    // Tries three ways to connect in order: a secure SPP socket, then an insecure SPP socket and
    // finally RFCOMM channel 1, both through reflection. The first socket that connects is
    // returned; if all three fail, the last error is thrown. Discovery is cancelled first because
    // a running scan slows RFCOMM connects. With the 8 s limit per attempt, the worst case is
    // about 24 s.
    private BluetoothSocket openSocket(String address) throws IOException {
        String normalized = normalizeAddress(address);
        BluetoothAdapter adapter = adapter();
        if (adapter == null) throw new IOException("Bluetooth yok.");
        if (!adapter.isEnabled()) throw new IOException("Bluetooth kapalı. Açıp yazıcıyı eşleyin.");
        BluetoothDevice device = adapter.getRemoteDevice(normalized);
        adapter.cancelDiscovery();
        IOException lastErr = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each attempt connects on its own daemon thread so a blocking connect can be given a
            // deadline. The socket is published before connect() so the timeout path can close it,
            // which breaks the blocked connect.
            final AtomicReference<BluetoothSocket> sockRef = new AtomicReference<>();
            final AtomicReference<IOException> errRef = new AtomicReference<>();
            final int attIndex = attempt;
            Thread t = new Thread(() -> {
                BluetoothSocket s = null;
                try {
                    if (attIndex == 0) s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    else if (attIndex == 1) s = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(device, SPP_UUID);
                    else s = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
                    sockRef.set(s);
                    s.connect();
                } catch (IOException e) {
                    errRef.set(e);
                    try {
                        if (s != null) s.close();
                    } catch (IOException e2) { }
                } catch (Exception e) {
                    // Reflection failures arrive wrapped in a reflection exception; an IOException
                    // cause is passed on as is, and anything else becomes an IOException with the
                    // message text.
                    Throwable c = e.getCause();
                    if (c instanceof IOException) errRef.set((IOException) c);
                    else errRef.set(new IOException(e.getMessage() != null ? e.getMessage() : "BT soket açılamadı"));
                    try {
                        if (s != null) s.close();
                    } catch (IOException e2) { }
                }
            }, "thermal-printer-connect-" + attIndex);
            t.setDaemon(true);
            t.start();
            try {
                t.join(CONNECT_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                t.interrupt();
                throw new IOException("Bağlantı iptal.");
            }
            if (t.isAlive()) {
                BluetoothSocket partial = sockRef.get();
                if (partial != null) {
                    try {
                        partial.close();
                    } catch (IOException e) { }
                }
                t.interrupt();
                lastErr = new IOException("Yazıcıya bağlanılamadı (8 sn). Yazıcı açık ve eşleşmiş mi?");
                continue;
            }
            if (errRef.get() != null) {
                lastErr = errRef.get();
                continue;
            }
            BluetoothSocket s = sockRef.get();
            if (s != null && s.isConnected()) return s;
            lastErr = new IOException("Yazıcı bağlantısı kurulamadı.");
        }
        throw lastErr != null ? lastErr : new IOException("Yazıcıya bağlanılamadı. Yazıcı açık ve eşleşmiş mi?");
    }

    private void closeHeld() {
        // The held stream is closed before ioLock is taken (a Bluetooth socket's stream closes the
        // socket with it): a write blocked under ioLock then fails and lets the lock go, instead of
        // this caller waiting on it for good.
        try {
            OutputStream o = heldOut;
            if (o != null) o.close();
        } catch (IOException e) { }
        synchronized (ioLock) {
            try {
                if (heldOut != null) heldOut.close();
            } catch (IOException e) { }
            try {
                if (heldSocket != null) heldSocket.close();
            } catch (IOException e) { }
            heldOut = null;
            heldSocket = null;
            heldAddress = null;
        }
    }

    // The fast path reuses the held socket only if it is connected, has a stream and is for the
    // same normalized address. Otherwise any held connection, even one to another printer, is
    // closed before connecting. An invalid MAC throws in normalizeAddress before anything is
    // closed. openSocket runs outside ioLock, so getStatus is not blocked during a connect that
    // can take up to about 24 s.
    private void ensureHeld(String address) throws IOException {
        String norm = normalizeAddress(address);
        synchronized (ioLock) {
            if (heldSocket != null && heldSocket.isConnected()
                && norm.equals(heldAddress) && heldOut != null) {
                return;
            }
        }
        closeHeld();
        BluetoothSocket s = openSocket(norm);
        OutputStream o = s.getOutputStream();
        synchronized (ioLock) {
            heldSocket = s;
            heldOut = o;
            heldAddress = norm;
        }
    }

    // One retry: a failure in either step, such as a socket that still reports connected but fails
    // on write, closes the connection, reconnects and sends the payload again from its first byte.
    // A second failure goes to the caller.
    private void writeBytes(String address, byte[] data) throws IOException {
        try {
            ensureHeld(address);
            writeChunked(data);
        } catch (IOException e) {
            closeHeld();
            ensureHeld(address);
            writeChunked(data);
        }
    }

    /** RFCOMM: 192 baytlık parçalar, aralarında kısa bekleme */
    private void writeChunked(byte[] data) throws IOException {
        // The whole payload is written under ioLock in 192-byte pieces with 55 ms between them,
        // and 200 ms after the last. Example: 500 bytes go as 192, 192 and 116 with two pauses. An
        // interrupt during a pause becomes an IOException.
        synchronized (ioLock) {
            if (heldOut == null) throw new IOException("Yazıcı çıkışı yok.");
            int chunk = 192;
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunk, data.length - offset);
                heldOut.write(data, offset, len);
                heldOut.flush();
                offset += len;
                if (offset < data.length) {
                    try {
                        Thread.sleep(55);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Yazdırma iptal.");
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Yazdırma iptal.");
            }
        }
    }

    // The deadline includes time spent waiting in the queue behind earlier tasks. On a timeout or
    // interrupt the task is cancelled with an interrupt and the held connection is closed, which
    // also makes a write blocked on the worker thread fail. Otherwise the task's own exception is
    // rethrown, so callers reject with its message; non-Exception throwables are wrapped in an
    // IOException.
    private <T> T runBt(Callable<T> task, long timeoutMs, String timeoutMsg) throws Exception {
        Future<T> f = btExecutor.submit(task);
        try {
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            f.cancel(true);
            closeHeld();
            throw new IOException(timeoutMsg);
        } catch (ExecutionException e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            if (c instanceof Exception) throw (Exception) c;
            throw new IOException(c.getMessage() != null ? c.getMessage() : "Bluetooth hatası");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            f.cancel(true);
            closeHeld();
            throw new IOException("Bluetooth iptal edildi.");
        }
    }

    // Keeps only hex digits, so colons, dashes and lower case are all accepted; exactly 12 must
    // remain, and they are returned as six upper-case pairs joined by colons, the form heldAddress
    // is compared in. Input with 11 or 13 hex digits throws.
    private static String normalizeAddress(String address) throws IOException {
        String hex = String.valueOf(address != null ? address : "").replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (hex.length() != 12) throw new IOException("Geçersiz MAC: " + address);
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
