/*
 * Exercises PostalActivity together with the DomesticActivity, InternationActivity and
 * CountryActivity screens it opens. Helpers type weights, answer the latest alert dialog and open
 * a service screen from the request the calculator started. They feed that screen's result code
 * back through receiveResult, because Robolectric does not pass results between separately built
 * activities. Prices and service text are read back from the calculator after each step, and
 * Rig.Settle or Rig.Until give the app's threads time to run before each check.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.R;
import prilatec.postal.uspsbasic.Rig;
import stand_in.ScaleStandIn;
import stand_in.VendorServer;

/** Jobs 16 to 18: the older calculator (second launcher entry) and its service screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderCalculatorTest {

	PostalActivity postal;
	/**
	 * Holds the Intent from the last Services call so that Done can answer that same request.
	 */
	Intent request;

	@Before
	public void setUp() {
		Rig.Reset();
		// Set before the activity is built so the calculator starts with it.
		Postal_Constant.destination_zip_snap = 5;
		postal = Robolectric.buildActivity(PostalActivity.class).setup().get();
	}

	String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets both weight fields and then settles, because the price is repriced by the app's polling
	 * thread rather than by setText; callers read txt_cost only after this returns.
	 */
	void Weight(String lb, String oz) {
		((EditText) postal.findViewById(R.id.tv_weightlb)).setText(lb);
		((EditText) postal.findViewById(R.id.tv_weightoz)).setText(oz);
		Rig.Settle();
	}

	/**
	 * Presses the positive button of whichever alert dialog was shown last, so the intended dialog
	 * must already be open.
	 */
	static void Ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Settle();
	}

	/**
	 * Only fills a field of the latest alert dialog without confirming it; it is paired with Ok.
	 */
	static void Type(int id, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
	}

	/**
	 * Fills both ZIP fields of the latest dialog, origin first, and confirms the dialog.
	 */
	static void Zip(String origin, String destination) {
		Type(R.id.txt_originzip, origin);
		Type(R.id.txt_des_zip, destination);
		Ok();
	}

	/**
	 * Asserts that the view is enabled before clicking, so a test cannot pass by pressing a
	 * control the user could not press.
	 */
	static void Click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.isEnabled());
		view.performClick();
		Rig.Settle();
	}

	<T extends Activity> T Services(Class<T> screen) {
		// Checks that the calculator asked for the expected screen class, then builds that screen
		// from the same Intent so its extras arrive.
		Click(postal, R.id.btn_services);
		request = shadowOf(postal).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request).setup().get();
	}

	/**
	 * Presses Done and hands the screen's result code back to the calculator as though the screen
	 * had returned, then settles so the calculator redraws.
	 */
	void Done(Activity screen) {
		Click(screen, R.id.btn_done);
		shadowOf(postal).receiveResult(request, shadowOf(screen).getResultCode(), null);
		Rig.Settle();
	}

	@Test
	public void typedWeightIsPricedAndBadInputSaysSo() {
		// A fresh calculator starts on First Class Letters. 2 oz prices $0.68, and half an ounce
		// with a blank pound field prices $0.47.
		assertEquals("First Class Letters\n", Text(postal, R.id.services_content));
		Weight("0", "2");
		assertEquals("$0.68", Text(postal, R.id.txt_cost));
		Weight("", ".5");
		assertEquals("$0.47", Text(postal, R.id.txt_cost));
		// A comma in the pound field is accepted: "0,1" prices $0.68, and "1,5" below goes past
		// the letter range and switches the service.
		Weight("0,1", "");
		assertEquals("$0.68", Text(postal, R.id.txt_cost));
		((EditText) postal.findViewById(R.id.tv_weightlb)).setText("1,5");
		((EditText) postal.findViewById(R.id.tv_weightoz)).setText("");
		// Until polls for the toast ending in "Priority Mail.", since the switch only shows after
		// a later pass of the app's thread.
		Rig.Until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("Priority Mail."));
		assertEquals("$7.55", Text(postal, R.id.txt_cost)); // priced in pounds on the pass that switches
		// After the switch the service reads Priority in zone 1, and the price stays $7.55 on
		// later passes.
		assertEquals("Priority\nZone: 1\n", Text(postal, R.id.services_content));
		assertEquals("$7.55", Text(postal, R.id.txt_cost));
		// A non-numeric weight shows the invalid-input message and zeroes the price instead of
		// keeping the last one.
		Weight("one", "");
		assertEquals("It is  a invalid input.", Text(postal, R.id.str_dismess));
		assertEquals("$0.00", Text(postal, R.id.txt_cost));
	}

	@Test
	public void destinationSpinnerAndSetZip() {
		((Spinner) postal.findViewById(R.id.sp_destinaltion)).setSelection(1);
		Rig.Settle();
		// The second destination entry relabels the field and the button for countries and empties
		// the service text; Set Zone then opens CountryActivity instead of the ZIP dialog.
		assertEquals("Country Name", Text(postal, R.id.lab_destination));
		assertEquals("Select Country", Text(postal, R.id.btn_setzone));
		assertEquals("", Text(postal, R.id.services_content));
		Click(postal, R.id.btn_setzone);
		assertEquals(CountryActivity.class.getName(), shadowOf(postal).getNextStartedActivity().getComponent().getClassName());

		((Spinner) postal.findViewById(R.id.sp_destinaltion)).setSelection(0);
		Rig.Settle();
		// Back on the first entry, Set Zone opens the ZIP dialog; origin 3 with destination 450 is
		// refused with an Invalid ZIP alert.
		assertEquals("Destination ZIP", Text(postal, R.id.lab_destination));
		Click(postal, R.id.btn_setzone);
		Zip("3", "450");
		assertEquals("Invalid ZIP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ok();
		// Dismissing the alert brings back a dialog that still has the destination field, so the
		// ZIPs can be entered again.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_des_zip));
	}

	@Test
	public void domesticServiceScreenPricesPriorityByZoneWithInsurance() {
		Weight("1", "0");
		DomesticActivity domestic = Services(DomesticActivity.class);
		// rad2 opens a ZIP dialog, which is answered with the destination 450 alone.
		Click(domestic, R.id.rad2);
		Type(R.id.txt_des_zip, "450");
		Ok();
		Click(domestic, R.id.ch_box4);
		// 6000 is above the insured limit. The reply names $5000.00, and once that alert is
		// dismissed the amount dialog is the latest again and takes 200.
		Type(R.id.exittxt_amount, "6000");
		Ok();
		assertEquals(domestic.getString(R.string.strPrompt_insured) + " $5000.00",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Ok();
		Type(R.id.exittxt_amount, "200");
		Ok();
		Done(domestic);
		// The insurance line survives on the calculator. Re-entering ZIPs afterwards changes only
		// the zone and the price: zone 4 costs $11.50 and zone 2 costs $10.73 at 1 lb.
		assertEquals("Priority Mail\nZone: 4\nInsured--$200.00\n", Text(postal, R.id.services_content));
		assertEquals("$11.50", Text(postal, R.id.txt_cost));

		Click(postal, R.id.btn_setzone);
		Zip("100", "250");
		assertEquals("Priority Mail\nZone: 2\nInsured--$200.00\n", Text(postal, R.id.services_content));
		assertEquals("$10.73", Text(postal, R.id.txt_cost));

		Click(postal, R.id.btn_setzone);
		Zip("100", "450");
		assertEquals("Priority Mail\nZone: 4\nInsured--$200.00\n", Text(postal, R.id.services_content));
		assertEquals("$11.50", Text(postal, R.id.txt_cost));
	}

	@Test
	public void firstClassAsPriorityLeavingTheFlatRateAsksTheZipAgain() {
		Weight("1", "0");
		DomesticActivity domestic = Services(DomesticActivity.class);
		Click(domestic, R.id.rad2);
		Type(R.id.txt_des_zip, "450");
		Ok();
		// Going back to rad1 raises a dialog that is only confirmed.
		Click(domestic, R.id.rad1);
		Ok();
		// rad6 offers a list, and item 1 is picked from it.
		Click(domestic, R.id.rad6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		Click(domestic, R.id.ch_box4);
		Type(R.id.exittxt_amount, "50");
		Ok();
		// rad1 after the flat-rate item asks for the ZIPs again. The result is Priority in zone 2
		// with no insurance line, even though 50 was entered for insurance.
		Click(domestic, R.id.rad1);
		Zip("100", "250");
		Done(domestic);
		assertEquals("Priority\nZone: 2\n", Text(postal, R.id.services_content));
	}

	@Test
	public void insuredBeforeAnyCountryShowsTheNotice() {
		// Cleared after the calculator was built, so no country has been chosen when insurance is
		// asked for.
		Postal_Constant.value_country = null;
		((Spinner) postal.findViewById(R.id.sp_destinaltion)).setSelection(1);
		Rig.Settle();
		Weight("2", "0");
		InternationActivity international = Services(InternationActivity.class);
		Click(international, R.id.rad2); // the country picker opens and is left without a choice
		Click(international, R.id.ch_box2);
		assertEquals("Service Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ok();
		// The refused insurance box is left unchecked.
		assertFalse(((android.widget.CheckBox) international.findViewById(R.id.ch_box2)).isChecked());
	}

	@Test
	public void domesticServiceScreenFirstClassItemsFlatRateAndRegistered() {
		Weight("0", "3");
		DomesticActivity domestic = Services(DomesticActivity.class);
		Click(domestic, R.id.rad1);
		// Item 2 of the list that rad1 opens is the parcels choice, as the service text later
		// shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
		Click(domestic, R.id.ch_box1);
		// 30000 is refused with the registered-mail prompt before 100 is accepted.
		Type(R.id.exittxt_amount, "30000");
		Ok();
		assertEquals(domestic.getString(R.string.strPrompt_register), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Ok();
		Type(R.id.exittxt_amount, "100");
		Ok();
		Done(domestic);
		assertEquals("First-Class Mail-Parcels\nRegistered--$100.00\n", Text(postal, R.id.services_content));
		assertEquals("$14.40", Text(postal, R.id.txt_cost));

		domestic = Services(DomesticActivity.class);
		// Clicking ch_box1 on the second visit removes the registration, and item 1 of rad6's list
		// selects the small flat rate box at $6.80.
		Click(domestic, R.id.ch_box1);
		Click(domestic, R.id.rad6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		Done(domestic);
		assertEquals("Priority Mail Small Flat Rate Box\n", Text(postal, R.id.services_content));
		assertEquals("$6.80", Text(postal, R.id.txt_cost));
	}

	@Test
	public void zoneChartOfTheFirstRunStaysAfterTheNextOpen() throws Exception {
		VendorServer server = Rig.Server("April 2016");
		DomesticActivity domestic = Services(DomesticActivity.class);
		Click(domestic, R.id.rad2);
		Zip("500", "870");
		// The new origin starts a download shown in a dialog, and the test waits for that dialog
		// to close before pressing Done.
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		Rig.Until(() -> !download.isShowing());
		Done(domestic);
		assertEquals("Priority Mail\nZone: 4\n", Text(postal, R.id.services_content));
		Weight("4", "0");
		// The second ZIP entry for origin 500 is checked right after Zip with no wait, and gives
		// zone 5 at $11.30 for 4 lb.
		Click(postal, R.id.btn_setzone);
		Zip("500", "050");
		assertEquals("Priority Mail\nZone: 5\n", Text(postal, R.id.services_content));
		assertEquals("$11.30", Text(postal, R.id.txt_cost));
		server.stop();
	}

	/**
	 * Switches the calculator to a country destination at 2 lb and opens the international screen.
	 * On rad2 it builds the CountryActivity that screen requested and submits name, then returns
	 * the international screen still open for the caller to finish.
	 */
	InternationActivity PriorityMailInternationalTo(String name) {
		((Spinner) postal.findViewById(R.id.sp_destinaltion)).setSelection(1);
		Rig.Settle();
		Weight("2", "0");
		InternationActivity international = Services(InternationActivity.class);
		Click(international, R.id.rad2);
		Intent entry = shadowOf(international).getNextStartedActivityForResult().intent;
		CountryActivity country = Robolectric.buildActivity(CountryActivity.class, entry).setup().get();
		((EditText) country.findViewById(R.id.actv_country)).setText(name);
		Click(country, R.id.btn_submit);
		assertTrue(country.isFinishing());
		return international;
	}

	@Test
	public void internationalServiceScreenAsksTheCountryAndPrices() {
		// Canada at 2 lb prices $25.25, and the calculator shows the name in upper case.
		InternationActivity international = PriorityMailInternationalTo("Canada");
		Done(international);
		assertEquals("CANADA", Text(postal, R.id.actvWord));
		assertEquals("Priority Mail International\n", Text(postal, R.id.services_content));
		assertEquals("$25.25", Text(postal, R.id.txt_cost));

		// On a later visit, Reset opens the country entry again.
		international = Services(InternationActivity.class);
		Click(international, R.id.btn_reset);
		assertEquals(CountryActivity.class.getName(), shadowOf(international).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void insuranceNotAvailableLeavesTheServiceUninsured() {
		// Andorra offers no insurance. After the alert the service stays uninsured, and 2 lb costs
		// $42.50.
		InternationActivity international = PriorityMailInternationalTo("Andorra");
		Click(international, R.id.ch_box2);
		assertEquals("Service Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Ok();
		Done(international);
		assertEquals("Priority Mail International\n", Text(postal, R.id.services_content));
		assertEquals("$42.50", Text(postal, R.id.txt_cost));
	}

	@Test
	public void menuTalksToTheScaleOrSaysThereIsNone() {
		// Without a connected scale, Tare only toasts the no-scale message. Version reports the
		// strDBVersion that Rig.Reset set.
		shadowOf(postal).clickMenuItem(R.id.menu_tare);
		assertEquals(postal.getString(R.string.str_mess_noscale), ShadowToast.getTextOfLatestToast());
		shadowOf(postal).clickMenuItem(R.id.menu_version);
		assertEquals("Postage rates as of April 2016", ShadowToast.getTextOfLatestToast());

		// With the scale powered and connected through the start screen, a new calculator reads 50
		// g as 0 lb 1.7 oz, priced $0.68.
		ScaleStandIn scale = ScaleStandIn.PowerOn();
		Rig.StartWithScale(RuntimeEnvironment.getApplication());
		PostalActivity weighing = Robolectric.buildActivity(PostalActivity.class).setup().get();
		scale.Put(50);
		Rig.Until(() -> Text(weighing, R.id.tv_weight).equals("0 lb 1.7 oz") && Text(weighing, R.id.txt_cost).equals("$0.68"));
		shadowOf(weighing).clickMenuItem(R.id.menu_tare);
		shadowOf(weighing).clickMenuItem(R.id.menu_zero);
		// Tare and Zero are checked through the commands the scale received, and Until waits for
		// them to arrive.
		Rig.Until(() -> scale.commands.contains("07 00 72") && scale.commands.contains("07 00 71"));
		// The level set on the scale must come back through the Battery menu as a toast.
		scale.battery = 55;
		shadowOf(weighing).clickMenuItem(R.id.menu_battery);
		Rig.Until(() -> "Battery: 55%".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(weighing).clickMenuItem(R.id.menu_exit);
		assertTrue(weighing.isFinishing());
		scale.PowerOff();
	}
}
