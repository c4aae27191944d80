/*
 * Calls the VpnHelper plugin through Page as the web page would, then checks its answers, the
 * activities it starts, its toast, and the files and MediaStore rows it leaves in Downloads.
 * WireGuard's presence and the apps that open store links are set up in Robolectric's package
 * manager. MediaStore is served by MediaStoreDownloadsProvider, which is registered under
 * MediaStore.AUTHORITY before the activity starts. Removal of saved files is driven by advancing
 * app time through Page, so the ten-minute checks take no real time.
 */
package com.dravario.saha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.dravario.saha.Page.data;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravario.saha.stubs.MediaStoreDownloadsProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** VpnHelper (sayac flavor) from the page. */
@RunWith(RobolectricTestRunner.class)
public class SayacVpnHelperTest {
    private static final String WG = "com.wireguard.android";

    static void installWireGuard() {
        // A launcher activity under the package is what makes status report WireGuard as
        // installed; before this call it reports false.
        ComponentName main = new ComponentName(WG, WG + ".activity.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** An installed app that opens this kind of link. */
    static void handles(String url) {
        // Resolves VIEW intents for exactly this URL to an unrelated viewer, so the plugin finds
        // that the link can be opened.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void wireGuardIsOpenedOrInstalled() throws Exception {
        Page page = Page.start();
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded, so each link the plugin opens must first be registered with handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(data(page.call("VpnHelper", "status", "{}")).getBoolean("installed"));
        assertEquals("WireGuard yüklü değil — önce kurun.",
                page.call("VpnHelper", "openApp", "{}").getJSONObject("error").getString("message"));

        // At first only the web store link resolves, so openOrInstall starts it; once the market
        // link also resolves, the market link is started instead.
        String web = "https://play.google.com/store/apps/details?id=" + WG;
        handles(web);
        assertEquals("install", data(page.call("VpnHelper", "openOrInstall", "{}")).getString("action"));
        assertEquals(web, shadowOf(page.activity).getNextStartedActivity().getDataString());
        handles("market://details?id=" + WG);
        data(page.call("VpnHelper", "openOrInstall", "{}"));
        assertEquals("market://details?id=" + WG, shadowOf(page.activity).getNextStartedActivity().getDataString());

        // Once WireGuard is installed, openOrInstall starts WireGuard's own package and openApp
        // succeeds.
        installWireGuard();
        assertTrue(data(page.call("VpnHelper", "status", "{}")).getBoolean("installed"));
        assertEquals("open", data(page.call("VpnHelper", "openOrInstall", "{}")).getString("action"));
        assertEquals(WG, shadowOf(page.activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(data(page.call("VpnHelper", "openApp", "{}")).getBoolean("ok"));
    }

    static File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Counts the rows in MediaStore's Downloads table as the provider holds them; saving again
     * under an existing name keeps the count.
     */
    static int rows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void confIsWrittenToDownloadsAndRemovedAfterTenMinutes() throws Exception {
        // The provider is registered before start, so the plugin's inserts reach it.
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider.class, MediaStore.AUTHORITY);
        Page page = Page.start();
        // The name is trimmed, its space and slash become underscores and .conf is added; the text
        // loses its leading spaces, the trailing spaces on each line and the extra blank lines at
        // the end, keeping one final newline.
        JSONObject r = data(page.call("VpnHelper", "saveToDownloads",
                "{\"name\":\" Saha Bir/NET \",\"conf\":\"  [Interface]\\nPrivateKey = a  \\n\\n\"}"));
        assertEquals("Saha_Bir_NET.conf", r.getString("filename"));
        assertEquals("İndirilenler / Saha_Bir_NET.conf", r.getString("path"));
        // Running the main looper first lets the toast be shown before its text is read.
        page.idle();
        assertEquals("Kaydedildi: İndirilenler / Saha_Bir_NET.conf", ShadowToast.getTextOfLatestToast());
        File file = download("Saha_Bir_NET.conf");
        assertEquals("[Interface]\nPrivateKey = a\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Five minutes in, a save under the same name overwrites the file and its row rather than
        // adding one, and text without a final newline gets one.
        page.advance(5 * 60_000L);
        data(page.call("VpnHelper", "saveToDownloads", "{\"name\":\"Saha Bir/NET\",\"conf\":\"[Peer]\"}"));
        assertEquals(1, rows());
        assertEquals("[Peer]\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A name already ending in .conf, in any case, keeps its own extension; a blank name falls
        // back to SahaBirNet.conf.
        assertEquals("ofis.CONF", data(page.call("VpnHelper", "saveToDownloads",
                "{\"name\":\"ofis.CONF\",\"conf\":\"x\"}")).getString("filename"));
        assertEquals("SahaBirNet.conf", data(page.call("VpnHelper", "saveToDownloads",
                "{\"name\":\"  \",\"conf\":\"x\"}")).getString("filename"));

        page.advance(5 * 60_000L);   // ten minutes after the first save, the newer file of that name stays
        assertTrue(file.exists());
        assertEquals(3, rows());
        // At fifteen minutes each of the three files is ten minutes past its last save, so no rows
        // remain.
        page.advance(5 * 60_000L);
        assertEquals(0, rows());
    }

    @Test
    public void importConfigOpensWireGuardOrAsksToInstall() throws Exception {
        Robolectric.setupContentProvider(MediaStoreDownloadsProvider.class, MediaStore.AUTHORITY);
        Page page = Page.start();
        // A conf of only whitespace is rejected before anything is written, so Downloads stays
        // empty.
        assertEquals("Conf boş — önce yapıştırıp kaydedin.",
                page.call("VpnHelper", "importConfig", "{\"conf\":\" \\n \"}").getJSONObject("error").getString("message"));
        assertEquals(0, rows());

        // Without WireGuard the conf is still saved under the default name, and the answer asks
        // for an install with a hint ending in that path.
        JSONObject r = data(page.call("VpnHelper", "importConfig", "{\"conf\":\"[Interface]\"}"));
        assertTrue(r.getBoolean("needInstall"));
        assertTrue(r.getString("hint").endsWith("İndirilenler → SahaBirNet.conf"));
        assertTrue(download("SahaBirNet.conf").exists());

        installWireGuard();
        // With WireGuard installed the plugin starts it, and the answer carries no needInstall.
        r = data(page.call("VpnHelper", "importConfig", "{\"conf\":\"[Interface]\",\"name\":\"ofis\"}"));
        assertFalse(r.has("needInstall"));
        assertEquals(WG, shadowOf(page.activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
