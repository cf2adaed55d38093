/*
 * Robolectric tests of two AddActivityUtils helpers. Network availability is driven by setting the
 * shadow ConnectivityManager's active network. Bitmap caching is checked by decoding the written
 * files back and expecting them in the folder FileUtils names, as PNG files whose order and sizes
 * match the bitmaps given.
 */
package com.brivelin.xichangtruck.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivelin.xichangtruck.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AddActivityUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void networkIsAvailableOnlyWhenTheActiveNetworkIsConnected() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available true and state;
        // only the connected state is expected to count as available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(AddActivityUtils.isNetworkAvailable(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(AddActivityUtils.isNetworkAvailable(context));
        // No active network at all must give false rather than an exception.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(AddActivityUtils.isNetworkAvailable(context));
    }

    @Test
    public void bitmapsAreCachedAsPngFiles() {
        String folder = new FileUtils(context).getAbsolutePath();
        File one = AddActivityUtils.writeBitmapToCache(context,
                Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        assertEquals(folder, one.getParent());
        // Decoding the file back and reading width 5 shows that a readable image of this very
        // bitmap was written.
        assertEquals(5, BitmapFactory.decodeFile(one.getPath()).getWidth());

        List<File> files = AddActivityUtils.writeBitmapToCache1(context, Arrays.asList(
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888)));
        // Three distinct files show that bitmaps written in quick succession do not overwrite one
        // another under a shared name.
        assertEquals(3, new HashSet<File>(files).size());
        for (int i = 0; i < files.size(); i++) {
            assertEquals(folder, files.get(i).getParent());
            assertTrue(files.get(i).getName().endsWith(".png"));
            // Bitmap i has width i+1, so a matching width proves that the list keeps input order:
            // index 2 must decode to width 3.
            assertEquals(i + 1, BitmapFactory.decodeFile(files.get(i).getPath()).getWidth());
        }
    }
}
