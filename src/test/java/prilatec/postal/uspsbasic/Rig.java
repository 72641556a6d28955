package prilatec.postal.uspsbasic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;
import stand_in.VendorServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Test helper: a clean start, the vendor server stand-in, and waiting on the app's threads. */
public class Rig {

	/** Statics outlive a test in Robolectric's sandbox: put back what the app starts with. */
	public static void Reset() {
		dalvik.system.CloseGuard.setEnabled(false);
		for (Thread reader : Thread.getAllStackTraces().keySet()) { // calculators of earlier tests
			try {
				if (reader instanceof prilatec.postal.uspsbasic.Postal.ReadDataThread) {
					((prilatec.postal.uspsbasic.Postal.ReadDataThread) reader).isRecording = false;
					reader.join(500);
				} else if (reader.getClass().getName().endsWith("PostalActivity$ReadDataThread")) {
					java.lang.reflect.Field outer = reader.getClass().getDeclaredField("this$0");
					outer.setAccessible(true);
					java.lang.reflect.Field recording = outer.getType().getDeclaredField("isRecording");
					recording.setAccessible(true);
					recording.set(outer.get(reader), false);
					reader.join(500);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		File folder = new File(Postal_Constant.strDBFolder);
		folder.mkdirs();
		for (File file : folder.listFiles()) file.delete();
		Postal_Constant.flag_bluetooth = false;
		Postal_Constant.strDBVersion = "April 2016";
		Postal_Constant.intDBFileSize = 0;
		FunctionActivity.btSocket = null;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	/** The vendor servers, serving the project's rates as rate version rateVersion. */
	public static VendorServer Server(String rateVersion) throws Exception {
		File db = File.createTempFile("served", ".db");
		Files.copy(new File("target/generated-res/raw/postal_usa.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("Description", rateVersion);
		sql.update("RateVersion", values, null, null);
		sql.close();
		return new VendorServer(db, "V9.0").start();
	}

	/** Runs the main looper until cond holds, giving background threads up to five seconds. */
	public static void Until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("condition not reached");
	}

	/** Lets the app's polling threads take a few turns. */
	public static void Settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start screen, connected through Connect to the stored scale (the scale stand-in). */
	public static FunctionActivity StartWithScale(android.content.Context context) {
		context.getSharedPreferences("App_config", 0).edit().putString("bt_address", stand_in.ScaleStandIn.ADDRESS)
				.putString("bt_name", stand_in.ScaleStandIn.NAME).commit();
		FunctionActivity start = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		start.findViewById(R.id.btn_connect).performClick();
		Until(() -> Postal_Constant.flag_bluetooth);
		return start;
	}

	/** Enter on the start screen: the calculator it opens. */
	public static prilatec.postal.uspsbasic.Postal.PostalActivitys Calculator(FunctionActivity start) {
		start.findViewById(R.id.btn_enter).performClick();
		return Robolectric.buildActivity(prilatec.postal.uspsbasic.Postal.PostalActivitys.class,
				org.robolectric.Shadows.shadowOf(start).getNextStartedActivity()).setup().get();
	}
}
