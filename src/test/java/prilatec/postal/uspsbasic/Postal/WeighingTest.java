/*
 * Runs PostalActivitys against the ScaleStandIn scale, powered on before each test and off after
 * it, so the scale's readings fill the calculator's weight fields and drive its price. Weigh puts
 * a weight in grams on the scale and waits until the ounce field and the price both reach the
 * expected text, then checks the pound field. Tare, Zero and Battery are checked through the
 * command strings the scale records and through toasts. Without a connected scale these menu items
 * only toast a message.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.FunctionActivity;
import prilatec.postal.uspsbasic.R;
import prilatec.postal.uspsbasic.Rig;
import prilatec.postal.uspsbasic.Scale_Config;
import stand_in.ScaleStandIn;

/** Jobs 8 and 9: the calculator reading the scale, and its Tare, Zero and Battery menu. */
@RunWith(RobolectricTestRunner.class)
public class WeighingTest {

	ScaleStandIn scale;

	@Before
	public void setUp() {
		Rig.Reset();
		scale = ScaleStandIn.PowerOn();
	}

	@After
	public void tearDown() {
		scale.PowerOff();
	}

	void Weigh(PostalActivitys postal, float grams, String lb, String oz, String price) {
		scale.Put(grams);
		// Waits on ounces and price together because both are filled asynchronously from the
		// scale; the pound field is checked only once they match.
		Rig.Until(() -> postal.edt_weight_oz.getText().toString().equals(oz)
				&& postal.txt_price.getText().toString().equals(price));
		assertEquals(lb, postal.edt_weight_lb.getText().toString());
	}

	@Test
	public void scaleFramesFillTheWeightAndPriceIt() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		PostalActivitys postal = Rig.Calculator(start);
		Weigh(postal, 50, "0", "1.7", "$0.68");
		Weigh(postal, 300, "0", "10.5", "$3.67");
		// At 300 g, which reads 10.5 oz, the service moves to flats at $3.67.
		assertEquals("First-Class Mail-Flats", postal.services_content.getText().toString());

		// After Tare the same 300 g reads 0.0. Taking 100 g off then reads -0 lb 3.5 oz, which is
		// priced $0.00.
		shadowOf(postal).clickMenuItem(R.id.menu_tare);
		Weigh(postal, 300, "0", "0.0", "$0.00");
		Weigh(postal, 200, "-0", "3.5", "$0.00");
		Rig.Settle(); // the same reading again
		assertEquals("$0.00", postal.txt_price.getText().toString());
		assertTrue(scale.commands.contains("07 00 72"));
		shadowOf(postal).clickMenuItem(R.id.menu_zero);
		Rig.Until(() -> scale.commands.contains("07 00 71"));
	}

	@Test
	public void scaleInOuncesIsReadAsOunces() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		// Choosing the second unit in Scale_Config before opening the calculator makes 56.7 g read
		// 2.0 oz and 510.3 g read 1 lb 2.0 oz, which moves the service to Priority at $7.55.
		shadowOf(start).clickMenuItem(R.id.menu_btconfig);
		Scale_Config config = Robolectric.buildActivity(Scale_Config.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((Spinner) config.findViewById(R.id.spinner1)).setSelection(1);
		config.findViewById(R.id.btn_save).performClick();
		PostalActivitys postal = Rig.Calculator(start);
		Weigh(postal, 56.7f, "0", "2.0", "$0.68");
		Weigh(postal, 510.3f, "1", "2.0", "$7.55");
		assertEquals("Priority", postal.services_content.getText().toString().split("\n")[0]);
	}

	@Test
	public void batteryIsAskedAndShown() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		PostalActivitys postal = Rig.Calculator(start);
		scale.battery = 64;
		// Waits for the first reading so the calculator is already receiving from the scale when
		// Battery is asked.
		Rig.Until(() -> postal.edt_weight_oz.getText().toString().equals("0.0"));
		shadowOf(postal).clickMenuItem(R.id.menu_battery);
		Rig.Until(() -> "Battery: 64%".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(scale.commands.contains("07 00 0F"));
	}

	@Test
	public void scaleMenuWithoutScaleSaysSo() {
		PostalActivitys postal = Rig.Calculator(Robolectric.buildActivity(FunctionActivity.class).setup().get());
		String noscale = postal.getString(R.string.str_mess_noscale);
		// ShadowToast.reset between items makes each check see only that item's toast, because the
		// expected text is the same for all three.
		for (int item : new int[] { R.id.menu_tare, R.id.menu_zero, R.id.menu_battery }) {
			ShadowToast.reset();
			shadowOf(postal).clickMenuItem(item);
			assertEquals(noscale, ShadowToast.getTextOfLatestToast());
		}
		shadowOf(postal).clickMenuItem(R.id.menu_version);
		assertEquals("Postage rates as of April 2016", ShadowToast.getTextOfLatestToast());
		shadowOf(postal).clickMenuItem(R.id.menu_exit);
		assertTrue(postal.isFinishing());
	}
}
