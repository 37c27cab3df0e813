/*
 * Writes three real files into the app's cache folder and adds four cache rows, one of which names
 * a file that was never written. It checks lookups by URL, collapses the duplicate rows for one
 * URL, and then deletes a file to see getAllCached leave that entry out and drop its row.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.branotec.application.MyApplication;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadObjectTest {

    @Test
    public void cacheTableTracksDownloadedFilesByUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(MyApplication.getInstance().getCacheFolder());
        assertTrue(new File(folder, "a1.png").createNewFile());
        assertTrue(new File(folder, "a2.png").createNewFile());
        assertTrue(new File(folder, "b1.mp4").createNewFile());
        // Two rows for one URL, each pointing at a different file, give clearDuplicateFile
        // something to collapse.
        DownloadObject.addToCache(context, new DownloadObject("a.png", "http://h/a.png", DownloadObject.TYPE_IMAGE, "a1.png"));
        DownloadObject.addToCache(context, new DownloadObject("a.png", "http://h/a.png", DownloadObject.TYPE_IMAGE, "a2.png"));
        DownloadObject.addToCache(context, new DownloadObject("b.mp4", "http://h/b.mp4", DownloadObject.TYPE_VIDEO, "b1.mp4"));
        DownloadObject.addToCache(context, new DownloadObject("c.png", "http://h/c.png", DownloadObject.TYPE_IMAGE, "c1.png"));

        // With two rows for the URL, the lookup returns the first file stored, a1.png.
        assertEquals("a1.png", DownloadObject.getLocalPathBySourceURL(context, "http://h/a.png"));
        assertTrue(DownloadObject.isExistsURLInCache(context, "http://h/b.mp4"));
        // c1.png was never written: the URL is not cached and its row is gone
        assertFalse(DownloadObject.isExistsURLInCache(context, "http://h/c.png"));
        assertNull(DownloadObject.getLocalPathBySourceURL(context, "http://h/c.png"));

        DownloadObject.clearDuplicateFile(context);
        assertEquals(1, DownloadObject.countBySourceURL(context, "http://h/a.png"));

        assertTrue(new File(folder, "b1.mp4").delete());
        // c.png's row is already gone and b1.mp4 has just been deleted, so only a.png is left.
        List<DownloadObject> cached = DownloadObject.getAllCached(context);
        assertEquals(1, cached.size());
        assertEquals("http://h/a.png", cached.get(0).getUrl());
        // The count of 0 shows that getAllCached also removed the row whose file was missing.
        assertEquals(0, DownloadObject.countBySourceURL(context, "http://h/b.mp4"));
    }
}
