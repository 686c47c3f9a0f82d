/*
 * Checks the ShowTutorial pager and its skip button. The page images are chosen by the default
 * locale, with Spanish getting its own set and other languages the English one. Each of the seven
 * pages shows its own text. Skipping stores that the tutorial was seen, which makes the next
 * Splash go straight to the server version check.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Locale;

public class ShowTutorialTest extends AppTestBase {

	/**
	 * Reads the adapter's private arrayImages field by reflection, to see which drawable each page
	 * is given.
	 */
	private static String[] images(ShowTutorial tutorial) throws Exception {
		PagerAdapter adapter = ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter();
		Field images = adapter.getClass().getDeclaredField("arrayImages");
		images.setAccessible(true);
		return (String[]) images.get(adapter);
	}

	@Test
	public void sevenPagesInTheUsersLanguageEachWithItsText() throws Exception {
		Locale.setDefault(new Locale("es", "ES"));
		ShowTutorial spanish = Robolectric.buildActivity(ShowTutorial.class).setup().get();
		assertEquals("drawable://" + R.drawable.background_tuto_1_es, images(spanish)[0]);
		Locale.setDefault(Locale.FRANCE);
		ShowTutorial other = Robolectric.buildActivity(ShowTutorial.class).setup().get();
		assertEquals("drawable://" + R.drawable.background_tuto_7_en, images(other)[6]);
		// Puts the default locale back to US so later tests do not inherit French.
		Locale.setDefault(Locale.US);

		ViewPager pager = (ViewPager) other.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		// Jumping to index 3 without animation must show the fourth page's instructions.
		pager.setCurrentItem(3, false);
		idleFor(100);
		assertEquals(other.getString(R.string.txt_message_fourth_page),
				((TextView) other.findViewById(R.id.tv_Instructions)).getText().toString());
	}

	@Test
	public void skipRemembersTheTutorialAndOpensTheMapSoTheNextStartChecksTheVersion() {
		ShowTutorial tutorial = Robolectric.buildActivity(ShowTutorial.class).setup().get();

		tutorial.findViewById(R.id.btn_SkipIntro).performClick();

		assertTrue(_Utility.checkIfTutorialShowed(app));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
		// With the tutorial now marked as seen, a new Splash goes to the version request instead
		// of the tutorial.
		Robolectric.buildActivity(Splash.class).setup();
		waitUntil(() -> server.requests.contains("GET /api/v3/clients/version"));
	}
}
