/*
 * Checks, without a network, the rules the menu and content list depend on. Before each test,
 * defaults.json (twelve buttons key1..key12 with types 10..21) and model11.json are written
 * straight into MoCache, gAppCode is set and the defaults are loaded. Each test then reads models
 * from that cache. The tests cover which items loadFrom keeps and how it resolves names, how
 * button types map to models and their load status, and how relative names and full URLs map to
 * cache files.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the menu and the content list rest on: the content model's parse, the button types, the cache paths. */
@RunWith(RobolectricTestRunner.class)
public class ContentModelTest {
    /**
     * ROOT is written as serverroot in the defaults; relative item URLs are resolved against it.
     */
    static final String AC = "s-armagh-royal", ROOT = "https://school.example/s-armagh-royal/";

    /** Defaults with buttons of types 10..21 (key1 .. key12), read from the cache as after a fetch. */
    @Before
    public void defaults() {
        StringBuilder d = new StringBuilder("{\"Version\":\"9\",\"schoolcode\":\"" + AC + "\",\"serverroot\":\"" + ROOT + "\"");
        // For k = 1 this appends ,"key1Title":"B1","key1Type":"10"; k = 12 gives type 21.
        for (int k = 1; k <= 12; k++) d.append(",\"key").append(k).append("Title\":\"B").append(k).append("\",\"key").append(k).append("Type\":\"").append(k + 9).append('"');
        StartActivity.gAppCode = AC;
        MoCache.getInstance().saveToCache(AC, d + "}", "json/defaults.json");
        // Only model11 is cached here, so it is the one model whose status should read loaded.
        MoCache.getInstance().saveToCache(AC, "{\"Version\":\"2\",\"level1\":[{\"name\":\"Eleven\",\"text\":\"t\"}]}", "json/model11.json");
        StartActivity.gModel = Model.getInstance();
        StartActivity.gModel.loadAppDefaults("test");
    }

    static List<String> names(Vector<Link> pLinks) {
        List<String> out = new ArrayList<>();
        for (Link l : pLinks) out.add(l.mName);
        return out;
    }

    @Test
    public void loadFromKeepsTheTreeWithoutHiddenItems() {
        // Disabled values "yes" and "true" hide an item ("Hidden", "Leaf"); "false" keeps it
        // ("Shown").
        MoCache.getInstance().saveToCache(AC, "{\"Version\":\"4\",\"desc\":\"<p>Intro</p>\",\"folder\":\"content\",\"level1\":["
                + "{\"name\":\"Header\",\"leaf\":\"true\"},{\"name\":\"Hidden\",\"url\":\"h.pdf\",\"disabled\":\"yes\"},"
                + "{\"name\":\"Shown\",\"url\":\"s.pdf\",\"disabled\":\"false\",\"filesize\":\"120\",\"icon\":\"i.png\"},"
                + "{\"name\":\"Staff\",\"url\":\"https://x.example/staff.pdf\",\"usertypes\":\"6\"},"
                + "{\"name\":\"Folder\",\"level2\":[{\"name\":\"Note\",\"text\":\"  A note  \"},"
                + "{\"name\":\"Deep\",\"level3\":[{\"name\":\"Leaf\",\"url\":\"d.pdf\",\"disabled\":\"true\"},{\"name\":\"Map\",\"url\":\"app://map=a,b,c,1,2\"}]}]}]}",
                "json/model9.json");
        Vector<Link> top = new Vector<>();
        // The return value counts the kept top-level items: 4 of 5.
        assertEquals(4, StartActivity.gModel.loadFrom("json/model9.json", top, AC));
        assertEquals(List.of("Header", "Shown", "Staff", "Folder"), names(top));
        assertTrue(top.get(0).isLeaf());
        assertNull(top.get(0).mUrlString);
        // A relative url gets ROOT plus the model's folder; the icon at 748 gets only the folder.
        assertEquals(ROOT + "content/s.pdf", top.get(1).mUrlString);
        assertEquals("content/i.png", top.get(1).mRelativeIconName);
        assertEquals(120, top.get(1).mSize);
        // The model's desc is attached to top-level items; the second-level Note at 756 has none.
        assertEquals("<p>Intro</p>", top.get(1).getDescription());
        // An absolute url is kept unchanged.
        assertEquals("https://x.example/staff.pdf", top.get(2).mUrlString);
        assertEquals(6, top.get(2).mUserTypes);
        Vector<Link> sub = top.get(3).mLinks;
        assertEquals(List.of("Note", "Deep"), names(sub));
        // Note text is trimmed.
        assertEquals("A note", sub.get(0).getText());
        assertNull(sub.get(0).getDescription());
        assertEquals(List.of("Map"), names(sub.get(1).mLinks));
        assertEquals("app://map=a,b,c,1,2", sub.get(1).mLinks.get(0).mUrlString);
    }

    /** Type t names model t-10: loaded when its file is cached, else load; loadModel reads models 9..11 too. */
    @Test
    public void buttonTypesMapToModels() {
        for (int i = 0; i < 12; i++) {
            // Slot i holds type i + 10; only the slot at Model.MODEL11 reads loaded, since only
            // model11.json was cached.
            assertEquals("type " + (i + 10), i == Model.MODEL11 ? ModelStatus.loaded : ModelStatus.load, Model.gModelStatus[i]);
            assertEquals(i + 10, StartActivity.gMoMenuItems.get(i).getItemType());
        }
        assertEquals("json/model10.json", Model.getModelName(Model.MODEL10));
        // loadModel returns the items and also stores them in StartActivity.gModel11.
        assertEquals(List.of("Eleven"), names(Model.loadModel(Model.MODEL11)));
        assertEquals(List.of("Eleven"), names(StartActivity.gModel11));
        // A model cached after the defaults were read still loads on demand, and its Version is
        // recorded as 1.
        MoCache.getInstance().saveToCache(AC, "{\"Version\":\"1\",\"level1\":[{\"name\":\"Twelve\",\"text\":\"t\"}]}", "json/model12.json");
        assertEquals(List.of("Twelve"), names(Model.loadModel(Model.MODEL12)));
        assertEquals(1, StartActivity.gModel.mModel12Version);
    }

    /** A relative name and its full URL share one cache file; an icon is fetched from the server until cached. */
    @Test
    public void cachePaths() {
        MoCache cache = MoCache.getInstance();
        String dir = CacheUtils.getCacheRoot();     // the first files folder of this process
        assertEquals(dir + "/" + AC + "-https---school.example-s-armagh-royal-content-icons-a.png", cache.getFQCachePath(AC, "content/icons/a.png"));
        assertEquals(cache.getFQCachePath(AC, ROOT + "content/icons/a.png"), cache.getFQCachePath(AC, "content/icons/a.png"));
        // Before the icon is cached, prepIconName gives its server URL; after the save it gives
        // the cache path.
        assertEquals(ROOT + "content/icons/a.png", StartActivity.prepIconName("content/icons/a.png"));
        cache.saveToCache(AC, new byte[]{1, 2}, ROOT + "content/icons/a.png");
        assertTrue(cache.inCache(AC, "content/icons/a.png"));
        assertEquals(cache.getFQCachePath(AC, "content/icons/a.png"), StartActivity.prepIconName("content/icons/a.png"));
        // A json name gets no ROOT; its cache file comes from the relative name alone.
        assertEquals(dir + "/" + AC + "-json-defaults.json", cache.getFQCachePath(AC, "json/defaults.json"));
    }
}
