/*
 * Lets the user pick a domestic mail service, an optional flat-rate variant, special services
 * (five checkboxes) and origin and destination ZIP prefixes, then loads the matching weight and
 * rate tables into the static fields of Postal_Constant through Postal_SQLAccess. onCreate wires
 * the listeners and restores the last saved selection from SharedPreferences. It then opens the
 * database. Choosing a service runs GetServices, which may open the First Class list or the ZIP
 * dialog. The ZIP dialog's OK reaches CheckZIP, which either downloads zone data on a background
 * thread that reports back through the handler, or goes straight to GetZipArea to find the zone
 * and load zone-priced rates. All dialogs share the OK and Cancel listeners, which branch on the
 * field step, so step must be set before each dialog is shown.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DomesticActivity extends Activity {
	/**
	 * Name of the preference file that holds the saved service, checkboxes and origin ZIP;
	 * Done_Click writes to the same file by the literal name.
	 */
	static final String str_config = "App_config";
	RelativeLayout layout1, layout2;
	CheckBox ch1, ch2;
	RadioButton rad1, rad2, rad3, rad4, rad5, rad7, rad8;
	/**
	 * Unlike its neighbours this is a CheckBox; it acts as the flat-rate toggle and is handled by
	 * Radiobtn2_Click rather than Radiobtn_Click.
	 */
	CheckBox rad6;
	/**
	 * Label buttons: btn1 to btn8 select the service next to them, and btn9 to btn13 toggle the
	 * matching special-service checkbox and are greyed along with it.
	 */
	Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8;
	Button btn9, btn10, btn11, btn12, btn13;
	Button btn_changezip,btn_done;
	CheckBox chbox1, chbox2, chbox3, chbox4, chbox5;
	ProgressDialog pro_dia;
	Message msg1;
	AlertDialog.Builder dialog;
	String origin_zip;
	/**
	 * Set by the Set ZIP button so CheckZone can skip a reload when the zone is unchanged; cleared
	 * by Cancel or by CheckZone itself.
	 */
	boolean flagClick_setzip;
	/**
	 * 1 makes the First Class list include letters, any other value shows the shorter list; 4 is
	 * stored when the weight is above every First Class row.
	 */
	int firstclass_item;
	float scaleweight_lb, scaleweight_oz;
	/**
	 * Maps a button tag or saved service index to the view ID of that service, so the same integer
	 * serves as tag, array index and stored preference.
	 */
	int[] ID_rad = { R.id.rad1, R.id.rad2, R.id.rad3, R.id.rad4, R.id.rad5,
			R.id.rad6, R.id.rad7, R.id.rad8, };
	int[] ID_checkbox = { R.id.ch_box1, R.id.ch_box2, R.id.ch_box3,
			R.id.ch_box4, R.id.ch_box5 };
	/**
	 * Logical on/off state of each special-service checkbox, indexed like ID_checkbox; the click
	 * listeners read this instead of isChecked because the box has already toggled when onClick
	 * runs.
	 */
	boolean[] flag_checkbox=new boolean[5];
	/**
	 * Tag of the selected service; -1 means none is selected, which keeps the special services
	 * greyed out.
	 */
	int index_radiobox = -1;
	/**
	 * step picks the branch taken by the shared OK and Cancel listeners; prompt_step remembers
	 * which over-limit prompt is open so its OK can reopen the right amount dialog.
	 */
	int step,prompt_step,mess_step;
	EditText tv_amount;
	/**
	 * Message codes sent from HttpDownloader to the handler: success, network or parse exception,
	 * and bad file content or a failed save.
	 */
	final int code_success_load = 1001;
	final int code_failed_load = 1000;
	final int code_failed_loadfile = 1003;
	Postal_SQLAccess sql_access;
	/**
	 * Created on the first download and cleared on later ones, so each download starts from an
	 * empty list.
	 */
	private ArrayList<ZIPCode> ZIPLists = null;
	
	/**
	 * The launching intent must carry weight_lb and weight_oz as floats; only the ounce value is
	 * compared against rate-table limits here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_domestic);

		Bundle bundle = getIntent().getExtras();
		scaleweight_lb = bundle.getFloat("weight_lb");
		scaleweight_oz = bundle.getFloat("weight_oz");
		ch1 = (CheckBox) findViewById(R.id.ch1);
		ch2 = (CheckBox) findViewById(R.id.ch2);
		ch1.setOnClickListener(Display);
		ch2.setOnClickListener(Display);
		layout1 = (RelativeLayout) findViewById(R.id.layout_server1);
		layout2 = (RelativeLayout) findViewById(R.id.layout_server2);

		rad1 = (RadioButton) findViewById(R.id.rad1);
		rad2 = (RadioButton) findViewById(R.id.rad2);
		rad3 = (RadioButton) findViewById(R.id.rad3);
		rad4 = (RadioButton) findViewById(R.id.rad4);
		rad5 = (RadioButton) findViewById(R.id.rad5);
		rad6 = (CheckBox) findViewById(R.id.rad6);
		rad7 = (RadioButton) findViewById(R.id.rad7);
		rad8 = (RadioButton) findViewById(R.id.rad8);
		rad1.setOnClickListener(Radiobtn_Click);
		rad2.setOnClickListener(Radiobtn_Click);
		rad3.setOnClickListener(Radiobtn_Click);
		rad4.setOnClickListener(Radiobtn_Click);
		rad5.setOnClickListener(Radiobtn_Click);
		rad6.setOnClickListener(Radiobtn2_Click);
		rad7.setOnClickListener(Radiobtn_Click);
		rad8.setOnClickListener(Radiobtn_Click);

		btn1 = (Button) findViewById(R.id.btnrad_1);
		btn2 = (Button) findViewById(R.id.btnrad_2);
		btn3 = (Button) findViewById(R.id.btnrad_3);
		btn4 = (Button) findViewById(R.id.btnrad_4);
		btn5 = (Button) findViewById(R.id.btnrad_5);
		btn6 = (Button) findViewById(R.id.btnrad_6);
		btn7 = (Button) findViewById(R.id.btnrad_7);
		btn8 = (Button) findViewById(R.id.btnrad_8);
		btn1.setOnClickListener(Radiobtn_btn_Click);
		btn2.setOnClickListener(Radiobtn_btn_Click);
		btn3.setOnClickListener(Radiobtn_btn_Click);
		btn4.setOnClickListener(Radiobtn_btn_Click);
		btn5.setOnClickListener(Radiobtn_btn_Click);
		btn6.setOnClickListener(Radiobtn_btn2_Click);
		btn7.setOnClickListener(Radiobtn_btn_Click);
		btn8.setOnClickListener(Radiobtn_btn_Click);

		chbox1 = (CheckBox) findViewById(R.id.ch_box1);
		chbox2 = (CheckBox) findViewById(R.id.ch_box2);
		chbox3 = (CheckBox) findViewById(R.id.ch_box3);
		chbox4 = (CheckBox) findViewById(R.id.ch_box4);
		chbox5 = (CheckBox) findViewById(R.id.ch_box5);
		chbox1.setOnClickListener(CheckBox_Click);
		chbox2.setOnClickListener(CheckBox_Click);
		chbox3.setOnClickListener(CheckBox_Click);
		chbox4.setOnClickListener(CheckBox_Click);
		chbox5.setOnClickListener(CheckBox_Click);

		btn9 = (Button) findViewById(R.id.btn_chbox1);
		btn10 = (Button) findViewById(R.id.btn_chbox2);
		btn11 = (Button) findViewById(R.id.btn_chbox3);
		btn12 = (Button) findViewById(R.id.btn_chbox4);
		btn13 = (Button) findViewById(R.id.btn_chbox5);
		btn9.setOnClickListener(CheckBoxBtn_Click);
		btn10.setOnClickListener(CheckBoxBtn_Click);
		btn11.setOnClickListener(CheckBoxBtn_Click);
		btn12.setOnClickListener(CheckBoxBtn_Click);
		btn13.setOnClickListener(CheckBoxBtn_Click);
		
		btn_changezip = (Button)findViewById(R.id.btn_changezip);
		btn_changezip.setOnClickListener(ChangeZip_Click);
		btn_done = (Button)findViewById(R.id.btn_done);
		btn_done.setOnClickListener(Done_Click);

		btn_changezip.setText("Set ZIP");
		// Restoring the saved state only toggles views and reads Postal_Constant, so it can safely
		// run before sql_access exists; GetServices, which queries the database, is not called
		// here.
		GetDefaultValue();
		sql_access = new Postal_SQLAccess(this);
		// If the database cannot be opened the user only gets a toast and the activity stays open.
		if(sql_access.OpenDB() == false){
			 Toast.makeText(DomesticActivity.this, "Error accessing data, please check your package.", Toast.LENGTH_LONG).show();
		}
	}

	/*************** Listener ******************/
	// CheckBox for displaying sub service
	private OnClickListener Display = new OnClickListener() {
		// Shows or hides one of the two sub-service panels so it follows its checkbox.
		public void onClick(View v) {

			CheckBox ch = (CheckBox) v;
			switch (v.getId()) {
			case R.id.ch1:
				if (ch.isChecked())
					layout1.setVisibility(View.VISIBLE);
				else
					layout1.setVisibility(View.GONE);
				break;
			case R.id.ch2:
				if (ch.isChecked())
					layout2.setVisibility(View.VISIBLE);
				else
					layout2.setVisibility(View.GONE);
				break;
			}

		}
	};

	// RadioButton for Kind of service
	private OnClickListener Radiobtn_Click = new OnClickListener() {
		// A RadioButton is already checked when onClick runs, so a repeat click is detected by
		// comparing with the stored index. A repeat click on any service other than plain First
		// Class only clears the flat-rate option and returns. For First Class in flat mode it also
		// drops insurance and confirmation and reopens the ZIP dialog. For tag 4 in flat mode it
		// restores COD and clears COD, insurance and confirmation. A repeat click on plain First
		// Class falls through and runs GetServices again.
		public void onClick(View v) {

			RadioButton radiobtn = (RadioButton) v;
			int tag = Integer.parseInt("" + v.getTag());
			if (index_radiobox == tag) {
				if (tag != 0
						|| (Postal_Constant.flag_1sclass == 4 && scaleweight_oz > Postal_Constant.max_woz_firstclass)) {
					if (tag == 0 && Postal_Constant.flag_1sclass == 4
							&& Postal_Constant.type_flat_rate != 0) {
						Postal_Constant.isChanged_Service = true;
						rad6.setChecked(false);
						Postal_Constant.type_flat_rate = 0;
						Enable_SServices(1);
						chbox4.setChecked(false);
						chbox5.setChecked(false);
						flag_checkbox[3] = false;
						flag_checkbox[4] = false;
						step = 2;
						showDialog(2);
						return;
					} else if (tag == 4 && Postal_Constant.type_flat_rate != 0) {
						Enable_SServices(3);
						chbox3.setChecked(false);
						chbox4.setChecked(false);
						chbox5.setChecked(false);
						flag_checkbox[2] = false;						
						flag_checkbox[3] = false;
						flag_checkbox[4] = false;
						Disable_SServices(10);
						rad6.setChecked(false);
						Postal_Constant.type_flat_rate = 0;
						return;
					} else {
						rad6.setChecked(false);
						Postal_Constant.type_flat_rate=0;
						return;
					}
				}
			}else{
				// A different service was picked; the flag stops CheckZone from skipping the rate
				// reload when the zone number matches.
				Postal_Constant.isChanged_Service = true;				
			}
			// Clearing every service and special service first means GetServices applies its
			// restrictions to a clean slate.
			CanceChecked_Rad();
			radiobtn.setChecked(true);
			index_radiobox = tag;
			GetServices(index_radiobox);
			// Only First Class and tag 4 offer a flat rate; GetServices has just greyed and
			// unchecked the toggle, so it is re-enabled here with the type reset to none.
			if(tag ==0 || tag==4){
				Enable_SServices(10);
				Postal_Constant.type_flat_rate=0;
			}
		}
	};

	// Click button to set value of RadioButton
	private OnClickListener Radiobtn_btn_Click = new OnClickListener() {
		// Label-button version of Radiobtn_Click. Because the button does not toggle anything
		// itself, it can test the radio's isChecked directly. A repeat press always returns
		// without reselecting, except plain First Class, which reselects and reruns GetServices.
		public void onClick(View v) {

			int tag_id = Integer.parseInt("" + v.getTag());

			RadioButton radiobtn = (RadioButton) findViewById(ID_rad[tag_id]);
			if (radiobtn.isChecked()) {
				if (tag_id != 0
						|| (Postal_Constant.flag_1sclass == 4 && scaleweight_oz > Postal_Constant.max_woz_firstclass)) {
					if (tag_id == 4 || tag_id == 0) {
						if (tag_id == 0 && Postal_Constant.flag_1sclass == 4
								&& Postal_Constant.type_flat_rate != 0) {
							Postal_Constant.isChanged_Service = true;
							rad6.setChecked(false);
							Postal_Constant.type_flat_rate = 0;
							Enable_SServices(1);
							chbox4.setChecked(false);
							chbox5.setChecked(false);
							flag_checkbox[3] = false;
							flag_checkbox[4] = false;
							step = 2;
							showDialog(2);
							return;
						} else if (tag_id == 4
								&& Postal_Constant.type_flat_rate != 0) {
							Enable_SServices(3);
							chbox3.setChecked(false);
							chbox4.setChecked(false);
							chbox5.setChecked(false);
							flag_checkbox[2] = false;
							flag_checkbox[3] = false;
							flag_checkbox[4] = false;
							Disable_SServices(10);
							rad6.setChecked(false);
							Postal_Constant.type_flat_rate = 0;
							return;
						} else {
							rad6.setChecked(false);
							Postal_Constant.type_flat_rate = 0;
							return;
						}
					}
					return;
				}
			}else{
				Postal_Constant.isChanged_Service = true;				
			}
			CanceChecked_Rad();
			radiobtn.setChecked(true);
			index_radiobox = tag_id;
			GetServices(index_radiobox);
			if(tag_id ==0 || tag_id==4){
				Enable_SServices(10);
				Postal_Constant.type_flat_rate=0;
			}
		}
	};

	// Select Flat Rate by RadioButton
	private OnClickListener Radiobtn2_Click = new OnClickListener() {
		// Always leaves the toggle checked; it is turned off only by re-clicking the service, by
		// CanceChecked_Rad or by Disable_SServices(16). For First Class it switches to flat mode
		// (flag_1sclass 4, weight type 2), greys registered, certified and COD, enables
		// confirmation and asks which flat type. For tag 4 it sets type 1, clears COD, insurance
		// and confirmation, and loads the other-rate value once while rate_other is still 0.
		public void onClick(View v) {
			if (index_radiobox == 0) {
				firstclass_item = 4;
				Postal_Constant.flag_1sclass = 4;
				Postal_Constant.type_weight = 2;
				Disable_SServices(17);
				Enable_SServices(2);
				showDialog(6);
			} else if (index_radiobox == 4) {
				Enable_SServices(3);
				chbox3.setChecked(false);
				chbox4.setChecked(false);
				chbox5.setChecked(false);
				flag_checkbox[2] = false;
				flag_checkbox[3] = false;
				flag_checkbox[4] = false;
				Disable_SServices(10);
				Postal_Constant.type_flat_rate = 1;
				if (Postal_Constant.rate_other == 0.0f) {
					sql_access.GetRate_Other();
				}
			}
			rad6.setChecked(true);
		}
	};

	// Click button to select Flat Rate by CheckBox
	private OnClickListener Radiobtn_btn2_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same as Radiobtn2_Click, except the toggle is checked before the service-specific
			// work because the button does not toggle it.
			rad6.setChecked(true);
			if (index_radiobox == 0) {
				firstclass_item = 4;
				Postal_Constant.flag_1sclass = 4;
				Postal_Constant.type_weight = 2;
				Disable_SServices(17);
				Enable_SServices(2);
				showDialog(6);
			} else if (index_radiobox == 4) {
				Enable_SServices(3);
				chbox3.setChecked(false);
				chbox4.setChecked(false);
				chbox5.setChecked(false);
				flag_checkbox[2] = false;
				flag_checkbox[3] = false;
				flag_checkbox[4] = false;
				Disable_SServices(10);
				Postal_Constant.type_flat_rate = 1;
				if (Postal_Constant.rate_other == 0.0f) {
					sql_access.GetRate_Other();
				}
			}
		}
	};
	// Checkbox for Special Services
	private OnClickListener CheckBox_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// A box that was on is being turned off, so Restore_Flag lifts the limits it imposed;
			// a box turned on opens its amount dialog or fetches its fee. The dialog's Cancel or
			// an empty amount later clears the flag again.
			int tag_id = Integer.parseInt("" + v.getTag());
			CheckBox box = (CheckBox) v;
			if (flag_checkbox[tag_id]) {
				Restore_Flag(tag_id);
				flag_checkbox[tag_id] = false;
			} else {
				Open_EnterDialog(tag_id);
				flag_checkbox[tag_id] = true;
			}
		}
	};

	// Click button to set value of CheckBox
	private OnClickListener CheckBoxBtn_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The label button must toggle the checkbox itself and then follow the same on/off
			// path as CheckBox_Click.
			int tag_id = Integer.parseInt("" + v.getTag());
			CheckBox ch = (CheckBox) findViewById(ID_checkbox[tag_id]);
			if (ch.isChecked()) {
				ch.setChecked(false);
				Restore_Flag(tag_id);
				flag_checkbox[tag_id] = false;
			} else {
				ch.setChecked(true);
				Open_EnterDialog(tag_id);
				flag_checkbox[tag_id] = true;
			}
		}
	};
	
	// Clear the text of EditText
	private OnClickListener ClearText = new OnClickListener() {
		// Tapping a ZIP or zone field empties it so a new value can be typed without deleting the
		// old one.
		public void onClick(View v) {
			EditText tv = (EditText) v;
			tv.setText("");
		}
	};
	
	private OnClickListener ChangeZip_Click = new OnClickListener() {
		public void onClick(View v) {
			// step 2 routes the dialog's OK to CheckZIP.
			flagClick_setzip=true;
			step=2;
			showDialog(2);
		}		
	};
	private OnClickListener Done_Click = new OnClickListener() {
		public void onClick(View v) {
			// The service index is written only when one is selected, so an earlier saved service
			// is kept otherwise. Checked boxes are saved as a comma list, for example boxes 0 and
			// 3 give "0,3,". The trailing comma is harmless because String.split drops trailing
			// empty strings when GetDefaultValue reads it back.
			SharedPreferences.Editor config = getSharedPreferences("App_config", MODE_PRIVATE).edit();
			if(index_radiobox != -1){
				config.putInt("rad_domestic", index_radiobox);
			}
			String index_chbox="";
			for(int i=0;i<ID_checkbox.length;i++){
				CheckBox ch= (CheckBox)findViewById(ID_checkbox[i]);
				if(ch.isChecked()){
					index_chbox+=i+",";
				}
			}
			if(index_chbox != ""){
				config.putString("chbox_domestic", index_chbox);
			}else{
				config.putString("chbox_domestic", "");
			}
			config.commit();
			// The caller receives result code 54322 after the preferences are committed.
			setResult(54322);
			DomesticActivity.this.finish();
		}		
	};
	
	// Click Button to enter Information
	private DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener() {
		// Shared by the ZIP dialog, the three amount dialogs and the invalid-zone alert; which
		// input is read depends only on step, so a wrong step reads the wrong view.
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog alertDialog = (AlertDialog) dialog;

			switch (step) {
			case 2:
				CheckZIP(alertDialog);
				break;
			case 3:
				// Registered amount: an empty entry cancels the service. Above 25000 a prompt
				// reopens this dialog. Otherwise the fee is looked up for the amount, certified
				// and insurance are greyed, and the amount is kept in array_amount[0].
				tv_amount = (EditText) alertDialog
						.findViewById(R.id.exittxt_amount);
				String amount = tv_amount.getText().toString();
				
				if (amount.equals("")) {
					chbox1.setChecked(false);
					flag_checkbox[0] = false;
				} else {
					if (Float.parseFloat(amount) > 25000) {
						OpenPrompt(1);
					} else {
						sql_access.GetSS_Rate("Registered", 1,Float.parseFloat(amount));
						Disable_SServices(1);
						Postal_Constant.array_amount[0] = amount;
						Log.d("Rate",""+Postal_Constant.rate_registered);
					}
				}
				break;
			case 4:
				// COD amount: empty or "0" cancels COD, and anything above max_CodAmount reopens
				// the dialog through a prompt. When registered is also checked, a fixed row from
				// tblSpecialServices is used instead of the amount-based COD table. The amount is
				// kept in array_amount[1] for later comparison with insurance.
				tv_amount = (EditText) alertDialog
						.findViewById(R.id.exittxt_amount);
				String cod_amount = tv_amount.getText().toString();
				if (cod_amount.equals("") || cod_amount.equals("0")) {
					chbox3.setChecked(false);
					flag_checkbox[2] = false;
				} else {
					if (Float.parseFloat(cod_amount) > Postal_Constant.max_CodAmount) {
						OpenPrompt(2);
					} else {			
						if(chbox1.isChecked()){
							sql_access.GetSS_Rate("tblSpecialServices", 7, "specialnumber=3");
						}else{
							sql_access.GetSS_Rate("COD", 3, Float.parseFloat(cod_amount));
						}
						Disable_SServices(3);
						Postal_Constant.array_amount[1] = cod_amount;
						Log.d("Rate",""+Postal_Constant.rate_cod);
					}
				}

				break;
			case 5:
				// Insured amount, capped at 1000 when COD is on and 5000 otherwise.
				tv_amount = (EditText) alertDialog
						.findViewById(R.id.exittxt_amount);
				String ins_amount=tv_amount.getText().toString();
				if(ins_amount.equals("") || ins_amount.equals("0")){
					chbox4.setChecked(false);
					flag_checkbox[3] = false;
				}else{
					if(Float.parseFloat(ins_amount)>Postal_Constant.max_InsuredAmount ){
						OpenPrompt(3);
					}else{
						// With COD on, no insurance fee is looked up, but the COD fee is
						// re-fetched at the higher insured value; for example COD 100 with
						// insurance 300 prices COD at 300. Restore_Flag reprices COD at its own
						// amount when insurance is removed.
						if (chbox3.isChecked()) {
							if(Float.parseFloat(ins_amount)>Float.parseFloat(Postal_Constant.array_amount[1])){
								sql_access.GetSS_Rate("COD", 3, Float.parseFloat(ins_amount));						
								Log.d("Rate_COD",""+Postal_Constant.rate_cod);
							}
							
						}else{
							// The insurance table depends on the service: tags 4 and 5 use
							// InsuredEMS, First Class with the flat toggle uses InsdOthers, and
							// every other service uses InsuredMail.
							if(index_radiobox == 4 || index_radiobox == 5){
								sql_access.GetSS_Rate("InsuredEMS", 4,Float.parseFloat(ins_amount));		
							}else{
								if(index_radiobox == 0 && rad6.isChecked()){
									sql_access.GetSS_Rate("InsdOthers", 4,Float.parseFloat(ins_amount));
								}else{
									sql_access.GetSS_Rate("InsuredMail", 4,Float.parseFloat(ins_amount));
								}						
							}
						}
						Disable_SServices(4);
						Postal_Constant.array_amount[2]=ins_amount;
						Log.d("Rate", ""+Postal_Constant.rate_insured);
					}
				}					
				break;
			case 20: // Enter wrong ZIP
				// The ZIP dialog is removed before it is shown again so onCreateDialog rebuilds it
				// and refills the fields from the stored prefixes.
				removeDialog(2);
				step = 2;
				showDialog(2);
				break;
			}
		}
	};

	// Click Button to Cancel
	private DialogInterface.OnClickListener Cancel = new DialogInterface.OnClickListener() {
		// Cancelling an amount dialog unchecks the special service that opened it and clears its
		// flag; cancelling the ZIP dialog only drops the Set ZIP marker.
		public void onClick(DialogInterface dialog, int which) {
			flagClick_setzip = false;
			switch (step) {
			case 3:
				chbox1.setChecked(false);
				flag_checkbox[0] = false;
				break;
			case 4:
				chbox3.setChecked(false);
				flag_checkbox[2] = false;
				break;
			case 5:
				chbox4.setChecked(false);
				flag_checkbox[3] = false;
				break;
			}
		}
	};

	/*********************** Function ***************************/
	private void GetServices(int index) {
		// The flat-rate toggle is greyed and unchecked here, and the click listeners re-enable it
		// afterwards for tags 0 and 4. Zone-priced services (1, 4, 6, 7) open the ZIP dialog. Tags
		// 2 and 3 load a single weight table directly, and tag 5 loads one rate, so none of those
		// three asks for ZIPs.
		if (index != 0 || index != 4) {
			Disable_SServices(16);
			Postal_Constant.type_flat_rate = 0;
		}
		switch (index) {
		case 0: // First Class
			// Two limits are read: the heaviest row that has a letter rate, and the heaviest First
			// Class row. With limits of 3.5 and 13 oz, a 5 oz item gets firstclass_item 2, so
			// letters are not offered, while a 14 oz item goes to flat mode and the ZIP dialog.
			float maxoz_letter = sql_access.GetSingleValue("FirstClass", "where rateletters>0 order by wtoz desc  Limit 1", "wtoz");
			float maxoz_firstclass = sql_access.GetSingleValue("FirstClass", "order by wtoz desc  Limit 1", "wtoz");
			Postal_Constant.max_woz_letter = maxoz_letter;
			Postal_Constant.max_woz_firstclass = maxoz_firstclass;

			if (scaleweight_oz > maxoz_firstclass) {
				step = 2;
				showDialog(2);
				firstclass_item = 4;
				Postal_Constant.flag_1sclass = 4;
				Postal_Constant.type_weight = 2;
			} else {
				Postal_Constant.type_weight=1;
				if (scaleweight_oz > maxoz_letter) {
					firstclass_item = 2;					
					Disable_SServices(10);
				} else {
					firstclass_item = 1;
					Disable_SServices(10);
				}
				// Dialog 1 is built only on its first showDialog, so the item list chosen from
				// firstclass_item at that time is reused on later shows.
				showDialog(1);
			}
			break;
		case 1: // Parcel Post
			Postal_Constant.type_weight=2;
			// Code 11 greys registered and certified; code 12, used for tags 4 and 5, greys
			// confirmation as well.
			Disable_SServices(11);
			step = 2;
			showDialog(2);
			break;
		case 2: // Media Mail
			Postal_Constant.type_weight=2;			
			sql_access.GetDataFromDB("MediaMail", "wt,rate");
			StringBuilder ss_1=new StringBuilder();
			StringBuilder ss_2=new StringBuilder();
			for(int i=0;i<Postal_Constant.weight_rate.length;i++){
				ss_1.append(Postal_Constant.weight_rate[i]+" | ");
				ss_2.append(Postal_Constant.rate_weight[i]+" | ");
			}
			Log.d("weight", ss_1.toString());
			Log.d("weight_rate", ss_2.toString());
			Disable_SServices(11);
			break;
		case 3: // Library Mail
			Postal_Constant.type_weight=2;
			sql_access.GetDataFromDB("LibraryMail", "wt,rate");
			StringBuilder ss_3=new StringBuilder();
			StringBuilder ss_4=new StringBuilder();
			for(int i=0;i<Postal_Constant.weight_rate.length;i++){
				ss_3.append(Postal_Constant.weight_rate[i]+" | ");
				ss_4.append(Postal_Constant.rate_weight[i]+" | ");
			}
			Log.d("weight", ss_3.toString());
			Log.d("weight_rate", ss_4.toString());
			Disable_SServices(11);
			break;
		case 4: // Express Mail
			Postal_Constant.type_weight=2;
			Disable_SServices(12);
			step = 2;
			showDialog(2);
			break;
		case 5: // Express Flat
			Postal_Constant.type_weight=2;
			sql_access.GetRate_Other();
			Disable_SServices(12);
			
			break;
		case 6:
			Postal_Constant.type_weight=2;			
			Disable_SServices(11);
			step = 2;
			showDialog(2);
			break;
		case 7: // Bound Printed Matter
			Postal_Constant.type_weight=2;
			Disable_SServices(11);
			step = 2;
			showDialog(2);
			break;
		}
	}

	// Enable & Disable CheckBox
	private void Restore_Flag(int flag) {
		// Called when special service flag is switched off. It re-enables what that service had
		// greyed and unchecks services that cannot stay without it; for example, removing
		// registered also drops COD and confirmation. Confirmation stays greyed for First Class
		// unless it is in flat mode (flag_1sclass 4).
		switch (flag) {
		case 0:
			Enable_SServices(1);
			if (Postal_Constant.flag_1sclass != 4)
				Disable_SServices(10);
			chbox3.setChecked(false);
			chbox5.setChecked(false);
			flag_checkbox[2] = false;
			flag_checkbox[4] = false;
			break;
		case 1:
			Enable_SServices(1);
			if (Postal_Constant.flag_1sclass != 4)
				Disable_SServices(10);
			chbox5.setChecked(false);
			flag_checkbox[4] = false;
			break;
		case 2:
			if (!chbox1.isChecked()) {
				if (index_radiobox == 0) {
					Enable_SServices(1);
					if (Postal_Constant.flag_1sclass != 4)
						Disable_SServices(10);
				}
				chbox4.setChecked(false);
				chbox5.setChecked(false);
				flag_checkbox[3] = false;
				flag_checkbox[4] = false;
			}
			if(index_radiobox ==4 || index_radiobox ==5){
				Disable_SServices(10);
			}
			break;
		case 3: // COD
			if (!chbox3.isChecked()) {
				if (index_radiobox == 0) {
					if(!rad6.isChecked()){
						Enable_SServices(1);
						if (Postal_Constant.flag_1sclass != 4)
							Disable_SServices(10);
					}
				} else {
					Enable_SServices(3);
				}
				chbox5.setChecked(false);
				flag_checkbox[4] = false;
			}else{
				// Insurance removed while COD stays: if the insured amount had raised the COD fee,
				// COD is repriced at its own amount from array_amount[1].
				if( Float.parseFloat(Postal_Constant.array_amount[1])< Float.parseFloat(Postal_Constant.array_amount[2])){
					sql_access.GetSS_Rate("COD", 3,Float.parseFloat(Postal_Constant.array_amount[1]));
				}				
			}
			break;
		case 4:
			// Restricted delivery only re-enables other services when no other special service
			// remains checked.
			if (!chbox1.isChecked() && !chbox2.isChecked()
					&& !chbox3.isChecked() && !chbox4.isChecked()) {
				if (index_radiobox == 0) {
					if(rad6.isChecked()){
						Enable_SServices(5);
					}else{
						Enable_SServices(1);
						if (Postal_Constant.flag_1sclass != 4)
							Disable_SServices(10);
					}
				} else {
					if (index_radiobox == 4 && index_radiobox == 5) {
					} else {
						Enable_SServices(4);
					}
				}
			}
			break;
		}
	}

	// Click Enter Dialog
	private void Open_EnterDialog(int index) {
		
		// Registered, COD and insurance need an amount, so their dialog is opened with step set
		// first; certified and restricted only fetch a fixed fee. Each fee is read from the
		// database only while its Postal_Constant value is still 0.
		switch (index) {
		case 0: // Registered
			step = 3;
			showDialog(3);
			break;
		case 1: // Certified
			if (Postal_Constant.rate_certified == 0.0f) {
				sql_access.GetSS_Rate("tblSpecialServices", 2,"specialservice='Certified'");
				Log.d("Rate", ""+Postal_Constant.rate_certified);
			} else {
				Log.d("Rate", "certified:" + Postal_Constant.rate_certified);
			}
			Disable_SServices(2);
			break;
		case 2: // COD
			step = 4;
			showDialog(4);
			break;
		case 3: // Ins
			step = 5;
			// Removing the cached insurance dialog forces its cap text to be rebuilt, because the
			// cap changes with COD (1000 with it, 5000 without).
			removeDialog(5);
			showDialog(5);
			break;
		case 4: // Restricted or Adult
			// Restricted delivery uses a different fee row when another special service is
			// checked. When it is the only one, registered, COD and insurance are greyed and
			// confirmation is re-enabled.
			if (chbox1.isChecked() || chbox2.isChecked()
					|| chbox3.isChecked() || chbox4.isChecked()) {

				if (Postal_Constant.rate_receipt2 == 0.0f) {
					sql_access.GetSS_Rate("tblSpecialServices", 6,"specialnumber=5");
					Log.d("Rate", ""+Postal_Constant.rate_receipt2);
				} else {
					Log.d("Rate", "receipt2:" + Postal_Constant.rate_receipt2);
				}
			} else {
				if (Postal_Constant.rate_receipt1 == 0.0f) {
					sql_access.GetSS_Rate("tblSpecialServices", 5,"specialnumber=4");
					Log.d("Rate", "" + Postal_Constant.rate_receipt1);
				} else {
					Log.d("Rate", "receipt1:" + Postal_Constant.rate_receipt1);
				}
				Disable_SServices(2);
			}
			Disable_SServices(5);
			break;
		}
	}

	// Get config information
	private void GetDefaultValue() {
		// Rebuilds the screen from the saved preferences without calling GetServices, so no dialog
		// opens and no table is loaded. The flat-rate state comes from the static
		// Postal_Constant.type_flat_rate, so it outlives this activity within the same process.
		// With no saved service every special service and the flat toggle stay greyed until one is
		// picked.
		SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
		int rad_index =config.getInt("rad_domestic", -1);
		index_radiobox=rad_index;
		
		String chbox_index = config.getString("chbox_domestic", "");
		if (rad_index != -1) {
			RadioButton radiobtn = (RadioButton) findViewById(ID_rad[rad_index]);
			radiobtn.setChecked(true);
			switch(rad_index){
			case 0:
				if(Postal_Constant.flag_1sclass != 4)
					Disable_SServices(10);
				break;
			case 4:
			case 5:
				Disable_SServices(12);
				break;
			default:
				Disable_SServices(11);
				break;
			}
			if(rad_index ==0 || rad_index==4){
				Enable_SServices(10);
			}else{
				Disable_SServices(16);
			}
			if(Postal_Constant.type_flat_rate == 0)
				rad6.setChecked(false);
			else
				rad6.setChecked(true);
		} else {
			Disable_SServices(15);
			Disable_SServices(16);
		}
		// Done_Click writes indexes in ascending order, so by the time index 4 (restricted) is
		// restored the other boxes are already checked and its test sees them.
		if (!"".equals(chbox_index)) {
			String[] str_index = chbox_index.split(",");
			for (int i = 0; i < str_index.length; i++) {
				int tag = Integer.parseInt(str_index[i]);
				CheckBox ch = (CheckBox) findViewById(ID_checkbox[tag]);
				ch.setChecked(true);
				flag_checkbox[tag]=true;
				switch(tag){
				case 0:
					Disable_SServices(1);
					break;
				case 1:
					Disable_SServices(2);
					break;
				case 2:
					Disable_SServices(3);
					break;
				case 3:
					Disable_SServices(4);
					break;
				case 4:
					if (!chbox1.isChecked() && !chbox2.isChecked()
							&& !chbox3.isChecked() && !chbox4.isChecked()) {
						Disable_SServices(2);
					}
					Disable_SServices(5);
					break;
				}
			}
			
		}
		// First Class in flat mode re-applies the flat-rate limits after the checkbox loop, since
		// the loop may have changed which services are enabled.
		if(rad_index == 0 && Postal_Constant.type_flat_rate != 0){
			Disable_SServices(17);
			Enable_SServices(2);
		}

	}

	// Cancel All Selection
	private void CanceChecked_Rad() {
		// Resets all selection state and re-enables every special service; the caller then checks
		// the new service and GetServices applies that service's limits.
		rad1.setChecked(false);
		rad2.setChecked(false);
		rad3.setChecked(false);
		rad4.setChecked(false);
		rad5.setChecked(false);
		rad6.setChecked(false);
		rad7.setChecked(false);
		rad8.setChecked(false);
		chbox1.setChecked(false);
		chbox2.setChecked(false);
		chbox3.setChecked(false);
		chbox4.setChecked(false);
		chbox5.setChecked(false);
		flag_checkbox[0] = false;
		flag_checkbox[1] = false;
		flag_checkbox[2] = false;
		flag_checkbox[3] = false;
		flag_checkbox[4] = false;
		Enable_SServices(1);
	}

	/**
	 * Each code greys a set of special-service checkboxes together with their label buttons. Codes
	 * 1, 2 and 3 then re-enable confirmation. Codes 3, 4 and 5 act only while the named services
	 * are unchecked. Code 4 also greys confirmation for plain First Class. Code 16 greys and
	 * unchecks the flat-rate toggle.
	 */
	private void Disable_SServices(int flag) {
		switch (flag) {
		case 1:
			chbox2.setEnabled(false);
			chbox4.setEnabled(false);
			btn10.setEnabled(false);
			btn10.setTextColor(Color.GRAY);
			btn12.setEnabled(false);
			btn12.setTextColor(Color.GRAY);
			Enable_SServices(2);
			break;
		case 2:
			chbox1.setEnabled(false);
			chbox3.setEnabled(false);
			chbox4.setEnabled(false);
			btn9.setEnabled(false);
			btn11.setEnabled(false);
			btn12.setEnabled(false);
			btn9.setTextColor(Color.GRAY);
			btn11.setTextColor(Color.GRAY);
			btn12.setTextColor(Color.GRAY);
			Enable_SServices(2);
			break;
		case 3:
			if (!chbox1.isChecked()) {
				chbox1.setEnabled(false);
				chbox2.setEnabled(false);
				btn9.setEnabled(false);
				btn10.setEnabled(false);
				btn9.setTextColor(Color.GRAY);
				btn10.setTextColor(Color.GRAY);
				Enable_SServices(2);
			}
			break;
		case 4:
			if (!chbox3.isChecked()) {
				chbox1.setEnabled(false);
				chbox2.setEnabled(false);
				chbox3.setEnabled(false);
				btn9.setEnabled(false);
				btn10.setEnabled(false);
				btn11.setEnabled(false);
				btn9.setTextColor(Color.GRAY);
				btn10.setTextColor(Color.GRAY);
				btn11.setTextColor(Color.GRAY);
				if (index_radiobox == 0
						&& Postal_Constant.flag_1sclass != 4) {
					chbox5.setEnabled(false);
					btn13.setEnabled(false);
					btn13.setTextColor(Color.GRAY);
				}
			}
			break;
		case 5:
			if (!chbox1.isChecked() && !chbox2.isChecked()
					&& !chbox3.isChecked() && !chbox4.isChecked()) {
				chbox1.setEnabled(false);
				chbox2.setEnabled(false);
				chbox3.setEnabled(false);
				chbox4.setEnabled(false);
				btn9.setEnabled(false);
				btn10.setEnabled(false);
				btn11.setEnabled(false);
				btn12.setEnabled(false);
				btn9.setTextColor(Color.GRAY);
				btn10.setTextColor(Color.GRAY);
				btn11.setTextColor(Color.GRAY);
				btn12.setTextColor(Color.GRAY);
			}
			break;
		case 10: // Disable Confirm of First Class
			chbox5.setEnabled(false);
			btn13.setEnabled(false);
			btn13.setTextColor(Color.GRAY);
			break;
		case 11:
			chbox1.setEnabled(false);
			chbox2.setEnabled(false);
			btn9.setEnabled(false);
			btn10.setEnabled(false);
			btn9.setTextColor(Color.GRAY);
			btn10.setTextColor(Color.GRAY);
			break;
		case 12: // Disable Confirm of Express Mail Services
			chbox1.setEnabled(false);
			chbox2.setEnabled(false);
			btn9.setEnabled(false);
			btn10.setEnabled(false);
			btn9.setTextColor(Color.GRAY);
			btn10.setTextColor(Color.GRAY);
			chbox5.setEnabled(false);
			btn13.setEnabled(false);
			btn13.setTextColor(Color.GRAY);
			break;
		case 15: // Disable Special Services
			chbox1.setEnabled(false);
			chbox2.setEnabled(false);
			chbox3.setEnabled(false);
			chbox4.setEnabled(false);
			chbox5.setEnabled(false);
			btn9.setEnabled(false);
			btn10.setEnabled(false);
			btn11.setEnabled(false);
			btn12.setEnabled(false);
			btn13.setEnabled(false);
			btn9.setTextColor(Color.GRAY);
			btn10.setTextColor(Color.GRAY);
			btn11.setTextColor(Color.GRAY);
			btn12.setTextColor(Color.GRAY);
			btn13.setTextColor(Color.GRAY);
			break;
		case 16:
			btn6.setEnabled(false);
			rad6.setEnabled(false);
			btn6.setTextColor(Color.GRAY);
			rad6.setChecked(false);
			break;
		case 17: // Disable special service for flat rate
			chbox1.setEnabled(false);
			chbox2.setEnabled(false);
			chbox3.setEnabled(false);
			btn9.setEnabled(false);
			btn10.setEnabled(false);
			btn11.setEnabled(false);
			btn9.setTextColor(Color.GRAY);
			btn10.setTextColor(Color.GRAY);
			btn11.setTextColor(Color.GRAY);
			break;
		}
	}

	/**
	 * Counterpart of Disable_SServices: each code enables a set of checkboxes and buttons and sets
	 * their text back to white. Code 10 enables the flat-rate toggle without checking it.
	 */
	private void Enable_SServices(int flag) {
		switch (flag) {
		case 1:
			chbox1.setEnabled(true);
			chbox2.setEnabled(true);
			chbox3.setEnabled(true);
			chbox4.setEnabled(true);
			chbox5.setEnabled(true);
			btn9.setEnabled(true);
			btn10.setEnabled(true);
			btn11.setEnabled(true);
			btn12.setEnabled(true);
			btn13.setEnabled(true);
			btn9.setTextColor(Color.WHITE);
			btn10.setTextColor(Color.WHITE);
			btn11.setTextColor(Color.WHITE);
			btn12.setTextColor(Color.WHITE);
			btn13.setTextColor(Color.WHITE);
			break;
		case 2: // Enable Confirm of Parcel Post
			chbox5.setEnabled(true);
			btn13.setEnabled(true);
			btn13.setTextColor(Color.WHITE);
			break;
		case 3:
			chbox3.setEnabled(true);
			btn11.setEnabled(true);
			btn11.setTextColor(Color.WHITE);
			break;
		case 4:
			chbox3.setEnabled(true);
			chbox4.setEnabled(true);
			btn11.setEnabled(true);
			btn12.setEnabled(true);
			btn11.setTextColor(Color.WHITE);
			btn12.setTextColor(Color.WHITE);
			break;
		case 5:
			chbox4.setEnabled(true);
			chbox5.setEnabled(true);
			btn12.setEnabled(true);
			btn13.setEnabled(true);
			btn12.setTextColor(Color.WHITE);
			btn13.setTextColor(Color.WHITE);
			break;
		case 10:
			btn6.setEnabled(true);
			rad6.setEnabled(true);
			btn6.setTextColor(Color.WHITE);
			break;
		}
	}

	/**
	 * Called once per id until removeDialog is used, after which the dialog is cached; ids not
	 * listed return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog_return = null;
		switch (id) {
		case 1:// First Class Dialog
			AlertDialog.Builder dialog11 = new AlertDialog.Builder(this);
			dialog11.setTitle(R.string.fun_1st_class);
			if (firstclass_item == 1) {
				// Each choice loads the weight and rate columns for that item into
				// Postal_Constant.weight_rate and rate_weight and records the item as flag_1sclass
				// 1, 2 or 3 (letters, flats, parcels).
				dialog11.setItems(R.array.first_class1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: // Letters
									sql_access.GetDataFromDB("FirstClass", "wtoz,rateLetters");
									Postal_Constant.flag_1sclass = 1;
									break;
								case 1: // Flats
									sql_access.GetDataFromDB("FirstClass", "wtoz,rateFlats");
									Postal_Constant.flag_1sclass = 2;
									break;
								case 2: // Parcels
									sql_access.GetDataFromDB("FirstClass", "wtoz,rateParcels");
									Postal_Constant.flag_1sclass = 3;
									break;
								}
								StringBuilder ss_1=new StringBuilder();
								StringBuilder ss_2=new StringBuilder();
								for(int i=0;i<Postal_Constant.weight_rate.length;i++){
									ss_1.append(Postal_Constant.weight_rate[i]+" | ");
									ss_2.append(Postal_Constant.rate_weight[i]+" | ");
								}
								Log.d("weight", ss_1.toString());
								Log.d("weight_rate", ss_2.toString());
							}
						});
				dialog11.create();
			} else {
				dialog11.setItems(R.array.first_class2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: // Flats
									sql_access.GetDataFromDB("FirstClass", "wtoz,rateFlats");
									Postal_Constant.flag_1sclass = 2;
									break;
								case 1: // Parcels
									sql_access.GetDataFromDB("FirstClass", "wtoz,rateParcels");
									Postal_Constant.flag_1sclass = 3;
									break;
								}
								StringBuilder ss_1=new StringBuilder();
								StringBuilder ss_2=new StringBuilder();
								for(int i=0;i<Postal_Constant.weight_rate.length;i++){
									ss_1.append(Postal_Constant.weight_rate[i]+" | ");
									ss_2.append(Postal_Constant.rate_weight[i]+" | ");
								}
								Log.d("weight", ss_1.toString());
								Log.d("weight_rate", ss_2.toString());
							}
						});
			}
			dialog_return = dialog11.create();
			break;
		case 2:// Enter origin and destination ZIP
			LayoutInflater factory = LayoutInflater.from(this);
			step = 2;
			final View textEntryView = factory.inflate(R.layout.lay_zip, null);
			EditText tv = (EditText) textEntryView.findViewById(R.id.txt_originzip);
			EditText tv2 = (EditText) textEntryView.findViewById(R.id.txt_des_zip);
			tv.setOnClickListener(ClearText);
			tv2.setOnClickListener(ClearText);
			tv2.setFocusable(true);  
			tv2.setFocusableInTouchMode(true);  
			tv2.requestFocus();  
			// Stored prefixes are integers, so leading zeros are restored for display: 7 shows as
			// "007" and 45 as "045"; 0 means no prefix is stored and the field is left empty.
			if(Postal_Constant.origin_zip != 0){
				if (Postal_Constant.origin_zip < 10){
					tv.setText("00"+Postal_Constant.origin_zip);
				}else{
					if (Postal_Constant.origin_zip < 100) {
						tv.setText("0" + Postal_Constant.origin_zip);
					} else {
						tv.setText("" + Postal_Constant.origin_zip);
					}
				}
			}
			if(Postal_Constant.destination_zip != 0){
				if(Postal_Constant.destination_zip <10){
					tv2.setText("00" + Postal_Constant.destination_zip);
				}else{
					if (Postal_Constant.destination_zip <100) {
						tv2.setText("0" + Postal_Constant.destination_zip);
					} else {
						tv2.setText("" + Postal_Constant.destination_zip);
					}
				}
			}
			

			AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
			dialog2.setTitle(R.string.str_enterzip);
			dialog2.setView(textEntryView);
			dialog2.setPositiveButton("OK", OK);
			dialog2.setNegativeButton("Cancel", Cancel);
			dialog_return = dialog2.create();
			break;
		case 3: // Enter Registered Number
		case 4: // Enter COD Number
		case 5: // Enter Insurance Number
			factory = LayoutInflater.from(this);

			final View Entryamount = factory.inflate(R.layout.enter_amount,
					null);
			TextView tv3 = (TextView) Entryamount.findViewById(R.id.txt_amount);

			switch (id) {
			case 3:
				step = 3;
				tv3.setText(R.string.amount_register);
				break;
			case 4:
				step = 4;
				// The COD cap is read once from the highest "to" bound in the COD table.
				// setScale(2, 4) rounds half up to two decimals, so a cap of 1000 shows as
				// 1000.00.
				if (Postal_Constant.max_CodAmount == 0.0f) {
					sql_access.GetMax_Amount("COD", 3, " order by [to] desc Limit 1");
					Log.d("Max_Amount",""+Postal_Constant.max_CodAmount);
				}else{
					Log.d("OLDMax_Amount",""+Postal_Constant.max_CodAmount);
				}
				BigDecimal b = new BigDecimal(Postal_Constant.max_CodAmount);
				String mess_content = getString(R.string.amount_cod)+ b.setScale(2, 4) + " )";
				tv3.setText(mess_content);
				break;
			case 5:
				step = 5;
				// The insurance cap depends on whether COD is selected, which is why
				// Open_EnterDialog removes this dialog before each show.
				if(flag_checkbox[2]){
					Postal_Constant.max_InsuredAmount = 1000.0f;
				}else{
					Postal_Constant.max_InsuredAmount = 5000.0f;
				}
				BigDecimal b2 = new BigDecimal(Postal_Constant.max_InsuredAmount);
				String mess_content2 = getString(R.string.amount_insured) + b2.setScale(2, 4) + " )";
				tv3.setText(mess_content2);
				break;
			}

			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.title_Enteramount);
			dialog.setView(Entryamount);
			dialog.setPositiveButton("OK", OK);
			dialog.setNegativeButton("Cancel", Cancel);
			dialog_return = dialog.create();
			break;
		case 6: // Flat rate service
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.strtitle_flat_rate);
			dialog.setItems(R.array.ary_Flat_rate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(Postal_Constant.rate_Flat == null){
						sql_access.GetRate_FlatEnv();	
					}
					// Flat types are numbered from 2 by list position (first item 2, second 3); 0
					// means no flat rate and 1 is the tag-4 flat option. Envelope flat rates are
					// loaded on first use while rate_Flat is null.
					Postal_Constant.type_flat_rate = which + 2;
				}
			});
			dialog_return = dialog.create();
			break;
		}

		return dialog_return;
	}

	
	/************************* Retrieve Zip Flat Rate *************************/
	// Click OK of Select zone
	private void CheckZone(AlertDialog alertDialog) {
		// Accepts a zone from 1 to 9. An empty or out-of-range value triggers the invalid-zone
		// alert through the handler. After Set ZIP, an unchanged zone with no service change
		// returns without reloading. Services whose rates do not depend on the zone stop after the
		// zone is stored.
		EditText tv = (EditText) alertDialog.findViewById(R.id.txt_originzip);
		String zip1 = tv.getText().toString().trim();
		if (zip1.equals("")) {
			msg1 = handler.obtainMessage();
			msg1.what = 1;
			handler.sendMessage(msg1);
		} else {
			if (Integer.parseInt(zip1) > 9 || Integer.parseInt(zip1) < 1) {
				msg1 = handler.obtainMessage();
				msg1.what = 1;
				handler.sendMessage(msg1);
			} else {
				if (flagClick_setzip) {
					flagClick_setzip = false;
					if (Postal_Constant.zip_area == Integer.parseInt(zip1) && Postal_Constant.isChanged_Service==false) {
						return;
					}
				}
				Postal_Constant.zip_area = Integer.parseInt(zip1);	
				if (index_radiobox == 2 || index_radiobox == -1 || index_radiobox == 3 || index_radiobox == 5
						||(index_radiobox == 0 && Postal_Constant.flag_1sclass != 4)) {
					return;
				}
				GetZoneArea();
			}
		}
	}

	// Click OK of Select ZIP
	private void CheckZIP(AlertDialog alertDialog) {
		// Both fields must be filled, otherwise nothing happens. The origin is cut or padded to
		// three digits ("12345" becomes "123", "7" becomes "007"), while the destination is only
		// cut. Either prefix outside 5 to 999 brings up the invalid-zone alert. The prefixes go
		// into snapshot fields and are copied to origin_zip and destination_zip only when
		// GetZipArea succeeds.
		EditText tv = (EditText) alertDialog.findViewById(R.id.txt_originzip);
		EditText tv2 = (EditText) alertDialog.findViewById(R.id.txt_des_zip);
		tv.setOnClickListener(ClearText); 
		tv2.setOnClickListener(ClearText);
		String zip1 = tv.getText().toString().trim();
		String zip2 = tv2.getText().toString();
		if (zip1.equals("") || zip2.equals("")) {

		} else {
			if (zip1.length() > 3) {
				zip1 = zip1.substring(0, 3);
			} else {
				if (zip1.length() == 1) {
					zip1 = "00" + zip1;
				} else {
					if (zip1.length() == 2) {
						zip1 = "0" + zip1;
					}
				}
			}
			if (zip2.length() > 3) {
				zip2 = zip2.substring(0, 3);
			}

			if (Integer.parseInt(zip1) > 999 || Integer.parseInt(zip1) < 5) {
				msg1 = handler.obtainMessage();
				msg1.what = 1;
				handler.sendMessage(msg1);
			} else {
				if (Integer.parseInt(zip2) > 999 || Integer.parseInt(zip2) < 5) {
					msg1 = handler.obtainMessage();
					msg1.what = 1;
					handler.sendMessage(msg1);
				} else {
					Postal_Constant.origin_zip_snap=Integer.parseInt(zip1);
					Postal_Constant.destination_zip_snap=Integer.parseInt(zip2);
					
					// A new origin needs its zone data downloaded before the destination zone can
					// be looked up; an unchanged origin goes straight to GetZipArea.
					if (Postal_Constant.origin_zip != Integer.parseInt(zip1)) {
						boolean invalidZIP = sql_access.ISInvalidZIP(Integer.parseInt(zip1));
						
						if (invalidZIP) {
							Toast.makeText(DomesticActivity.this,"Origin " + getString(R.string.zip_error2), Toast.LENGTH_LONG).show();
						} else {
							boolean flag = false;
							ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo info = connectivityManager.getActiveNetworkInfo();
							if (info != null)
								flag = info.isAvailable();
							if (!flag) {
								Toast.makeText(DomesticActivity.this,getString(R.string.str_no_network), Toast.LENGTH_LONG).show();
							} else {
								// info is not null here, since flag can only be true when it was
								// non-null.
								if (!info.isConnected()) {
									Toast.makeText(DomesticActivity.this,getString(R.string.no_connect_network), Toast.LENGTH_LONG).show();
								} else {
									// urlStr must be set before the thread starts because
									// HttpDownloader reads this field. The progress dialog is
									// closed by the handler when the thread reports back.
									urlStr = "http://www.zipdata.example/documents/zip/"+ zip1 + ".txt";
									pro_dia = new ProgressDialog(DomesticActivity.this);
									pro_dia.setMessage(getText(R.string.prostr_httpDown));
									pro_dia.show();
									new HttpDownloader().start();
								}
							}
						}
					} else {
						// Only zone-priced services need the lookup: tags 1, 4, 6 and 7, plus
						// First Class in flat mode.
						if (index_radiobox != 2 && index_radiobox != -1
								&& index_radiobox != 3 && index_radiobox != 5
								&& ( index_radiobox != 0 || Postal_Constant.flag_1sclass == 4 )  ) {	
							GetZipArea();
						}
					}
				}
			}
		}
	}

	/* Error Handler message define */
	Handler handler = new Handler() {
		// Created on the UI thread, so messages from HttpDownloader are handled there and may
		// touch views. Code 1 sets step 20 so the alert's OK reopens the ZIP dialog. Codes 1000,
		// 1001 and 1003 first close the progress dialog. Only 1001 continues, to GetZipArea. Code
		// 2 opens a zone entry dialog filled with the current zone.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1:
				step = 20;
				AlertDialog.Builder dialog3 = new AlertDialog.Builder(DomesticActivity.this);
				dialog3.setTitle("Invalid Zone");
				dialog3.setIcon(R.drawable.alert_dialog_icon);
				dialog3.setMessage(R.string.zone_error);
				dialog3.setPositiveButton("OK", OK);
				dialog3.show();
				break;
			case 1000:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(DomesticActivity.this,getString(R.string.error_Network),Toast.LENGTH_LONG).show();
				break;
			case 1001:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				GetZipArea();
				break;
			case 1003:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(DomesticActivity.this,getString(R.string.error_httpDown_file), Toast.LENGTH_LONG).show();
				break;
			case 2:
				step = 2;
				LayoutInflater factory = LayoutInflater
						.from(DomesticActivity.this);
				final View textEntryView = factory.inflate(R.layout.layout_zone, null);
				EditText tv = (EditText) textEntryView.findViewById(R.id.txt_originzip);
				tv.setOnClickListener(ClearText);
				tv.setText("" + Postal_Constant.zip_area);

				AlertDialog.Builder dialog2 = new AlertDialog.Builder(DomesticActivity.this);
				dialog2.setTitle(R.string.str_enterzone);
				dialog2.setView(textEntryView);
				dialog2.setPositiveButton("OK", OK);
				dialog2.setNegativeButton("Cancel", Cancel);
				dialog2.show();
				break;
			}

		}
	};

	/**
	 * Shows the limit for the amount type (1 registered, 2 COD, 3 insurance). Its OK reopens the
	 * same amount dialog, and step still holds that dialog's value, so OK routes correctly again.
	 */
	private void OpenPrompt(int type) {
		AlertDialog.Builder dia = new AlertDialog.Builder(this);
		dia.setTitle(getString(R.string.strPrompt_title));
		switch (type) {
		case 1:
			dia.setMessage(getString(R.string.strPrompt_register));
			break;
		case 2:
			BigDecimal b = new BigDecimal(Postal_Constant.max_CodAmount);
			dia.setMessage(getString(R.string.strPrompt_code) + " $"
					+ b.setScale(2, 4));
			break;
		case 3:
			BigDecimal b2 = new BigDecimal(Postal_Constant.max_InsuredAmount);
			dia.setMessage(getString(R.string.strPrompt_insured) + " $" + b2.setScale(2, 4));
			break;
		}
		prompt_step = type;
		dia.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (prompt_step) {
				case 1:
					showDialog(3);
					break;
				case 2:
					showDialog(4);
					break;
				case 3:
					showDialog(5);
					break;
				}
			}

		});
		dia.show();

	}
	/**
	 * Loads the weight column and the rate column named after the zone, for example zone 5 reads
	 * "wt,[5]" from the table for the selected service. It also clears isChanged_Service so a
	 * later Set ZIP with the same zone can be skipped. Services with no entry in the switch load
	 * nothing.
	 */
	public void GetZoneArea() {	
		Postal_Constant.isChanged_Service=false;
		int zip_area = Postal_Constant.zip_area; 
		switch (index_radiobox) {
		case 0: // First Class		 
			sql_access.GetDataByZIP("Priority", "wt,["+zip_area+"]");
			break;
		case 1: // Parcel Post		 
			sql_access.GetDataByZIP("Packages", "wt,["+zip_area+"]");
			break;
		case 4: // Express Mail
			sql_access.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
			break;
		case 6:
			sql_access.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
			break;
		case 7: // Bound Printed Matter
			sql_access.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
			break;

		}
		StringBuilder ss_1=new StringBuilder();
		StringBuilder ss_2=new StringBuilder();
		if(Postal_Constant.weight_rate != null){
			for(int i=0;i<Postal_Constant.weight_rate.length;i++){
				ss_1.append(Postal_Constant.weight_rate[i]+" | ");
				ss_2.append(Postal_Constant.rate_weight[i]+" | ");
			}
			Log.d("weight", ss_1.toString());
			Log.d("weight_rate", ss_2.toString());
		}else{
			return;
		}	
	}
	/******************  HTTP File ************************/
	public String urlStr;

	/**
	 * Reads the downloaded file line by line, keeping each "a,b" pair as a ZIPCode. The first line
	 * that does not split into exactly two fields stops reading and reports a file error (1003). A
	 * file read to the end is saved with the origin snapshot as key. Success sends 1001 and a
	 * failed save sends 1003. Any exception, such as a connection or read failure, sends 1000.
	 */
	class HttpDownloader extends Thread {
		private URL url = null;

		public void run() {
			StringBuffer sb = new StringBuffer();
			BufferedReader buffer=null;
			try {
				url = new URL(urlStr);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				if (ZIPLists == null) {
					ZIPLists = new ArrayList<ZIPCode>();
				} else {
					ZIPLists.clear();
				}
				String line=null;
				boolean flag;
				while(true){
					line=buffer.readLine();		
					if(line == null)
						break;
					sb.append(line+" | ");
					String[] ss = line.split(",");
					if (ss.length == 2) {
						ZIPCode zipcode = new ZIPCode(ss[0], ss[1]);
						ZIPLists.add(zipcode);
					} else {
						break;
					}
				}
				// line is null only when the loop ended at end of file, not at a malformed line.
				if (line == null) {
					flag = sql_access.AddZIPCode(ZIPLists, Postal_Constant.origin_zip_snap);
					if (!flag){
						msg1 = handler.obtainMessage();
						msg1.what = code_failed_loadfile;
						handler.sendMessage(msg1);
						return;
					}
					Log.d("Zip_Area", sb.toString());
					msg1 = handler.obtainMessage();
					msg1.what = code_success_load;
					handler.sendMessage(msg1);
				} else {
					msg1 = handler.obtainMessage();
					msg1.what = code_failed_loadfile;
					handler.sendMessage(msg1);
				}

			} catch (Exception e) {
				msg1 = handler.obtainMessage();
				msg1.what = code_failed_load;
				handler.sendMessage(msg1);
			}finally{
				// The reader is closed in every outcome, including after an exception.
				if(buffer != null){
					try {
						buffer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	/**
	 * Runs after the origin's zone data is in the database. An unknown destination still saves the
	 * new origin, since its download succeeded, and then stops with a toast. A zone of 0 from the
	 * lookup brings up the invalid-zone alert. Otherwise the zone is stored, the selected
	 * service's zone table is loaded (First Class only in flat mode), and both snapshots become
	 * the current prefixes, with the origin also written to preferences.
	 */
	public void GetZipArea(){
		boolean invalidZIP = sql_access.ISInvalidZIP(Postal_Constant.destination_zip_snap);
		if(invalidZIP){
			if (Postal_Constant.origin_zip != Postal_Constant.origin_zip_snap) {
				Postal_Constant.origin_zip = Postal_Constant.origin_zip_snap;
				SharedPreferences.Editor config = getSharedPreferences(str_config, MODE_PRIVATE).edit();
				config.putInt("origin_zip", Postal_Constant.origin_zip_snap);
				config.commit();
			}
			Toast.makeText(DomesticActivity.this,"Destination " + getString(R.string.zip_error2), Toast.LENGTH_LONG).show();
			return;
		}
		int zip_area = sql_access.GetZip_Area(Postal_Constant.destination_zip_snap);
		if (zip_area == 0) {
			msg1 = handler.obtainMessage();
			msg1.what = 1;
			handler.sendMessage(msg1);
		} else {
			Postal_Constant.zip_area = zip_area;
			Log.d("Zip_Zone", ""+Postal_Constant.zip_area);
			switch (index_radiobox) {
			case 0: // First Class
				if (Postal_Constant.flag_1sclass == 4){
					sql_access.GetDataByZIP("Priority", "wt,["+zip_area+"]");
				}
				break;
			case 1: // Parcel Post
				sql_access.GetDataByZIP("Packages", "wt,["+zip_area+"]");
				break;
			case 4: // Express Mail
				sql_access.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
				break;
			case 6:
				sql_access.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
				break;
			case 7: // Bound Printed Matter
				sql_access.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
				break;
			}
			if (Postal_Constant.origin_zip != Postal_Constant.origin_zip_snap) {
				SharedPreferences.Editor config = getSharedPreferences(str_config, MODE_PRIVATE).edit();
				config.putInt("origin_zip", Postal_Constant.origin_zip_snap);
				config.commit();
			}
			Postal_Constant.origin_zip = Postal_Constant.origin_zip_snap;
			Postal_Constant.destination_zip = Postal_Constant.destination_zip_snap;
		}	
	}
	
	/**
	 * Closes the database opened in onCreate before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		sql_access.CloseDB();
		super.onDestroy();
	}
}
