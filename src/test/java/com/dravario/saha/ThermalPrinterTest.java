/*
 * Tests the ThermalPrinter plugin end to end through Page, with a bonded Robolectric Bluetooth
 * device and its RFCOMM socket shadow on the printer's side. A Printer thread reads every byte the
 * app writes through that socket and, when the bytes so far end in one of two status requests,
 * writes the matching reply into the socket's input. Expected ESC/POS output is built with bytes,
 * line and split from the named command constants and compared whole, so any change in order,
 * padding or resets fails the test. Status replies and a hanging write are arranged by changing
 * the Printer's fields or its socket's output stream before the call.
 */
package com.dravario.saha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.dravario.saha.Page.data;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/** ThermalPrinter from the page; Robolectric's bonded device and socket streams stand for the printer. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterTest {
    static final String MAC = "00:11:22:AA:BB:CC";
    static final byte[] INIT = {0x1B, 0x40}, SPACING = {0x1B, 0x33, 0x30};
    static final byte[] LEFT = {0x1B, 0x61, 0}, CENTER = {0x1B, 0x61, 1};
    static final byte[] NORMAL = {0x1D, 0x21, 0}, DOUBLE = {0x1D, 0x21, 0x11}, TALL = {0x1D, 0x21, 1}, WIDE = {0x1D, 0x21, 0x10};
    static final byte[] BOLD = {0x1B, 0x45, 1}, PLAIN = {0x1B, 0x45, 0}, UL_ON = {0x1B, 0x2D, 1}, UL_OFF = {0x1B, 0x2D, 0};
    static final byte[] ESC_NORMAL = {0x1B, 0x21, 0}, ESC_TITLE = {0x1B, 0x21, 0x18};
    static final byte[] FEED_CUT = {0x1B, 0x64, 3, 0x1D, 0x56, 0x41, 4};
    /**
     * Every styled line ends with this tail, which returns size, ESC size, weight and alignment to
     * their plain values.
     */
    static final byte[] RESET = bytes(NORMAL, ESC_NORMAL, PLAIN, LEFT);

    /**
     * Joins the parts in order: byte arrays as they are, anything else as its text in ISO-8859-1
     * at one byte per character, so only characters within that charset come through unchanged.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof byte[] ? (byte[]) p : String.valueOf(p).getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** One printed line: its alignment, size and weight, the text, then every style reset. */
    static byte[] line(byte[] align, byte[] size, byte[] bold, String text) {
        return bytes(align, size, bold, text + "\n", RESET);
    }

    /** label|amount line: label left in normal text, amount right in its own size and weight. */
    static byte[] split(String label, String amount, int width, byte[] size, byte[] bold) {
        // Pads between label and amount to fill width: for "Su bedeli" and "125,00" at 21 that is
        // 21 - 9 - 6 = 6 spaces. A label and amount longer than width make the count negative, and
        // repeat throws.
        return bytes(LEFT, NORMAL, PLAIN, label, " ".repeat(width - label.length() - amount.length()), size, bold,
                amount + "\n", NORMAL, PLAIN, LEFT);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** The printer at the other end of the socket: keeps what it gets, answers status requests. */
    static final class Printer implements Runnable {
        final ShadowBluetoothSocket socket;
        /**
         * Written by the printer thread and drained by take on the test thread, so both lock it.
         */
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();
        /**
         * Set by the test thread and read by the printer thread, hence volatile; null means the
         * request gets no reply.
         */
        volatile byte[] dleReply;
        volatile byte[] gsReply;

        Printer() throws IOException {
            // Constructing a Printer grants the Bluetooth permissions, turns the adapter on and
            // bonds one named device at MAC before it starts reading; a test that needs the
            // permissions denied revokes them afterwards.
            grantBluetooth();
            shadowOf(adapter()).setEnabled(true);
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
            shadowOf(device).setName("SahaPrinter 58");
            shadowOf(adapter()).setBondedDevices(Collections.singleton(device));
            socket = shadowOf(device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            // A daemon thread, so a reader still blocked when the test ends does not keep the JVM
            // running.
            Thread t = new Thread(this, "printer");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getOutputStreamSink();
                int b;
                // The bytes are taken one at a time, and after each the whole buffer is checked,
                // so a request split across several writes is still recognised.
                while ((b = in.read()) >= 0) {
                    byte[] all;
                    synchronized (got) {
                        got.write(b);
                        all = got.toByteArray();
                    }
                    // Only the newest bytes are matched, so each request is answered once, right
                    // after its last byte arrives.
                    byte[] reply = endsWith(all, 0x10, 0x04, 0x07) ? dleReply : endsWith(all, 0x1D, 0x49, 0x42) ? gsReply : null;
                    if (reply != null) {
                        socket.getInputStreamFeeder().write(reply);
                        socket.getInputStreamFeeder().flush();
                    }
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * True when the last tail.length bytes equal tail, each int cast to a byte; a buffer
         * shorter than tail never matches.
         */
        private static boolean endsWith(byte[] all, int... tail) {
            if (all.length < tail.length) return false;
            for (int i = 0; i < tail.length; i++) if (all[all.length - tail.length + i] != (byte) tail[i]) return false;
            return true;
        }

        /**
         * Returns everything received since the previous take and clears it, so each test step
         * compares only its own output.
         */
        byte[] take() {
            synchronized (got) {
                byte[] b = got.toByteArray();
                got.reset();
                return b;
            }
        }
    }

    /**
     * Asserts that the call failed and returns its message; on an unexpected success the answer's
     * text becomes the assertion message.
     */
    static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void permissionsAreAskedThenTheCallGoesOn() throws Exception {
        Page page = Page.start();
        // Before any grant getStatus reports no permission; Printer then grants, and the test
        // denies again, so list has to ask.
        assertFalse(data(page.call("ThermalPrinter", "getStatus", "{}")).getBoolean("permission"));
        new Printer();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        String id = page.post("ThermalPrinter", "list", "{}");
        // The posted list call waits on the request; granting and delivering the result must let
        // that same call go on and answer with the device.
        ShadowActivity.PermissionsRequest asked = page.until(() -> shadowOf(page.activity).getLastRequestedPermission());
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)),
                new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        grantBluetooth();
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MAC, data(page.await(id)).getJSONArray("devices").getJSONObject(0).getString("address"));
        assertTrue(data(page.call("ThermalPrinter", "requestPermissions", "{}")).getBoolean("granted"));
    }

    @Test
    public void listConnectStatusAndDisconnect() throws Exception {
        Page page = Page.start();
        new Printer();
        JSONObject device = data(page.call("ThermalPrinter", "list", "{}")).getJSONArray("devices").getJSONObject(0);
        assertEquals("SahaPrinter 58", device.getString("name"));
        assertEquals(MAC, device.getString("address"));

        // An empty address and a five-part MAC are rejected, the latter with the input quoted; a
        // dash-separated lowercase address is accepted and held in upper-case colon form, as
        // heldAddress shows.
        assertEquals("Yazıcı adresi yok.", error(page.call("ThermalPrinter", "connect", "{\"address\":\"\"}")));
        assertEquals("Geçersiz MAC: 00:11:22:AA:BB",
                error(page.call("ThermalPrinter", "connect", "{\"address\":\"00:11:22:AA:BB\"}")));
        assertTrue(data(page.call("ThermalPrinter", "connect", "{\"address\":\"00-11-22-aa-bb-cc\"}")).getBoolean("ok"));
        JSONObject status = data(page.call("ThermalPrinter", "getStatus", "{}"));
        // The whole status object is compared as a string, so its key order is checked as well.
        assertEquals("{\"available\":true,\"enabled\":true,\"permission\":true,\"connected\":true,\"heldAddress\":\""
                + MAC + "\"}", status.toString());

        assertTrue(data(page.call("ThermalPrinter", "disconnect", "{}")).getBoolean("ok"));
        status = data(page.call("ThermalPrinter", "getStatus", "{}"));
        assertFalse(status.getBoolean("connected"));
        // After disconnect heldAddress is an empty string, not a missing key.
        assertEquals("", status.getString("heldAddress"));
    }

    @Test
    public void printTextSendsTheReceiptAsEscPos() throws Exception {
        Page page = Page.start();
        Printer printer = new Printer();
        // The lines are joined with a backslash-n pair because the text is spliced into a JSON
        // string by concatenation; the JSON parser turns each pair into a real newline.
        String text = String.join("\\n",
                "#T info@cityhall.example",
                "T a @ Sayaç Okuma Fişi",
                "#T Fis",
                "#M Su bedeli|125,00",
                "#H TOPLAM|1.250,00",
                "#B Abone No|12345",
                "#C Teşekkürler",
                "#U Önemli",
                ">>S Son Ödeme",
                "S değil",
                "----",
                "");
        // The style asks for money amounts in double size, totals not bold through the string 0,
        // and ids not bold through false.
        String style = "{\"money_amount_size\":\"double\",\"total_amount_bold\":\"0\",\"id_bold\":false}";
        String url = "https://x.example/f/1";
        assertTrue(data(page.call("ThermalPrinter", "printText", "{\"address\":\"" + MAC + "\",\"text\":\"" + text
                + "\",\"style\":" + style + ",\"qrUrl\":\"" + url + "\"}")).getBoolean("ok"));
        // The QR block is expected as fixed byte sequences around the URL; only one length byte,
        // url.length() + 3, depends on the input.
        byte[] qr = bytes(new byte[] {0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0},
                new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 5},
                new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31},
                new byte[] {0x1D, 0x28, 0x6B, (byte) (url.length() + 3), 0, 0x31, 0x50, 0x30}, url,
                new byte[] {0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30});
        // Both #T lines print the same centred double bold heading though their texts differ, and
        // the T line prints its text after the @. Turkish letters are printed as plain ASCII, as
        // in Sayac, Tesekkurler and Onemli. The money line pads to 21 columns in double bold,
        // while the total and id lines pad to 42 in normal weight because of the style. #C
        // centres, #U wraps bold text in underline on and off, and >>S prints with ESC_TITLE after
        // 16 spaces.
        byte[] expected = bytes(INIT, SPACING, LEFT, NORMAL, PLAIN,
                line(CENTER, DOUBLE, BOLD, "DIKMEN BELEDIYESI"),
                line(CENTER, DOUBLE, BOLD, "Sayac Okuma Fisi"),
                line(CENTER, DOUBLE, BOLD, "DIKMEN BELEDIYESI"),
                split("Su bedeli", "125,00", 21, DOUBLE, BOLD),
                split("TOPLAM", "1.250,00", 42, NORMAL, PLAIN),
                split("Abone No", "12345", 42, NORMAL, PLAIN),
                line(CENTER, NORMAL, PLAIN, "Tesekkurler"),
                bytes(CENTER, NORMAL, BOLD, UL_ON, "Onemli\n", UL_OFF, RESET),
                line(LEFT, ESC_TITLE, BOLD, " ".repeat(16) + "Son Odeme"),
                line(LEFT, NORMAL, PLAIN, "S degil"),
                line(CENTER, NORMAL, PLAIN, "----"),
                "\n",
                CENTER, qr, "\n", LEFT,
                FEED_CUT);
        // The final empty line adds a bare newline, then the QR is centred and followed by a
        // newline, a return to left alignment and the feed-and-cut.
        assertArrayEquals(expected, printer.take());

        // The style may also arrive as a JSON string in styleJson; with wide money and tall totals
        // both amounts print bold, the money line still pads to 21 and the total to 42.
        page.call("ThermalPrinter", "printText", "{\"address\":\"" + MAC + "\",\"text\":\"#M A|1\\n#H B|2\","
                + "\"styleJson\":\"{\\\"money_amount_size\\\":\\\"wide\\\",\\\"total_amount_size\\\":\\\"tall\\\"}\"}");
        assertArrayEquals(bytes(INIT, SPACING, LEFT, NORMAL, PLAIN, split("A", "1", 21, WIDE, BOLD),
                split("B", "2", 42, TALL, BOLD), FEED_CUT), printer.take());
    }

    @Test
    public void printEscPosSendsTheDecodedBytes() throws Exception {
        Page page = Page.start();
        Printer printer = new Printer();
        // The decoded bytes are sent unchanged, with nothing added before or after, as the exact
        // comparison shows.
        assertTrue(data(page.call("ThermalPrinter", "printEscPos",
                "{\"address\":\"" + MAC + "\",\"dataBase64\":\"G0BTYWhhCh1WAA==\"}")).getBoolean("ok"));
        assertArrayEquals(bytes(INIT, "Saha\n", new byte[] {0x1D, 0x56, 0}), printer.take());
        // A truncated payload and a call without an address both answer with an error.
        error(page.call("ThermalPrinter", "printEscPos", "{\"address\":\"" + MAC + "\",\"dataBase64\":\"G0BTY\"}"));
        error(page.call("ThermalPrinter", "printEscPos", "{\"dataBase64\":\"G0A=\"}"));
    }

    @Test
    public void batteryLevelComesFromThePrinterStatusReply() throws Exception {
        Page page = Page.start();
        Printer printer = new Printer();
        // With no held connection and no address in the options, the query fails at once.
        assertEquals("Yazıcı adresi yok — önce bağlanın.", error(page.call("ThermalPrinter", "getBatteryLevel", "{}")));
        page.call("ThermalPrinter", "connect", "{\"address\":\"" + MAC + "\"}");
        Object[][] cases = {   // DLE EOT 7 reply, GS I 66 reply, level, status
            {new byte[] {0x60}, null, 90, "ok"},
            {new byte[] {0x20}, null, 35, "medium"},
            {new byte[] {0x04}, null, 15, "low"},
            {null, "BAT 87%".getBytes(StandardCharsets.US_ASCII), 87, "ok"},
            {null, null, -1, "unknown"},
        };
        // The replies change between calls on the same connection, so each query has to read the
        // printer's current answer.
        for (Object[] c : cases) {
            printer.dleReply = (byte[]) c[0];
            printer.gsReply = (byte[]) c[1];
            JSONObject r = data(page.call("ThermalPrinter", "getBatteryLevel", "{}"));
            assertEquals(Arrays.toString(c), c[2], r.getInt("level"));
            assertEquals(Arrays.toString(c), c[3], r.getString("status"));
        }
    }

    @Test
    public void aWriteThatHangsIsClosedWhenTheQueryTimesOut() throws Exception {
        Page page = Page.start();
        Printer printer = new Printer();
        // A printer that takes no more data: like a socket's, the write ignores interrupts and ends
        // only when the stream is closed.
        printer.socket.setOutputStream(new PipedOutputStream() {
            volatile boolean closed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while (!closed) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                }
                throw new IOException("closed");
            }

            @Override
            public void close() {
                closed = true;
            }
        });
        // await advances app time through until, which is what lets the plugin's query timeout
        // fire; the timeout has to close the stream, so that write ends, and then drop the
        // connection.
        String id = page.post("ThermalPrinter", "getBatteryLevel", "{\"address\":\"" + MAC + "\"}");
        assertEquals("Pil sorgusu zaman aşımı.", error(page.await(id)));
        assertFalse(data(page.call("ThermalPrinter", "getStatus", "{}")).getBoolean("connected"));
    }

    @Test
    public void settingsEnableAndKeyboard() throws Exception {
        Page page = Page.start();
        new Printer();
        // The settings intent is read from the application's record of started activities.
        assertTrue(data(page.call("ThermalPrinter", "openBluetoothSettings", "{}")).getBoolean("ok"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With the adapter on, requestEnable answers enabled; once it is off it answers requested
        // and starts ACTION_REQUEST_ENABLE, and connect refuses while Bluetooth stays off.
        assertTrue(data(page.call("ThermalPrinter", "requestEnable", "{}")).getBoolean("enabled"));
        shadowOf(adapter()).setEnabled(false);
        assertTrue(data(page.call("ThermalPrinter", "requestEnable", "{}")).getBoolean("requested"));
        Intent asked = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertEquals("Bluetooth kapalı. Açıp yazıcıyı eşleyin.",
                error(page.call("ThermalPrinter", "connect", "{\"address\":\"" + MAC + "\"}")));

        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is shown on the WebView first, so hideKeyboard has something to hide.
        imm.showSoftInput(page.webView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(data(page.call("ThermalPrinter", "hideKeyboard", "{}")).getBoolean("ok"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
