/*
 * Drives the country entry screen under Robolectric. setUp clears the Postal_Constant statics that
 * the screen reads and writes, builds the activity and finds its autocomplete field. One test
 * types a prefix to check the suggestion list, then submits a full name and checks the rates
 * loaded into Postal_Constant and the result code set before the screen finishes. The other test
 * checks that a blank or unrecognised name keeps the screen open.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.R;
import prilatec.postal.uspsbasic.Rig;

/** Job 18: the country entry of the older calculator. */
@RunWith(RobolectricTestRunner.class)
public class CountryActivityTest {

	CountryActivity country;
	AutoCompleteTextView name;

	@Before
	public void setUp() {
		// Postal_Constant fields are static and outlive a test in the same sandbox, so they are
		// put back before each activity is built; flag_1sclass is set to 1 before creation so the
		// screen starts from it.
		Rig.Reset();
		Postal_Constant.value_country = null;
		Postal_Constant.item_selected = 0;
		Postal_Constant.flag_1sclass = 1;
		country = Robolectric.buildActivity(CountryActivity.class).setup().get();
		name = (AutoCompleteTextView) country.findViewById(R.id.actv_country);
	}

	@Test
	public void knownCountryLoadsItsRatesAndReturns() {
		name.setText("Can");
		ListAdapter suggestions = name.getAdapter();
		// Typing "Can" narrows the suggestions to a single row whose display string is Canada.
		assertEquals(1, suggestions.getCount());
		assertEquals("Canada", ((DictionaryAdapter) suggestions).convertToString((android.database.Cursor) suggestions.getItem(0)));

		// The name is submitted in lower case and still succeeds, so the lookup does not depend on
		// the capitalisation shown in the suggestion.
		name.setText("canada");
		country.findViewById(R.id.btn_submit).performClick();
		// Index 5 of value_country, areas_country and the first weight rate are read back from the
		// statics that the submit filled.
		assertEquals(1, Postal_Constant.value_country[5]);
		assertEquals(1, Postal_Constant.areas_country);
		assertEquals(1.15f, Postal_Constant.rate_weight[0], 0.001f);
		assertEquals(54324, shadowOf(country).getResultCode());
		assertTrue(country.isFinishing());
	}

	@Test
	public void emptyOrUnknownCountryStays() {
		// A click with nothing typed only has to leave the screen open; the error toast is checked
		// for the unknown name.
		country.findViewById(R.id.btn_submit).performClick();
		assertFalse(country.isFinishing());
		name.setText("Atlantis");
		country.findViewById(R.id.btn_submit).performClick();
		assertEquals(country.getString(R.string.error_country), ShadowToast.getTextOfLatestToast());
		assertFalse(country.isFinishing());
	}
}
