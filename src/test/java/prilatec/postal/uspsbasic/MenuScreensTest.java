/*
 * Starts FunctionActivity before each test and reaches each screen by clicking a menu item and
 * building the started intent into its activity. The registration tests type a fixed first and
 * last name and then vary the e-mail, the network state and the server. Because the result arrives
 * from a worker thread, they wait with Rig.Until for its toast. The settings test walks the three
 * rows of Setting_lst.
 */
package prilatec.postal.uspsbasic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stand_in.VendorServer;

/** Jobs 12 and 15: registration and the settings list, opened from the start screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	FunctionActivity start;

	@Before
	public void setUp() {
		Rig.Reset();
		start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
	}

	RegistActivity OpenRegistration() {
		shadowOf(start).clickMenuItem(R.id.menu_regist);
		// The started intent is passed to buildActivity, so the registration screen receives
		// exactly what the menu click sent.
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((EditText) regist.findViewById(R.id.edt_firstname)).setText("Ann");
		((EditText) regist.findViewById(R.id.edt_lastname)).setText("Lee");
		return regist;
	}

	void Submit(RegistActivity regist, String email) {
		((EditText) regist.findViewById(R.id.edt_email)).setText(email);
		regist.findViewById(R.id.btn_sub).performClick();
	}

	/**
	 * The first submit against the server from Rig.Server is accepted and closes the screen, and
	 * the lastname arrives as Lee. The same submit again must be refused with a status other than
	 * 200, which gives error_registration and leaves the screen open.
	 */
	@Test
	public void registrationIsSentAndAccepted() throws Exception {
		VendorServer server = Rig.Server("April 2016");
		RegistActivity regist = OpenRegistration();
		Submit(regist, "ann@example.com");
		Rig.Until(regist::isFinishing);
		assertEquals("Thank you for registering!", ShadowToast.getTextOfLatestToast());
		assertEquals("Lee", server.registrations.get(0).get("lastname"));

		RegistActivity again = OpenRegistration();
		Submit(again, "ann@example.com");
		Rig.Until(() -> again.getString(R.string.error_registration).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		server.stop();
	}

	/**
	 * An address with no at sign fails the pattern check before any network check, and a null
	 * active network gives str_no_network. With the network restored and no server started,
	 * error_reg_Network shows, meaning the worker's request threw.
	 */
	@Test
	public void registrationRefusesBadEmailNoNetworkAndUnreachableServer() {
		RegistActivity regist = OpenRegistration();
		Submit(regist, "ann.example.com");
		assertEquals(regist.getString(R.string.error_emial), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) regist.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Submit(regist, "ann@example.com");
		assertEquals(regist.getString(R.string.str_no_network), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		Submit(regist, "ann@example.com");
		Rig.Until(() -> regist.getString(R.string.error_reg_Network).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(regist.isFinishing());
	}

	@Test
	public void settingsListOpensScaleConfigurationAndCalibration() {
		shadowOf(start).clickMenuItem(R.id.Fmenu_setting);
		Intent next = shadowOf(start).getNextStartedActivity();
		Setting_lst settings = Robolectric.buildActivity(Setting_lst.class, next).setup().get();
		ListView list = settings.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 starts nothing and row 1 opens Scale_Config, whose save refuses with
		// str_mess_noscale since no scale is connected. Row 2 opens CalActivity.
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(settings).getNextStartedActivity());
		shadowOf(list).performItemClick(1);
		Intent config = shadowOf(settings).getNextStartedActivity();
		assertEquals(Scale_Config.class.getName(), config.getComponent().getClassName());
		Scale_Config unit = Robolectric.buildActivity(Scale_Config.class, config).setup().get();
		unit.findViewById(R.id.btn_save).performClick();
		assertEquals(unit.getString(R.string.str_mess_noscale), ShadowToast.getTextOfLatestToast());
		assertFalse(unit.isFinishing());
		shadowOf(list).performItemClick(2);
		assertEquals(CalActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
