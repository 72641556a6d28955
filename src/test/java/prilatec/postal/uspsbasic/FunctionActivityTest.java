/*
 * Checks the start screen under Robolectric. First launch must copy the rate database into
 * Postal_Constant.strDBFolder and record its size, version and run count in App_config. The exit
 * path is checked across several runs, with Choose and Back driving the exit dialog the way a user
 * would. setUp calls Rig.Reset before each test.
 */
package prilatec.postal.uspsbasic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest {

	@Before
	public void setUp() {
		Rig.Reset();
	}

	/**
	 * A fresh launch must count itself as run 1, put exactly two links in the note text, animate
	 * the enter button and leave no dialog open.
	 */
	@Test
	public void startCopiesRatesToStorageAndStoresVersions() {
		FunctionActivity activity = Robolectric.buildActivity(FunctionActivity.class).setup().get();

		File db = new File(Postal_Constant.strDBFolder, "postal_usa.db");
		assertTrue(db.exists());
		assertTrue(new File(Postal_Constant.strDBFolder, "_postal_usa.db").exists());
		SharedPreferences config = activity.getSharedPreferences("App_config", 0);
		assertEquals(db.length(), config.getInt("dbsize", 0));
		assertEquals("V9.0,April 2016", config.getString("dbversion", ""));
		assertEquals(1, config.getInt("Run_Number", 0));

		Spanned note = (Spanned) ((TextView) activity.findViewById(R.id.str_notebuy)).getText();
		URLSpan[] links = note.getSpans(0, note.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals("order form", note.subSequence(note.getSpanStart(links[0]), note.getSpanEnd(links[0])).toString());
		assertEquals("scale shop", note.subSequence(note.getSpanStart(links[1]), note.getSpanEnd(links[1])).toString());
		assertNotNull(activity.findViewById(R.id.btn_enter).getAnimation());
		assertEquals(activity.getString(R.string.str_btnsearch), ((TextView) activity.findViewById(R.id.btn_connect)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Clicks the radio button with the given id in the latest alert, then that alert's positive
	 * button, and lets queued work settle.
	 */
	static void Choose(int radio) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(radio).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Settle();
	}

	/**
	 * Calls onKeyDown directly with a back key-down event, so the activity's own back handling
	 * runs without the normal key dispatch.
	 */
	static void Back(FunctionActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Traces three runs that share one App_config. In the first, picking rb2 in the donation
	 * choice records flag_paypal. The second run, with flag_paypal set, exits with no dialog.
	 * Setting Run_Number to 14 makes the next launch run 15, which asks for a rating, and choosing
	 * Remind me later resets Run_Number to 0.
	 */
	@Test
	public void exitAsksForADonationAndEveryFifteenthRunForARating() {
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.Fmenu_exit);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rg_radio));
		Choose(R.id.rb2);
		SharedPreferences config = start.getSharedPreferences("App_config", 0);
		assertTrue(config.getBoolean("flag_paypal", false));
		assertTrue(start.isFinishing());

		// Clearing the shadow dialog record lets the later assertNull see only dialogs from the
		// second launch.
		ShadowDialog.reset();
		FunctionActivity second = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		Back(second);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(second.isFinishing());

		config.edit().putInt("Run_Number", 14).commit();
		FunctionActivity fifteenth = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		Back(fifteenth);
		assertEquals("Remind me later", ((android.widget.RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb2)).getText().toString());
		Choose(R.id.rb2);
		assertEquals(0, config.getInt("Run_Number", -1));
		assertTrue(fifteenth.isFinishing());
	}

	/**
	 * With checkActivities on, every started intent must resolve, so one activity that handles
	 * default https views is registered. The test then expects the rb1 donation choice to start a
	 * view intent for the donation host and finish the screen.
	 */
	@Test
	public void donateWithoutTheStockBrowserOpensAnotherOne() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("some.browser", "some.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.Fmenu_exit);
		Choose(R.id.rb1);
		Intent donate = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals("www.paypal.com", donate.getData().getHost());
		assertTrue(start.isFinishing());
	}

	/**
	 * Setting exist_scale before the second launch must make exit finish without any dialog.
	 */
	@Test
	public void exitFinishesAtOnceOnceAScaleWasFound() {
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		start.getSharedPreferences("App_config", 0).edit().putBoolean("exist_scale", true).commit();
		FunctionActivity again = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		shadowOf(again).clickMenuItem(R.id.Fmenu_exit);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(again.isFinishing());
	}
}
