/*
 * Drives the scale setup screens against the ScaleStandIn, which is powered on before each test
 * and off after it. Connect either opens SecondActivity, stores the picked scale in App_config and
 * sets Postal_Constant.flag_bluetooth, or reconnects the address already stored; a second click
 * disconnects. CalActivity is walked through its input checks and its dialog sequence, and the
 * commands the scale received are compared in order. Scale_Config sends the chosen unit and stores
 * it. Results are handed back by hand with receiveResult because each screen is built separately.
 */
package prilatec.postal.uspsbasic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;
import stand_in.ScaleStandIn;

/** Jobs 7, 10 and 11: connecting the scale, calibrating it and setting its unit. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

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

	@Test
	public void connectSearchesPicksConnectsAndStoresTheScale() {
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		start.findViewById(R.id.btn_connect).performClick();
		// With no stored address, Connect starts the search screen for a result.
		Intent search = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(SecondActivity.class.getName(), search.getComponent().getClassName());

		SecondActivity second = Robolectric.buildActivity(SecondActivity.class, search).setup().get();
		ListView devices = (ListView) second.findViewById(R.id.lvDevices);
		// The scale is the first list row, with its name and address on two lines.
		assertEquals(ScaleStandIn.NAME + "\n" + ScaleStandIn.ADDRESS, devices.getAdapter().getItem(0));
		shadowOf(devices).performItemClick(0);
		// Picking the row connects asynchronously, so the test waits for the search screen to
		// finish with code 2222 and the scale stored.
		Rig.Until(second::isFinishing);
		assertEquals(2222, shadowOf(second).getResultCode());
		SharedPreferences config = start.getSharedPreferences("App_config", 0);
		assertEquals(ScaleStandIn.ADDRESS, config.getString("bt_address", ""));
		assertTrue(config.getBoolean("exist_scale", false));
		assertTrue(Postal_Constant.flag_bluetooth);

		// The start screen relabels its button only once the result is delivered, which is done
		// here by hand.
		shadowOf(start).receiveResult(search, 2222, null);
		assertEquals("Disconnect " + ScaleStandIn.NAME, ((Button) start.findViewById(R.id.btn_connect)).getText().toString());
	}

	@Test
	public void storedScaleConnectsAndSecondClickDisconnects() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		assertEquals(start.getString(R.string.success_connectbt), ShadowToast.getTextOfLatestToast());
		Button connect = (Button) start.findViewById(R.id.btn_connect);
		assertEquals("Disconnect " + ScaleStandIn.NAME, connect.getText().toString());
		// The second click disconnects at once: the flag is cleared and the label reads Connect
		// again with no wait.
		connect.performClick();
		assertFalse(Postal_Constant.flag_bluetooth);
		assertEquals("Connect " + ScaleStandIn.NAME, connect.getText().toString());
	}

	@Test
	public void failedConnectToastsAndOpensTheSearch() {
		// An address that matches no device makes the stored-address connect fail; the start
		// screen toasts and opens the search instead.
		RuntimeEnvironment.getApplication().getSharedPreferences("App_config", 0).edit()
				.putString("bt_address", "not a scale").commit();
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		start.findViewById(R.id.btn_connect).performClick();
		Rig.Until(() -> start.getString(R.string.str_connectfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SecondActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void calibrationSendsParametersAndPointsThroughItsSteps() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		shadowOf(start).clickMenuItem(R.id.menu_btcalibrate);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(CalActivity.class.getName(), next.getComponent().getClassName());
		CalActivity cal = Robolectric.buildActivity(CalActivity.class, next).setup().get();
		// Set before the first save so every step below uses it.
		cal.wait_time = 50;

		((EditText) cal.findViewById(R.id.edit_capacity)).setText("12.5");
		// 12.5 and 9999999999 are rejected as format errors and 99999999 as a parameter error;
		// only then does 6000 go through.
		cal.findViewById(R.id.btn_save).performClick();
		assertEquals("Data Format Error", Title(ShadowAlertDialog.getLatestAlertDialog()));
		((EditText) cal.findViewById(R.id.edit_capacity)).setText("9999999999");
		cal.findViewById(R.id.btn_save).performClick();
		assertEquals("Data Format Error", Title(ShadowAlertDialog.getLatestAlertDialog()));
		((EditText) cal.findViewById(R.id.edit_capacity)).setText("99999999");
		cal.findViewById(R.id.btn_save).performClick();
		assertEquals("Parameter Error", Title(ShadowAlertDialog.getLatestAlertDialog()));

		((EditText) cal.findViewById(R.id.edit_capacity)).setText("6000");
		((Spinner) cal.findViewById(R.id.spinner_point)).setSelection(1); // 2 points
		cal.findViewById(R.id.btn_save).performClick();
		// After a valid save with two points chosen, the app shows these titles in order; each one
		// is waited for while showing and then confirmed.
		String[] steps = { "Success", "Calibration", "Calibration", "Calibration", "Information" };
		for (String title : steps) {
			Rig.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& title.equals(Title(ShadowAlertDialog.getLatestAlertDialog())));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertEquals("Successful calibration!", ((TextView) cal.findViewById(R.id.cal_mess)).getText().toString());
		Rig.Until(() -> scale.commands.contains("g"));
		// Commands not starting with 07 must match this exact sequence, so any change in the order
		// of the calibration steps fails the test.
		assertEquals("[m00600010, cn2, z, c1, c2, w, g]",
				scale.commands.stream().filter(c -> !c.startsWith("07")).toList().toString());
		assertTrue(cal.isFinishing());
	}

	@Test
	public void calibrationStopsAndSaysSoWhenTheLinkDrops() throws Exception {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		shadowOf(start).clickMenuItem(R.id.menu_btcalibrate);
		CalActivity cal = Robolectric.buildActivity(CalActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		cal.wait_time = 50;
		shadowOf(FunctionActivity.btSocket).getOutputStreamSink().close(); // the link drops
		((EditText) cal.findViewById(R.id.edit_capacity)).setText("6000");
		cal.findViewById(R.id.btn_save).performClick();
		// Until waits for the first alert and Settle lets later ones appear, so the dialog checked
		// is the last one shown.
		Rig.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Rig.Settle();
		assertEquals("Calibration Error", Title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void scaleConfigurationSendsAndStoresTheUnit() {
		FunctionActivity start = Rig.StartWithScale(RuntimeEnvironment.getApplication());
		shadowOf(start).clickMenuItem(R.id.menu_btconfig);
		Intent next = shadowOf(start).getNextStartedActivity();
		Scale_Config config = Robolectric.buildActivity(Scale_Config.class, next).setup().get();
		// The config screen shows the connected scale's name and address.
		assertEquals(ScaleStandIn.NAME + "\n" + ScaleStandIn.ADDRESS, ((TextView) config.findViewById(R.id.txt_info)).getText().toString());
		((Spinner) config.findViewById(R.id.spinner1)).setSelection(1);
		config.findViewById(R.id.btn_save).performClick();
		// The second spinner entry goes to the scale as u1 and is stored as scale_unit 1.
		// WeighingTest makes the same selection before it reads ounces.
		Rig.Until(() -> scale.commands.contains("u1"));
		assertEquals(1, start.getSharedPreferences("App_config", 0).getInt("scale_unit", 0));
	}

	/**
	 * Reads the title that Robolectric's shadow recorded for the dialog.
	 */
	static String Title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}
}
