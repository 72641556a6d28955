/*
 * Runs the registration form. A submit click first checks the e-mail against the platform's
 * address pattern, then checks connectivity. It then builds a URL-encoded body and posts it to
 * str_url on a worker thread while a progress dialog shows. The worker reports back through
 * handler with code 1 for an HTTP 200, 2 for any other status or 3 for an exception. The handler
 * dismisses the dialog and shows a toast, and only on code 1 does it close the screen.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registration form. Submit checks the e-mail and the network, then posts the form to the
 * vendor's server off the UI thread.
 */
public class RegistActivity extends Activity {

	static final String str_url = "http://www.postal-scales.example/android/register.php";
	EditText edt_firstname, edt_lastname, edt_email, edt_comment;
	/**
	 * Created on each send and dismissed by handler, so handler relies on a send having started
	 * first.
	 */
	ProgressDialog pro_dia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_regist);
		edt_firstname = (EditText) findViewById(R.id.edt_firstname);
		edt_lastname = (EditText) findViewById(R.id.edt_lastname);
		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_comment = (EditText) findViewById(R.id.edt_comment);
		((Button) findViewById(R.id.btn_sub)).setOnClickListener(Submit);
		((Button) findViewById(R.id.btn_exit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private View.OnClickListener Submit = new View.OnClickListener() {
		public void onClick(View v) {
			String email = edt_email.getText().toString().trim();
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				Toast.makeText(RegistActivity.this, getString(R.string.error_emial), Toast.LENGTH_LONG).show();
			} else if (!MyAutoUpdate.isNetworkAvailable(RegistActivity.this)) {
				Toast.makeText(RegistActivity.this, getString(R.string.str_no_network), Toast.LENGTH_LONG).show();
			} else {
				final String form = "firstname=" + Encode(edt_firstname) + "&lastname=" + Encode(edt_lastname)
						+ "&email=" + Encode(edt_email) + "&comment=" + Encode(edt_comment);
				pro_dia = new ProgressDialog(RegistActivity.this);
				pro_dia.setMessage(getText(R.string.pro_info_reg));
				pro_dia.show();
				new Thread() {
					public void run() {
						int code;
						try {
							HttpURLConnection conn = (HttpURLConnection) new URL(str_url).openConnection();
							conn.setDoOutput(true);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							OutputStream os = conn.getOutputStream();
							os.write(form.getBytes("UTF-8"));
							os.close();
							// Only a 200 status counts as accepted and any other status maps to 2,
							// while a failed connection throws and maps to 3.
							code = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 2;
						} catch (Exception e) {
							code = 3;
						}
						// Posting to handler moves the result back to the UI thread, where the
						// dialog and toasts may be touched.
						handler.sendEmptyMessage(code);
					}
				}.start();
			}
		}
	};

	/**
	 * Falls back to an empty value if encoding throws, so one bad field does not stop the send.
	 */
	private String Encode(EditText edt) {
		try {
			return URLEncoder.encode(edt.getText().toString().trim(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pro_dia.dismiss();
			switch (msg.what) {
			case 1:
				Toast.makeText(RegistActivity.this, "Thank you for registering!", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 2:
				Toast.makeText(RegistActivity.this, getString(R.string.error_registration), Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(RegistActivity.this, getString(R.string.error_reg_Network), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
