/*
 * Checks the lib pieces the app rests on through their public calls. These are the Data key-value
 * store across deleteDB, per-app-code selection files in Persist, colour parsing, Filename
 * splitting, and cache path and key building in CacheUtils. The tests also cover text-wrapping
 * edge cases, a failing file copy, and the tag selections parsed from a NetworkRequest response.
 * Several tests read or set StartActivity statics or use the files directory of the Robolectric
 * application.
 */
package com.dratavel.lib;

import android.graphics.Color;
import android.graphics.Typeface;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.dratavel.edu.StartActivity;
import com.dratavel.edu.Tag;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.restapi.NetworkRequest;
import com.dratavel.lib.ui.Font;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The lib logic the app rests on: the Data store, Persist's files, colours, cache names and file names. */
@RunWith(RobolectricTestRunner.class)
public class LibTest {
    @Test
    public void dataStoreKeepsValuesAndStaysUsableAfterDeleteDB() {
        Data.open(RuntimeEnvironment.getApplication(), "s_armagh_royal");
        // Missing keys read as null for strings and 0 for ints.
        assertNull(Data.getString("desc"));
        assertEquals(0, Data.getInt("imresetlevel"));
        assertTrue(Data.writeString("desc", "Parent"));
        Data.writeInt("imresetlevel", 3);
        assertEquals("Parent", Data.getString("desc"));
        assertEquals(3, Data.getInt("imresetlevel"));

        // After deleteDB the values are gone, yet writes and reads work again without another
        // open.
        Data.deleteDB("s_armagh_royal");
        assertNull(Data.getString("desc"));
        assertEquals(0, Data.getInt("imresetlevel"));
        assertTrue(Data.writeString("dratavel_hideIcon", "1"));
        assertEquals("1", Data.getString("dratavel_hideIcon"));
    }

    @Test
    public void persistKeepsSelectionsPerAppCode() {
        assertNull(Persist.loadSelected("s-armagh-royal", "tags.ser"));
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year7"), "test");
        Persist.saveSelected("s-example-grammar", "tags.ser", Arrays.asList("2"), "test");

        List<String> tags = Persist.loadSelected("s-armagh-royal", "tags.ser");
        assertEquals(Arrays.asList("1", "5_Year7"), tags);
        // The add succeeds, so the loaded list is resizable rather than a fixed-size Arrays.asList
        // view.
        tags.add("7");      // callers add to the loaded list
        assertEquals(Arrays.asList("2"), Persist.loadSelected("s-example-grammar", "tags.ser"));

        // Deleting one app code's file leaves the other's in place, and loading a deleted file
        // gives null.
        Persist.delete("s-armagh-royal", "tags.ser");
        assertNull(Persist.loadSelected("s-armagh-royal", "tags.ser"));
        assertEquals(Arrays.asList("2"), Persist.loadSelected("s-example-grammar", "tags.ser"));
    }

    @Test
    public void coloursAndNames() {
        assertEquals(Color.rgb(0x2c, 0x94, 0xc5), Common.toRGB("#2c94c5", "NavBarColour"));
        // Text that does not parse as a colour falls back to black instead of throwing.
        assertEquals(Color.BLACK, Common.toRGB("blue-ish", "NavBarColour"));

        Filename f = new Filename("content/v1.2/spring.pdf", '/', '.');
        assertEquals("pdf", f.extension());
        assertEquals("content/v1.2/spring", f.withoutExtension());
        assertEquals("spring", f.filename());
        // The extension is taken only from the last path part. The dot in v1.2 does not count, and
        // a last part with no dot gives an empty extension.
        assertEquals("", new Filename("content/v1.2/readme", '/', '.').extension());

        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        assertEquals(dir + "/s-armagh-royal-json-defaults.json",
                CacheUtils.getCachePathname("s-armagh-royal", "json/defaults.json", "dratavel", null));
        assertEquals(dir + "/s-armagh-royal-tmp-http---host-a-b.pdf",
                CacheUtils.getCachePathname("s-armagh-royal", "http://host/a b.pdf", "dratavel", "tmp-"));
        // With no app code, the name is the key alone, with no leading dash.
        assertEquals(dir + "/json-defaults.json", CacheUtils.getCachePathname(null, "json/defaults.json", "dratavel", null));

        StartActivity.gServerRoot = "http://127.0.0.1:8190/files/s-armagh-royal";
        assertEquals("json/aboutus.json", CacheUtils.getFullyQualifiedKey("x", "json/aboutus.json"));
        assertEquals("https://elsewhere/a.pdf", CacheUtils.getFullyQualifiedKey("x", "https://elsewhere/a.pdf"));
        // A json/ key stays relative and a full URL stays as it is, while a content/ key is joined
        // to gServerRoot with a slash.
        assertEquals("http://127.0.0.1:8190/files/s-armagh-royal/content/a.pdf", CacheUtils.getFullyQualifiedKey("x", "content/a.pdf"));
        // The app code app-picker is not put in front of the file name.
        assertFalse(CacheUtils.getCachePathname("app-picker", "a.png", "dratavel", null).contains("app-picker-"));
    }

    /** Wrapping ends on an empty text and on a line narrower than a char; a copy from a missing file fails and leaves nothing. */
    @Test
    public void wrappingAndCopyingEndOnPlainInput() {
        StrUtils.setDensity(1f);
        Font font = new Font(Typeface.DEFAULT, 12);
        // An empty text gives an array of length 0, not one empty line.
        assertEquals(0, StrUtils.breakAtBoundaries(new StringBuffer(), font, 100).length);
        assertArrayEquals(new String[]{"a", "b"}, StrUtils.breakIntoLines("ab", font, 0));    // no char fits: one a line

        File dir = RuntimeEnvironment.getApplication().getFilesDir(), target = new File(dir, "copy.jpg");
        assertFalse(Utils.copyFilesTo(new File(dir, "gone.jpg").getPath(), target.getPath()));
        assertFalse(target.exists());
    }

    /** The profile's selections: a chosen group ticks only its own tag, not one whose name it contains. */
    @Test
    public void aChosenGroupTicksOnlyItself() {
        StartActivity.gAppCode = "s-armagh-royal";
        byte[] sels = ("{\"tags\":[{\"categoryName\":\"Year Groups\",\"categoryCode\":5,\"categoryId\":5,"
                + "\"categoryGroups\":\"Year 1,Year 11\",\"selected\":1,\"selectedGroups\":\"Year11\"}]}").getBytes(StandardCharsets.UTF_8);
        // The instance initializer calls the protected parseNetworkResponse on a made-up 200
        // response as soon as the object is built, so no request is sent. The parsed tags are then
        // read from StartActivity.gAllTags.
        new NetworkRequest(RuntimeEnvironment.getApplication(), "http://x/", Request.Method.GET, new HashMap<>(), null, 23, null, null) {
            { parseNetworkResponse(new NetworkResponse(200, sels, false, 0, new ArrayList<>())); }
        };
        List<String> chosen = new ArrayList<>();
        // isChosen marks the ticked tags, and the label is the name with its space, as the list
        // shows it.
        for (Tag t : StartActivity.gAllTags) if (t.isChosen()) chosen.add(t.getLabel());
        assertEquals(Arrays.asList("Year 11"), chosen);
    }
}
