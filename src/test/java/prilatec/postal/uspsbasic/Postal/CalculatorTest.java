/*
 * Drives the calculator screen returned by Rig.Calculator as a user would: it types weights,
 * clicks service and extra buttons, answers the latest alert and picks countries. Each check then
 * compares the summary text and the shown price. Each helper ends with Rig.Settle so that queued
 * work has run before the next check. setUp clears the static country and ZIP fields of
 * Postal_Constant, because statics outlive any one activity.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.FunctionActivity;
import prilatec.postal.uspsbasic.R;
import prilatec.postal.uspsbasic.Rig;

/** Jobs 2 to 6 on the calculator (PostalActivitys), driven as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	PostalActivitys postal;

	@Before
	public void setUp() {
		Rig.Reset();
		Postal_Constant.value_country = null;
		Postal_Constant.name_country = null;
		Postal_Constant.destination_zip_snap = 5;
		postal = Rig.Calculator(Robolectric.buildActivity(FunctionActivity.class).setup().get());
	}

	void Weight(String lb, String oz) {
		postal.edt_weight_lb.setText(lb);
		postal.edt_weight_oz.setText(oz);
		Rig.Settle();
	}

	/**
	 * Asserts that the button is enabled before clicking, so a greyed-out service fails the test
	 * instead of being clicked silently.
	 */
	void Click(int id) {
		View button = postal.findViewById(id);
		assertTrue(button.isEnabled());
		button.performClick();
		Rig.Settle();
	}

	void Choose(int item) {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(items).performItemClick(item);
		Rig.Settle();
	}

	/**
	 * Types into the amount box of the latest alert and confirms it; this is used for registered,
	 * COD and insured values.
	 */
	void Enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.exittxt_amount)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Settle();
	}

	void Zip(String origin, String destination) {
		Click(R.id.btn_select_zone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_originzip)).setText(origin);
		((EditText) dialog.findViewById(R.id.txt_des_zip)).setText(destination);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Settle();
	}

	void Ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Settle();
	}

	String Price() {
		return postal.txt_price.getText().toString();
	}

	String Summary() {
		return postal.services_content.getText().toString();
	}

	String PromptMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Entering 1,5 pounds with no ounces passes the 13 oz First-Class limit, so a toast announces
	 * the switch to Priority. 71 pounds exceeds the Priority limit, which gives the message and
	 * $0.00, and clearing both fields also gives $0.00.
	 */
	@Test
	public void weightMovesFirstClassToFlatsThenPriority() {
		Weight("0", "5");
		assertEquals("First-Class Mail-Flats", Summary());
		assertEquals("$2.20", Price());

		postal.edt_weight_lb.setText("1,5");
		postal.edt_weight_oz.setText("");
		Rig.Until(() -> "Weight is over the First-Class limit of  13.0 oz: switched to Priority Mail.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("$7.55", Price()); // priced in pounds on the pass that switches
		assertEquals("Priority\nTo ZIP: 005xx (Zone 1)", Summary());
		assertEquals("$7.55", Price());

		Weight("71", "0");
		assertEquals("Weight exceeds maximum limit for the service selected.", postal.txt_message.getText().toString());
		assertEquals("$0.00", Price());
		Weight("", "");
		assertEquals("$0.00", Price());
	}

	/**
	 * Each row holds a button number, which indexes buttons with slot 0 unused, then the expected
	 * summary and price at 2 pounds to zone 1. The last row returns to button 1, whose summary
	 * reads Priority because 2 pounds is over First-Class.
	 */
	@Test
	public void eachDomesticServicePricesFromItsTable() {
		Weight("2", "0");
		String[][] services = { { "2", "Priority Mail\nTo ZIP: 005xx (Zone 1)", "$7.55" }, { "3", "Media Mail", "$3.15" },
				{ "4", "Library Mail", "$2.99" }, { "6", "Bound Printed Matter Flats\nTo ZIP: 005xx (Zone 1)", "$1.40" },
				{ "7", "Bound Printed Matter Parcels\nTo ZIP: 005xx (Zone 1)", "$3.10" },
				{ "5", "Priority Mail Express\nTo ZIP: 005xx (Zone 1)", "$25.35" },
				{ "8", "Priority Mail Express Flat Rate Envelope", "$22.95" },
				{ "1", "Priority\nTo ZIP: 005xx (Zone 1)", "$7.55" } };
		int[] buttons = { 0, R.id.btn_d_s1, R.id.btn_d_s2, R.id.btn_d_s3, R.id.btn_d_s4, R.id.btn_d_s5, R.id.btn_d_s6, R.id.btn_d_s7, R.id.btn_d_s8 };
		for (String[] service : services) {
			Click(buttons[Integer.parseInt(service[0])]);
			assertEquals(service[1], Summary());
			assertEquals(service[2], Price());
		}
		// Button 8 then offers a list whose item 2 is the medium flat rate box, and at 3 ounces
		// button 1 offers a list whose item 2 is First-Class parcels.
		Click(R.id.btn_d_s8);
		Choose(2);
		assertEquals("Priority Mail Medium Flat Rate Box", Summary());
		assertEquals("$13.45", Price());

		Weight("0", "3");
		Click(R.id.btn_d_s1);
		Choose(2);
		assertEquals("First-Class Mail-Parcels", Summary());
		assertEquals("$2.45", Price());
	}

	/**
	 * Origin 100 to destination 450 gives zone 4 and $8.15 for one pound of Priority. A one-digit
	 * origin brings the Invalid Zone alert, and after OK the ZIP dialog reopens with the stored
	 * origin still 100. Destination 213 is refused by a toast and the previous zone stays.
	 */
	@Test
	public void zipEntryGivesTheZoneOrRefusesThePrefix() throws Exception {
		stand_in.VendorServer server = Rig.Server("April 2016");
		Weight("1", "0");
		Click(R.id.btn_d_s2);
		Zip("100", "450");
		assertEquals("Priority Mail\nTo ZIP: 450xx (Zone 4)", Summary());
		assertEquals("$8.15", Price());

		Zip("3", "450");
		assertEquals("Invalid Zone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ok();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_des_zip));
		assertEquals(100, postal.sqlhelp.GetOriginZip());

		Zip("100", "213");
		assertEquals("Destination ZIP code is not valid.", ShadowToast.getTextOfLatestToast());
		assertEquals("Priority Mail\nTo ZIP: 450xx (Zone 4)", Summary());
		server.stop();
	}

	/**
	 * Certified clicked twice is charged once, at $3.77 for a 1 ounce letter, and Return Receipt
	 * raises the price to $5.12. An over-limit amount brings a prompt, and OK returns to the
	 * amount box. An empty COD amount adds nothing, while a COD of $50 adds $5.00, from $12.42 to
	 * $17.42. Reselecting letters through item 0 leaves only the insured extra in the summary.
	 */
	@Test
	public void specialServicesAddTheirFeesOnce() {
		Weight("0", "1");
		Click(R.id.btn_ds_s3);
		Click(R.id.btn_ds_s3);
		assertEquals("First-Class Mail-Letters\nCertified", Summary());
		assertEquals("$3.77", Price());
		Click(R.id.btn_ds_s2);
		assertEquals("First-Class Mail-Letters\nCertified\nReturn Receipt", Summary());
		assertEquals("$5.12", Price());

		Click(R.id.btn_d_s1);
		Choose(0);
		Click(R.id.btn_ds_s1);
		Enter("30000");
		assertEquals("The registered value cannot be over $25000.00.", PromptMessage());
		Ok();
		Enter("100");
		assertEquals("First-Class Mail-Letters\nRegistered--$100.00", Summary());
		assertEquals("$12.42", Price());
		Click(R.id.btn_ds_s4);
		Enter("2000");
		assertEquals("The COD amount cannot be over $1000.00", PromptMessage());
		Ok();
		Enter("");
		assertEquals("$12.42", Price());
		Click(R.id.btn_ds_s4);
		Enter("50");
		assertEquals("First-Class Mail-Letters\nRegistered--$100.00\nCOD--$50.00", Summary());
		assertEquals("$17.42", Price());

		Click(R.id.btn_d_s1);
		Choose(0);
		Click(R.id.btn_ds_s5);
		Enter("6000");
		assertEquals("The insured value cannot be over $5000.00", PromptMessage());
		Ok();
		Enter("200");
		assertEquals("First-Class Mail-Letters\nInsured--$200.00", Summary());
		assertEquals("$3.82", Price());
	}

	/**
	 * Sends a down, a move and an up along y = 100 over 40 ms on lay_fram1, giving the frame a
	 * horizontal drag from fromX to toX.
	 */
	void Swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		View frame = postal.findViewById(R.id.lay_fram1);
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 100, 0));
		Rig.Settle();
	}

	/**
	 * Opens the country picker for a result and types into its entry so the grid narrows to one
	 * match, then taps that match. If the picker finished, its result is delivered back to the
	 * calculator by hand.
	 */
	void Country(String typed) {
		Click(R.id.btn_select_country);
		Intent pick = shadowOf(postal).getNextStartedActivityForResult().intent;
		CityActivity city = Robolectric.buildActivity(CityActivity.class, pick).setup().get();
		((EditText) city.findViewById(R.id.actv_city)).setText(typed);
		GridView grid = (GridView) city.findViewById(R.id.gv_city);
		assertEquals(1, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		if (city.isFinishing()) {
			shadowOf(postal).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		}
		Rig.Settle();
	}

	/**
	 * A left-to-right swipe returns to domestic services and a right-to-left swipe goes back to
	 * international. Without a country, pricing is refused until Canada is picked, after which 2
	 * ounces by First-Class International costs $1.15.
	 */
	@Test
	public void internationalServicesPriceByTheCountry() {
		Click(R.id.btn_goto_intl);
		assertEquals("International Services", postal.txt_postal_type.getText().toString());
		Swipe(100, 400);
		assertEquals("Domestic Services", postal.txt_postal_type.getText().toString());
		Swipe(400, 100);
		assertEquals("International Services", postal.txt_postal_type.getText().toString());

		Weight("0", "2");
		assertEquals("Please select destination country.", postal.txt_message.getText().toString());
		assertEquals("$0.00", Price());
		Country("Can");
		assertEquals("First-Class Mail International-Letters\nCountry: Canada", Summary());
		assertEquals("$1.15", Price());

		Weight("2", "0");
		String[][] services = { { "2", "Priority Mail International", "$25.25" },
				{ "3", "Priority Intl Flat Rate Envelope", "$23.95" }, { "4", "Priority Intl Small Flat Rate Box", "$24.95" },
				{ "5", "Priority Intl Large Flat Rate Box", "$46.95" }, { "6", "Priority Mail Express International", "$57.00" },
				{ "7", "Express Intl Flat Rate Envelope", "$41.95" }, { "8", "Global Express Guaranteed", "$90.00" } };
		int[] buttons = { 0, R.id.btn_d_s1, R.id.btn_d_s2, R.id.btn_d_s3, R.id.btn_d_s4, R.id.btn_d_s5, R.id.btn_d_s6, R.id.btn_d_s7, R.id.btn_d_s8 };
		for (String[] service : services) {
			Click(buttons[Integer.parseInt(service[0])]);
			assertEquals(service[1] + "\nCountry: Canada", Summary());
			assertEquals(service[2], Price());
		}

		// The flat rate envelope at $23.95 plus registered and return receipt gives $41.45, so the
		// two extras add $17.50 together.
		Click(R.id.btn_d_s3);
		Click(R.id.btn_ds_s1);
		Click(R.id.btn_ds_s3);
		assertEquals("Priority Intl Flat Rate Envelope\nCountry: Canada\nRegistered\nReturn Receipt", Summary());
		assertEquals("$41.45", Price());

		Click(R.id.btn_d_s2);
		Click(R.id.btn_ds_s2);
		Enter("6000");
		assertEquals("The maximum insured value for Canada is $5000.00", PromptMessage());
		Ok();
		// Insuring $100 on Priority International at $25.25 raises the price to $29.70, an extra
		// $4.45.
		Enter("100");
		assertEquals("Priority Mail International\nCountry: Canada\nInsured--$100.00", Summary());
		assertEquals("$29.70", Price());

		// For Andorra the insurance button brings Service Not Available, and button 6 gives
		// unavailable_country with a zero price.
		Country("Andorra");
		Click(R.id.btn_ds_s2);
		assertEquals("Service Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Click(R.id.btn_d_s6);
		assertEquals(postal.getString(R.string.unavailable_country), postal.txt_message.getText().toString());
		assertEquals("$0.00", Price());
	}

	/**
	 * After an unavailable service has zeroed the price, choosing the flat rate envelope must
	 * still price for Andorra, at $32.95 for 3 pounds.
	 */
	@Test
	public void flatRateAfterAnUnavailableServicePricesTheCountry() {
		Click(R.id.btn_goto_intl);
		Weight("3", "0");
		Country("Andorra");
		Click(R.id.btn_d_s2);
		Click(R.id.btn_d_s6);
		assertEquals("$0.00", Price());
		Click(R.id.btn_d_s3);
		assertEquals("Priority Intl Flat Rate Envelope\nCountry: Andorra", Summary());
		assertEquals("$32.95", Price());
	}
}
