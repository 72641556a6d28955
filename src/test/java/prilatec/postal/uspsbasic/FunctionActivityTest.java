package prilatec.postal.uspsbasic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest {

	@Before
	public void setUp() {
		Rig.Reset();
	}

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
}
