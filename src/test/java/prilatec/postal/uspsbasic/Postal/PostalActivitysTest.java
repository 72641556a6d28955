/*
 * Checks the newer calculator, PostalActivitys, reached through Enter on the start screen. setUp
 * presses Enter, which toasts the rate version that Rig.Reset sets, and builds the calculator from
 * the Intent the start screen launched. Price writes both weight fields through the activity's
 * fields and settles before it reads the price. The one test checks the starting service, that 2
 * oz costs $0.68 and that zero weight costs $0.00.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.FunctionActivity;
import prilatec.postal.uspsbasic.R;
import prilatec.postal.uspsbasic.Rig;

@RunWith(RobolectricTestRunner.class)
public class PostalActivitysTest {

	PostalActivitys postal;

	@Before
	public void setUp() {
		Rig.Reset();
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		start.findViewById(R.id.btn_enter).performClick();
		assertEquals("Postage rates as of April 2016", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(PostalActivitys.class.getName(), next.getComponent().getClassName());
		postal = Robolectric.buildActivity(PostalActivitys.class, next).setup().get();
	}

	String Price(String lb, String oz) {
		postal.edt_weight_lb.setText(lb);
		postal.edt_weight_oz.setText(oz);
		Rig.Settle();
		return postal.txt_price.getText().toString();
	}

	@Test
	public void typedWeightIsPricedAsFirstClassLetter() {
		assertEquals("First-Class Mail-Letters", postal.services_content.getText().toString());
		assertEquals("$0.68", Price("0", "2"));
		// Zero weight is priced at nothing rather than at the lowest letter rate.
		assertEquals("$0.00", Price("0", "0"));
	}
}
