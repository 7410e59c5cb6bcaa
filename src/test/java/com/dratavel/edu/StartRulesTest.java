/*
 * Checks the start-up rules first in isolation and then through launches. Model.isValidDefaults
 * and Model.isCorrectForAC are run on edited copies of one valid defaults text. Model.applyUpdates
 * is run against saved per-file versions and the shared Model.gModelStatus array. The last test
 * checks which screen a start reaches for a given reset level, reset date and saved profile. It
 * starts AppDriver's server and a cold start, then sets StartActivity's statics before each launch
 * through start.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's rules: which defaults are taken, which updates mark a model for loading, and the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    static final String AC = "s-armagh-royal";

    @Test
    public void defaultsAreCheckedBeforeUse() {
        // Each negative case below edits exactly one part of this text, so a failure points at the
        // single rule that was broken.
        String ok = "{\"Version\":\"3\",\"schoolcode\":\"" + AC + "\",\"key1Title\":\"About\",\"key1Type\":\"10\",\"key16Title\":\"Last\"}";
        assertTrue(Model.isValidDefaults(ok, AC));
        assertFalse(Model.isValidDefaults(ok.replace("\"schoolcode\":\"" + AC + "\",", ""), AC));  // no school code
        assertFalse(Model.isValidDefaults(ok.replace("\"3\"", "\"0\""), AC));                     // version 0
        assertFalse(Model.isValidDefaults(ok.replace("\"3\"", "\"three\""), AC));                 // not a number
        assertFalse(Model.isValidDefaults(ok.replace("\"Version\":\"3\",", ""), AC));             // no version
        assertFalse(Model.isValidDefaults(ok.replace("key16", "key17"), AC));                     // 16 buttons at most
        assertFalse(Model.isValidDefaults(null, AC));
        assertFalse(Model.isValidDefaults("not json", AC));

        // The schoolcode field must equal the given code exactly: another code, a changed case, a
        // missing field or text that is not JSON all give false.
        assertTrue(Model.isCorrectForAC(AC, ok));
        assertFalse(Model.isCorrectForAC("s-other", ok));
        assertFalse(Model.isCorrectForAC(AC, ok.replace(AC, AC.toUpperCase())));
        assertFalse(Model.isCorrectForAC(AC, "{\"Version\":\"3\"}"));
        assertFalse(Model.isCorrectForAC(AC, "not json"));
    }

    @Test
    public void updatesMarkOnlyNewerModelsInUse() {
        StartActivity.gAppCode = AC;
        Model model = Model.getInstance();
        // This is the same array the model keeps, so the assignments below set the states that
        // applyUpdates starts from.
        ModelStatus[] status = Model.gModelStatus;
        // Saved versions are read under the app code, a dash, the file name and .ver; here both
        // files are at 5.
        Common.saveStringUsingKey(AC + "-aboutus.json.ver", "5");
        Common.saveStringUsingKey(AC + "-newsletters.json.ver", "5");
        status[Model.MODEL1ABOUTUS] = status[Model.MODEL3NEWSLETTER] = ModelStatus.loaded;
        status[Model.MODEL8] = ModelStatus.notUsed;
        model.applyUpdates("{\"updates\":[{\"name\":\"aboutus.json\",\"version\":\"6\"},{\"name\":\"newsletters.json\",\"version\":\"5\"},"
                + "{\"name\":\"model8.json\",\"version\":\"9\"}]}", AC);
        // A served 6 against a saved 5 marks the model for loading.
        assertEquals(ModelStatus.load, status[Model.MODEL1ABOUTUS]);       // newer
        assertEquals(ModelStatus.loaded, status[Model.MODEL3NEWSLETTER]);  // the same version
        assertEquals(ModelStatus.notUsed, status[Model.MODEL8]);           // no button uses it

        status[Model.MODEL1ABOUTUS] = ModelStatus.loaded;
        model.applyUpdates("{\"updates\":[{\"name\":\"aboutus.json\",\"version\":\"4\"}]}", AC);
        assertEquals(ModelStatus.loaded, status[Model.MODEL1ABOUTUS]);     // older
        model.applyUpdates("{\"other\":[]}", AC);                          // no list: nothing changes
        assertEquals(ModelStatus.loaded, status[Model.MODEL1ABOUTUS]);
    }

    static <T extends android.app.Activity> T start(Class<T> pUntil) {
        // Clears the record of started activities, so that only screens started by this launch are
        // on record.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return AppDriver.launch(pUntil);
    }

    @Test
    public void profileOrMenu() throws Exception {
        AppDriver.startServer();
        AppDriver.coldStart();
        // A raised reset level drops the interests (tags "2...") and asks for the profile again
        Persist.saveSelected(AC, "tags.ser", Arrays.asList("1", "2"), "test");
        StartActivity.gImResetLevel = 2;
        start(ProfileViewActivity.class);
        // Tag 2, from the interests, is dropped and tag 1 is kept, and the raised level is stored
        // under imresetlevel.
        assertEquals(Arrays.asList("1"), Persist.loadSelected(AC, "tags.ser"));
        assertEquals(2, Data.getInt("imresetlevel"));

        // A profile reset date that has passed asks for the profile, with its message
        StartActivity.gProfileResetDate = "01-01-2020";
        StartActivity.gProfileResetMessage = "Please check your groups";
        // The reset message reaches the profile screen as its title extra.
        assertEquals("Please check your groups", start(ProfileViewActivity.class).getIntent().getStringExtra("title"));

        // Once that reset is done, the saved profile opens the menu
        Data.writeString("LastProfileResetDate", "01-01-2020");
        start(MenuViewActivity.class);
    }
}
