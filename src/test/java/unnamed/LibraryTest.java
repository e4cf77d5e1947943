/*
 * Robolectric tests that check the app's helper classes through their visible fields and return
 * values against Android shadows: a sorted array map against HashMap, sectioned Parcel writing and
 * reading, two compare-and-set strategies, the delayed profile-installer startup, per-API profile
 * choice and event delivery in the asset loader, and content-URI to file mapping. Each test builds
 * its own objects. Shared static state is touched in two places: the asset test overwrites
 * Build.VERSION.SDK_INT and restores it in a finally block, and the startup test advances the main
 * looper's clock with idleFor.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
    /**
     * The keys cover a hash collision, a null key and a non-String key, so lookups must compare
     * keys and not only hashes.
     */
    @Test public void sortedArrayMapGrowsShrinksAndMatchesAHashMap()
    {
        SortedArrayMap map = new SortedArrayMap();
        Map<Object, Object> expected = new HashMap<>();
        // "Aa" and "BB" share a hash code
        for(Object key : new Object[]{"Aa", "BB", null, 3, "x"})  {  map.put(key, "v" + key);  expected.put(key, "v" + key);  }
        // Five entries leave the hashes array at 8 slots.
        assertEquals(8, map.hashes.length);
        assertEquals("vAa", map.get("Aa"));
        assertEquals("vBB", map.get("BB"));
        assertEquals("vnull", map.get(null));
        // put returns the value it replaced, as Map.put does.
        assertEquals("vBB", map.put("BB", "new"));
        expected.put("BB", "new");
        // Equality is checked in both directions, and hashCode is checked too, so the map must
        // follow the Map contract and not merely hold the same pairs.
        assertEquals(expected, map);
        assertEquals(map, expected);
        assertEquals(expected.hashCode(), map.hashCode());
        assertEquals("new", map.remove("BB"));
        assertNull(map.remove("BB"));
        assertEquals("vAa", map.get("Aa"));

        for(int i = 0; i < 40; i++) map.put("k" + i, i);
        // The 4 keys left after the removal plus the 40 new ones give 44.
        assertEquals(44, map.size());
        for(int i = 0; i < 40; i++) assertEquals(i, map.get("k" + i));
        for(int i = 0; i < 38; i++) map.remove("k" + i);
        // Removing 38 of the 44 leaves "k38", "k39" and the 4 earlier keys, so 6; the next
        // assertion requires the arrays to shrink back below 20 slots.
        assertEquals(6, map.size());
        assertTrue(map.hashes.length < 20);
        assertEquals(39, map.get("k39"));
        map.clear();
        assertTrue(map.isEmpty());
        assertEquals("{}", map.toString());
    }

    @Test public void sortedArrayMapViewsAndIterators()
    {
        SortedArrayMap map = new SortedArrayMap();
        // The values are i % 3, so k0..k5 map to 0,1,2,0,1,2; setValue below changes k1 to 10
        // through the entry view.
        for(int i = 0; i < 6; i++) map.put("k" + i, i % 3);
        for(Object item : map.entrySet())
        {
            Map.Entry entry = (Map.Entry) item;
            if(entry.getKey().equals("k1")) entry.setValue(10);
        }
        assertEquals(10, map.get("k1"));
        assertTrue(map.entrySet().contains(Map.entry("k1", 10)));
        Set keys = map.keySet();
        assertTrue(keys.contains("k5"));
        assertTrue(keys.remove("k5"));
        assertFalse(map.containsKey("k5"));
        Iterator entries = map.entrySet().iterator();
        entries.next();
        entries.remove();
        assertEquals(4, map.size());
        // The iterator itself is cast to Map.Entry, so it also serves as the current entry; after
        // remove it has no entry, and getKey must throw.
        assertThrows(IllegalStateException.class, ((Map.Entry) entries)::getKey);

        assertTrue(map.values().contains(2));
        // The loop below collects [10, 0, 1]. Tracing: k5 was removed by key and k0 by the
        // iterator, and removeAll drops k2, which holds 2. That leaves k1, k3 and k4, visited in
        // that order.
        assertTrue(map.values().removeAll(List.of(2)));
        assertFalse(map.containsValue(2));
        List<Object> rest = new ArrayList<>();
        for(Iterator values = map.values().iterator(); values.hasNext(); )  {  rest.add(values.next());  values.remove();  }
        assertEquals(List.of(10, 0, 1), rest);
        assertTrue(map.isEmpty());
        map.put("a", 1);
        map.put("b", 2);
        // keys was taken before the map was emptied and refilled, so the key set must stay a live
        // view rather than a snapshot.
        assertTrue(keys.retainAll(Set.of("b")));
        assertArrayEquals(new Object[]{"b"}, keys.toArray());
        assertEquals(Set.of("b"), keys);
        // The views allow removal but not insertion.
        assertThrows(UnsupportedOperationException.class, () -> keys.add("c"));
        assertThrows(UnsupportedOperationException.class, () -> map.values().add(3));
    }

    @Test public void parcelWriterFindsSectionsByTagAndInChildren() throws Exception
    {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.startSection(1);
        parcel.writeInt(11);
        // Sections 7 and 8 are written through a child writer inside section 2; section 4 is
        // started and never followed by another, so it stays open.
        writer.startSection(2);
        ParcelWriter nested = writer.childWriter();
        nested.startSection(7);
        parcel.writeInt(77);
        nested.startSection(8);
        writer.startSection(3);
        parcel.writeString("three");
        writer.startSection(4);
        // The child writer shares its parent's readCache and indents its prefix by two spaces.
        assertSame(writer.readCache, nested.readCache);
        assertEquals("  ", nested.prefix);

        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.skipToTag(2));
        ParcelWriter child = reader.childWriter();
        // The child's end is the parent's current position, so a search in the child cannot run
        // past the parent's section.
        assertEquals(reader.position, child.endPosition);
        assertTrue(child.skipToTag(7));
        assertEquals(77, parcel.readInt());
        assertTrue(reader.skipToTag(3));
        assertEquals("three", parcel.readString());
        // Tag 1 lies before the current position, so the search only moves forward and fails.
        assertFalse(reader.skipToTag(1));
        parcel.setDataPosition(0);
        ParcelWriter fresh = new ParcelWriter(parcel);
        // A tag after the last, still open, section: the walk must end, not spin.
        assertFalse(CompletableFuture.supplyAsync(() -> fresh.skipToTag(5)).get(10, TimeUnit.SECONDS));
        parcel.recycle();
    }

    @Test public void casStrategiesSetOnlyFromTheExpectedValue()
    {
        // The default strategy is the field-updater one; the loop runs the same checks on it and
        // on the synchronized one.
        assertTrue(QueueState.casStrategy instanceof FieldUpdaterCas);
        for(CasStrategy cas : new CasStrategy[]{QueueState.casStrategy, new SynchronizedCas()})
        {
            QueueState queue = new NoopTask();
            // A null expected state lets the first call set CLEARED; the second finds CLEARED and
            // fails.
            assertTrue(cas.compareAndSetState(queue, null));
            assertSame(NodeState.CLEARED, queue.state);
            assertFalse(cas.compareAndSetState(queue, null));
            assertTrue(cas.compareAndSetValue(queue, null, "a"));
            assertFalse(cas.compareAndSetValue(queue, null, "b"));
            assertEquals("a", queue.value);
            // The no-argument Waiter records the calling thread; the int constructor leaves the
            // waiter to be set by lazySetThread below.
            Waiter first = new Waiter(), second = new Waiter(0);
            assertSame(Thread.currentThread(), first.waiter);
            assertTrue(cas.compareAndSetHead(queue, null, first));
            assertFalse(cas.compareAndSetHead(queue, second, second));
            assertSame(first, queue.head);
            // Lazy sets are read back on the same thread, so the assertions see the new values
            // without extra ordering.
            cas.lazySetNext(first, second);
            cas.lazySetThread(second, Thread.currentThread());
            assertSame(second, first.next);
            assertSame(Thread.currentThread(), second.waiter);
        }
    }

    @Test public void startupTaskHandsTheProfileToProfileInstallerAfterTheDelay() throws Exception
    {
        new StartupTask(new ProfileInstallerInitializer(), RuntimeEnvironment.getApplication()).run();
        // No ProfileInstaller log at 4.9 s and a result after 6.1 s pin the delay between those
        // two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // the install ends with a result code
        for(int i = 0; i < 500 && !profileResult(); i++) Thread.sleep(10);
        assertTrue(profileResult());
    }

    static boolean profileResult()
    {
        // Passes only once a ProfileInstaller log message begins with "result ".
        return ShadowLog.getLogsForTag("ProfileInstaller").stream().anyMatch(log -> log.msg.startsWith("result "));
    }

    @Test public void assetLoaderPicksTheProfileForTheApiLevelAndSendsEvents() throws Exception
    {
        int sdk = Build.VERSION.SDK_INT;
        int[] levels = {26, 27, 29, 32, 35};
        // API 29 falls in the 28 to 30 range, API 32 in the 31 to 33 range, and API 35 has no
        // profile; assertSame requires the very same array instance.
        byte[][] profiles = {CasStrategy.PROFILE_API26, CasStrategy.PROFILE_API27, CasStrategy.PROFILE_API28_30, CasStrategy.PROFILE_API31_33, null};
        try
        {
            for(int i = 0; i < levels.length; i++)
            {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", levels[i]);
                assertSame(profiles[i], new AssetLoader(null, Runnable::run, null, "p", null).sdkProfile);
            }
        }
        finally
        {
            // Restoring SDK_INT keeps the changed level from leaking into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<Object> events = new ArrayList<>();
        EventSink sink = new EventSink()
        {
            public void onReady()  {  events.add("ready");  }
            public void onEvent(int type, Object data)  {  events.add(type + ":" + data);  }
        };
        // Runnable::run runs posted work on the calling thread, so events is filled before the
        // assertions.
        AssetLoader loader = new AssetLoader(null, Runnable::run, sink, "dexopt/baseline.prof", null);
        loader.postResult(7, "done");
        // The asset cannot be opened here; the call returns null and adds no event, so only
        // "7:done" is recorded.
        assertNull(loader.openAssetStream(RuntimeEnvironment.getApplication().getAssets(), "dexopt/baseline.prof"));
        assertEquals(List.of("7:done"), events);
    }

    @Test public void rootResolverKeepsFilesUnderTheirRoot() throws Exception
    {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        root.mkdirs();
        ConfiguredRootResolver resolver = new ConfiguredRootResolver("com.galbevex.fnb.cameraprovider");
        resolver.roots.put("camera", root.getCanonicalFile());
        // The percent-encoded space in the last path segment is decoded to a real space in the
        // file name.
        assertEquals(new File(root.getCanonicalFile(), "a b.jpg"), resolver.getFileForUri(Uri.parse("content://com.galbevex.fnb.cameraprovider/camera/a%20b.jpg")));
        // The encoded slashes decode to "../../secret", which leaves the root and must be refused
        // with SecurityException.
        assertThrows(SecurityException.class, () -> resolver.getFileForUri(Uri.parse("content://com.galbevex.fnb.cameraprovider/camera/..%2F..%2Fsecret")));
        // A first path segment that names no configured root gives null.
        assertNull(resolver.getFileForUri(Uri.parse("content://com.galbevex.fnb.cameraprovider/other/a.jpg")));
        File link = new File(root.getParentFile(), "camera-link");
        Files.createSymbolicLink(link.toPath(), root.toPath());
        resolver.roots.put("linked", link);
        // The root is stored through a symbolic link, and the result is still the canonical file
        // under the real folder.
        assertEquals(new File(root.getCanonicalFile(), "a.jpg"), resolver.getFileForUri(Uri.parse("content://com.galbevex.fnb.cameraprovider/linked/a.jpg")));
    }
}
