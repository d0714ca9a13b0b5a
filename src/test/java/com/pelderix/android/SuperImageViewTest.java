package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class SuperImageViewTest extends AppTestCase {

    @Test
    public void remoteImageIsShownAndCachedUnderTheMd5OfItsUrl() throws Exception {
        String url = server.getBaseUrl() + "/images/show1_thumb.png";
        SuperImageView photo = new SuperImageView(app());
        photo.setRemoteImageUrl(url);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(120, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertTrue(cached(url).exists());

        server.stop();
        SuperImageView again = new SuperImageView(app());
        again.setRemoteImageUrl(url);
        assertEquals(120, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void assetImageIsShownAndAMissingOneShowsTheTransparentPlaceholder() throws Exception {
        SuperImageView photo = new SuperImageView(app());
        photo.setAssetImageUrl("intro/show1.png");
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        photo.setAssetImageUrl("intro/show4.png");
        assertEquals(app().getResources().getColor(R.color.transparent_white), ((ColorDrawable) photo.getDrawable()).getColor());
    }

    private File cached(String url) {
        return new File(new File(app().getCacheDir(), "image"), DigestUtils.md5Hex(url));
    }
}
