/*
 * Lets the user pick the scale's unit from the units array, with the index saved as scale_unit
 * preselected. On save it writes "u" plus that index to FunctionActivity.btSocket, then stores the
 * index and closes. The connected scale's saved name and address are shown for reference.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Scale configuration: shows the connected scale and sets the unit it weighs in. The choice is
 * sent to the scale as "u0" (grams) or "u1" (ounces) and stored in App_config as "scale_unit";
 * with no scale connected nothing is sent or stored.
 */
public class Scale_Config extends Activity {

	Spinner sp_unit;
	/**
	 * Fetched from the shared socket on the first write and reused for later writes.
	 */
	OutputStream outputstream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_scaleconfig);

		SharedPreferences config = getSharedPreferences(FunctionActivity.str_config, MODE_PRIVATE);
		TextView txt_info = (TextView) findViewById(R.id.txt_info);
		txt_info.setText(config.getString("bt_name", "") + "\n" + config.getString("bt_address", ""));

		sp_unit = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.units, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_unit.setAdapter(adapter);
		// With nothing saved, the spinner starts at index 0.
		sp_unit.setSelection(config.getInt("scale_unit", 0));

		Button btnsave = (Button) findViewById(R.id.btn_save);
		btnsave.setOnClickListener(SaveUnit);
	}

	View.OnClickListener SaveUnit = new View.OnClickListener() {
		public void onClick(View v) {
			if (!Postal_Constant.flag_bluetooth) {
				Toast.makeText(Scale_Config.this, getString(R.string.str_mess_noscale), Toast.LENGTH_LONG).show();
				return;
			}
			// The spinner position doubles as the command digit, so the array order must match the
			// scale's unit codes; for example, position 1 sends u1.
			int unit = sp_unit.getSelectedItemPosition();
			WriteCommand("u" + unit);
			SharedPreferences.Editor config = getSharedPreferences(FunctionActivity.str_config, MODE_PRIVATE).edit();
			config.putInt("scale_unit", unit);
			config.commit();
			finish();
		}
	};

	/**
	 * Sends cmd as platform-default bytes and flushes at once; an IOException is only printed, so
	 * SaveUnit still saves the unit and closes the screen.
	 */
	private void WriteCommand(String cmd) {
		try {
			if (outputstream == null) {
				outputstream = FunctionActivity.btSocket.getOutputStream();
			}
			outputstream.write(cmd.getBytes());
			outputstream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
