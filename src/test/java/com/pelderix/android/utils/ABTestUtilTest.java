/*
 * Tests the shutdown notice that comes with sign-in. It must be stored as JSON under
 * shutdown_notice in ab.properties in the app's external files dir. MainActivity must show it in
 * its nav, where the info button opens a dialog whose WebView loads the announcement from the
 * server. The second test serves a changed catalog whose notice has no message and has info set to
 * false; it expects the default text and no info button.
 */
package com.pelderix.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.server.JoyrideServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ABTestUtilTest extends AppTestCase {

    @Test
    public void shutdownNoticeFromAuthIsStoredAndItsInfoOpensTheAnnouncement() throws Exception {
        // Sign-in completes and stores the notice before MainActivity is built.
        MainActivity main = signInAndOpenMain();

        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(new File(app().getExternalFilesDir(null), "ab.properties"))) {
            stored.load(in);
        }
        // The stored value is the notice's JSON, and its url is relative to the endpoint.
        assertEquals("/announcement", new JSONObject(stored.getProperty("shutdown_notice")).getString("url"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_shutdown).getVisibility());
        assertEquals("Joyride is moving to a new home. Tap for details.", text(main, R.id.nav_shutdown_text));
        main.findViewById(R.id.nav_shutdown_info).performClick();
        // The dialog fragment is added asynchronously, so the looper is idled until it appears.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("show_shutdown") != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("show_shutdown");
        assertTrue(dialog.getDialog().isShowing());
        String url = shadowOf((WebView) dialog.getDialog().findViewById(R.id.dialog_webview)).getLastLoadedUrl();
        // The relative url is resolved against the app's endpoint.
        assertEquals(app().getEndpoint() + "/announcement", url);
        // The page is fetched from the stub server itself to check that it is the announcement.
        assertTrue(IOUtils.toString(new URL(url).openStream(), "UTF-8").contains("<h2>Joyride is moving</h2>"));
    }

    @Test
    public void noticeWithoutMessageKeepsTheDefaultTextAndMayHideInfo() throws Exception {
        // The catalog is read relative to the working directory, the same file the inherited
        // server starts with.
        String catalog = new String(Files.readAllBytes(new File("stubs/server/catalog.json").toPath()), "UTF-8");
        File changed = File.createTempFile("catalog", ".json");
        changed.deleteOnExit();
        // This replaces the first shutdown_notice object; the pattern matches only when that
        // object holds no nested braces.
        Files.write(changed.toPath(), catalog.replaceFirst("\"shutdown_notice\": \\{[^}]*\\}",
                "\"shutdown_notice\": {\"info\": false}").getBytes("UTF-8"));
        int port = server.getPort();
        server.stop();
        // The same port is used because the app's endpoint names it; reassigning the field lets
        // the After method stop this server in place of the first.
        server = JoyrideServer.start(port, changed);

        MainActivity main = signInAndOpenMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_shutdown).getVisibility());
        assertEquals(main.getString(R.string.layout_shutdown_text), text(main, R.id.nav_shutdown_text));
        // info false hides the info button.
        assertEquals(View.GONE, main.findViewById(R.id.nav_shutdown_info).getVisibility());
    }

    private MainActivity signInAndOpenMain() throws Exception {
        signIn();
        // The activity is built only after sign-in, so the notice is already stored when it
        // starts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
