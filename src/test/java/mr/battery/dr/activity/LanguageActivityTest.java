/*
 * One Robolectric test taps the es_US button of LanguageActivity. It checks the stored LANGUAGE
 * value, the JVM default locale and which check mark shows.
 */
package mr.battery.dr.activity;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    private final Locale original = Locale.getDefault();

    /**
     * Locale.setDefault changes the whole JVM, so the locale saved before the test is put back to
     * keep it from leaking into later tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(original);
    }

    @Test
    public void savesTheChosenLanguageAndMarksIt() {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_default).getVisibility());

        activity.findViewById(R.id.btn_es_us).performClick();

        PreferenceStore store = new PreferenceStore(activity);
        // Stored as the language and country codes joined by a space.
        assertEquals("es US", store.getValue("LANGUAGE"));
        store.close();
        assertEquals(new Locale("es", "US"), Locale.getDefault());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_es_us).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_default).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_es).getVisibility());
    }
}
