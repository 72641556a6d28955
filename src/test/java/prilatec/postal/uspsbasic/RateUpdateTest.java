/*
 * Covers the update check the start screen runs when it is built, and its Update Rates menu item.
 * They run against a VendorServer that serves the bundled rate database relabelled with a given
 * rate version and APK V9.0. Each test begins from Rig.Reset, which empties the database folder
 * and sets strDBVersion to April 2016, and tearDown stops any server still held. The tests check
 * the offer dialog, the version stored in App_config and in the database, the failed download that
 * keeps April 2016, and the offline toast.
 */
package prilatec.postal.uspsbasic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;
import stand_in.VendorServer;

/** Job 1's update check at start and job 13, Update Rates in the start screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class RateUpdateTest {

	VendorServer server;

	@Before
	public void setUp() {
		Rig.Reset();
	}

	@After
	public void tearDown() {
		// server stays null in tests that never start one.
		if (server != null) server.stop();
	}

	@Test
	public void startOffersNewerRatesOnlyWhenTheServerHasThem() throws Exception {
		// A server on the same rate version as the app raises no dialog at all.
		server = Rig.Server("April 2016");
		Robolectric.buildActivity(FunctionActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		server.stop();

		// A newer version raises the offer naming both the app's and the server's rates.
		server = Rig.Server("July 2016");
		Robolectric.buildActivity(FunctionActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Rates Available", shadowOf(dialog).getTitle().toString());
		assertEquals("App Rates: April 2016\nNew Rates: July 2016", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void updateRatesDownloadsStoresAndShowsTheNewVersion() throws Exception {
		server = Rig.Server("April 2016");
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
		// On the same version, the menu reports both the APK and the rates as current.
		assertEquals("APK and rate versions are currently updated.\nAPK: V9.0\nRates: April 2016",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		server.stop();

		server = Rig.Server("July 2016");
		shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
		// Accepting downloads the rates. Success toasts str_updateDB_1, stores "V9.0,July 2016" in
		// App_config, updates strDBVersion and changes the version in the Enter toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Until(() -> start.getString(R.string.str_updateDB_1).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("V9.0,July 2016", start.getSharedPreferences("App_config", 0).getString("dbversion", ""));
		assertEquals("July 2016", Postal_Constant.strDBVersion);
		start.findViewById(R.id.btn_enter).performClick();
		assertEquals("Postage rates as of July 2016", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondDownloadInOneRunKeepsItsRates() throws Exception {
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		// Two downloads in one run, where the database must end up reporting the second version.
		for (String rates : new String[] { "July 2016", "October 2016" }) {
			server = Rig.Server(rates);
			ShadowToast.reset();
			shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Rig.Until(() -> start.getString(R.string.str_updateDB_1).equals(ShadowToast.getTextOfLatestToast()));
			server.stop();
		}
		assertEquals("October 2016", new prilatec.postal.uspsbasic.Postal.Postal_SQLAccess(start).GetDBVersion());
	}

	@Test
	public void failedDownloadKeepsTheOldRatesAndVersion() throws Exception {
		server = Rig.Server("July 2016");
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		server.stop(); // the connection drops before the download
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Rig.Until(() -> "An error occurred while downloading the latest rates. Please try again later."
				.equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog is closed, and both the static version and the database version stay
		// April 2016.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("April 2016", Postal_Constant.strDBVersion);
		assertEquals("April 2016", new prilatec.postal.uspsbasic.Postal.Postal_SQLAccess(start).GetDBVersion());
	}

	@Test
	public void updateRatesOfflineAsksForTheInternet() {
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		// With no active network, the menu toasts a request to connect instead of contacting the
		// server.
		shadowOf((ConnectivityManager) start.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
		assertEquals("Please connect your device to the Internet to check for updates.", ShadowToast.getTextOfLatestToast());
	}
}
