/*
 * Each test passes an activity class and a file name to Show. Show calls Rig.Reset, Rig.Server and
 * ScaleStandIn.PowerOn, starts the activity, and waits on Rig.Settle. It then walks the window's
 * view tree to print visible, non-empty texts, and finally renders the tree into a 480 by 800
 * bitmap.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import prilatec.postal.uspsbasic.Postal.PostalActivity;
import stand_in.ScaleStandIn;

import java.io.FileOutputStream;

/**
 * Starts a launcher entry under Robolectric with the stand-ins running (see README), prints the
 * texts on its screen and saves target/&lt;entry&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void function() throws Exception {
		Show(FunctionActivity.class, "function");
	}

	@Test
	public void postal() throws Exception {
		Show(PostalActivity.class, "postal");
	}

	void Show(Class<? extends Activity> entry, String name) throws Exception {
		Rig.Reset();
		Rig.Server("April 2016");
		ScaleStandIn.PowerOn();
		// setup drives create, start and resume, so the screen is live before it is read.
		Activity activity = Robolectric.buildActivity(entry).setup().get();
		Rig.Settle();
		View root = activity.getWindow().getDecorView();
		Print(root);
		// Measuring and laying out at exactly 480 by 800 sizes the tree to match the bitmap it is
		// drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/" + name + ".png");
	}

	static void Print(View view) {
		// A view that is not visible is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("| " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Print(((ViewGroup) view).getChildAt(i));
		}
	}
}
