/*
 * Tests that SuperImageView downloads a remote image in the background, stores it in the app's
 * cache under the MD5 hex of its url, and shows it from there at once when the server is gone. A
 * url whose download failed must load when it is set again. An asset image loads, and a missing
 * asset gives a color placeholder. The tests wait by idling the main looper through waitFor, and
 * each test may stop or restart the inherited server.
 */
package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class SuperImageViewTest extends AppTestCase {

    @Test
    public void remoteImageIsShownAndCachedUnderTheMd5OfItsUrl() throws Exception {
        String url = server.getBaseUrl() + "/images/show1_thumb.png";
        SuperImageView photo = new SuperImageView(app());
        photo.setRemoteImageUrl(url);
        // The download ends on another thread, so the main looper is idled until the view has a
        // drawable.
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertTrue(cached(url).exists());
        // Zero open descriptors on the cached file means writing the cache left no stream open.
        assertEquals(0, openDescriptorsOn(cached(url)));

        // With the server stopped, the second view can only get the image from the cache, and it
        // does so at once: no waitFor comes before its width is read.
        server.stop();
        SuperImageView again = new SuperImageView(app());
        again.setRemoteImageUrl(url);
        assertEquals(120, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void setsTheUrlOfAFailedDownloadAgainAndItLoads() throws Exception {
        String url = server.getBaseUrl() + "/images/show1_thumb.png";
        server.stop();
        SuperImageView photo = new SuperImageView(app());
        photo.setRemoteImageUrl(url);
        // No drawable ever arrives for a failed download, so the private imageTask field is read
        // by reflection to know when the attempt is over.
        Field task = SuperImageView.class.getDeclaredField("imageTask");
        task.setAccessible(true);
        waitFor(() -> ((AsyncTask<?, ?, ?>) task.get(photo)).getStatus() == AsyncTask.Status.FINISHED);
        assertNull(photo.getDrawable());

        // startServer brings the server back on the same port, so the same url now answers and
        // setting it again must load it.
        startServer();
        photo.setRemoteImageUrl(url);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void assetImageIsShownAndAMissingOneShowsTheTransparentPlaceholder() throws Exception {
        SuperImageView photo = new SuperImageView(app());
        photo.setAssetImageUrl("intro/show1.png");
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        // An asset that is not there yields a ColorDrawable in the transparent_white color.
        photo.setAssetImageUrl("intro/show4.png");
        assertEquals(app().getResources().getColor(R.color.transparent_white), ((ColorDrawable) photo.getDrawable()).getColor());
    }

    /** How many descriptors this process holds open on the file. */
    private static long openDescriptorsOn(File file) throws IOException {
        // Each /proc/self/fd entry is a symbolic link to a resolved path, so the file is compared
        // in canonical form; a path through a symlinked directory would never match.
        Path target = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private File cached(String url) {
        // The cache path is the cache dir, then the image subfolder, then a file named by the
        // 32-character lower-case MD5 hex of the full url.
        return new File(new File(app().getCacheDir(), "image"), DigestUtils.md5Hex(url));
    }
}
