package com.pelderix.joyride;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.server.JoyrideServer;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the real App under Robolectric against the replacement API server (stubs/server), started
 * fresh for each test at the url of server.properties. The test does the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected JoyrideServer server;

    @Before
    public void startServer() throws Exception {
        int port = URI.create(app().getEndpoint()).getPort();
        server = JoyrideServer.start(port, new File("stubs/server/catalog.json"));
    }

    @After
    public void stopServer() throws Exception {
        // Runs what the test left posted, e.g. ButterKnife's re-enabling of clicks, shared by all
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        // Services and activities of this test stay registered on the process-wide bus: the next
        // test's App gets a fresh one, made as App makes it
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
        // The Realm stand-in lives for the process: the next test starts empty
        Realm.deleteRealmFile(RuntimeEnvironment.getApplication(), "joyride.realm");
    }

    /** A field of the server's first user, the app's, as the server keeps it. */
    protected Object serverUser(String field) throws Exception {
        Field users = server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(1);
        Field value = user.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(user);
    }

    protected App app() {
        return App.getInstance();
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Launches the app as the launcher does; waits until StartupActivity finishes, the device signed in. */
    protected ActivityController<StartupActivity> signIn() throws Exception {
        return signIn(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens StartupActivity with the intent and waits until it finishes, the device signed in. */
    protected ActivityController<StartupActivity> signIn(Intent intent) throws Exception {
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class,
                intent.setClass(app(), StartupActivity.class)).setup();
        waitFor(() -> startup.get().isFinishing());
        return startup;
    }

    /** Subscribes as the add buttons do: reads my shows, then adds each show and waits until it is mine. */
    protected void subscribe(int... showIds) throws Exception {
        DataLayer data = app().getDataLayer();
        data.getMyShows();
        for (int id : showIds) {
            data.addShow(id, "test");
            waitFor(() -> data.getShow(id) != null && data.isMyShow(data.getShow(id)));
        }
    }

    /** Subscribes to show 1 and fetches my feed: its tracks, once all four of show 1's are in. */
    protected List<Track> feedOfShow1() throws Exception {
        subscribe(1);
        DataLayer data = app().getDataLayer();
        data.fetchMyFeed();
        waitFor(() -> data.getPlaylist(-1) != null && data.getPlaylist(-1).getTracks().size() == 4);
        return data.getPlaylist(-1).getTracks();
    }

    /** Clicks the view, then idles the main looper, which re-arms ButterKnife's click debouncing. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app last asked to start, or null. */
    protected Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the first activity of the class that the app asked for, passing over the others. */
    protected <T extends Activity> T startNext(Class<T> activity) throws Exception {
        Intent next;
        while (!activity.getName().equals((next = nextStartedActivity()).getComponent().getClassName())) { }
        return start(next);
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }
}
