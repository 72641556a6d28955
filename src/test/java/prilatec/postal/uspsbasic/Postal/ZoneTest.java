/*
 * Checks zone lookup on the domestic Priority service of PostalActivitys. EnterZip opens the zone
 * dialog, fills origin and destination and confirms it. With the VendorServer running, a new
 * origin prefix fetches its zone chart, after which the service text, the stored origin prefix and
 * the price all follow the new zone. With the server stopped, a further new origin only toasts the
 * network error.
 */
package prilatec.postal.uspsbasic.Postal;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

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
import stand_in.VendorServer;

/** Job 4: ZIP prefixes and zones on the calculator's domestic screen. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	PostalActivitys postal;

	@Before
	public void setUp() {
		Rig.Reset();
		postal = Rig.Calculator(Robolectric.buildActivity(FunctionActivity.class).setup().get());
	}

	AlertDialog EnterZip(String origin, String destination) {
		postal.findViewById(R.id.btn_select_zone).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_originzip)).setText(origin);
		((EditText) dialog.findViewById(R.id.txt_des_zip)).setText(destination);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void newOriginDownloadsItsZoneChartAndPricesByZone() throws Exception {
		VendorServer server = Rig.Server("April 2016");
		postal.findViewById(R.id.btn_d_s2).performClick();
		// Before any ZIP is entered, the service shows the 005xx prefix in zone 1.
		assertEquals("Priority Mail\nTo ZIP: 005xx (Zone 1)", postal.services_content.getText().toString());

		EnterZip("30012", "450");
		Rig.Until(() -> postal.services_content.getText().toString().equals("Priority Mail\nTo ZIP: 450xx (Zone 2)"));
		// Origin 30012 is kept as its three-digit prefix 300, both in the database helper and in
		// App_config.
		assertEquals(300, postal.sqlhelp.GetOriginZip());
		assertEquals(300, postal.getSharedPreferences("App_config", 0).getInt("origin_zip", 0));
		postal.edt_weight_lb.setText("1");
		postal.edt_weight_oz.setText("0");
		Rig.Settle();
		// 1 lb in zone 2 prices $7.38.
		assertEquals("$7.38", postal.txt_price.getText().toString());
		server.stop();

		// Origin 400 is new and the server is down, so fetching its chart fails and shows the
		// network toast.
		EnterZip("400", "450");
		Rig.Until(() -> postal.getString(R.string.error_Network).equals(ShadowToast.getTextOfLatestToast()));
	}
}
