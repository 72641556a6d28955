/*
 * Runs the app's start screen, which connects to a saved Bluetooth scale, opens the postage
 * calculator, and keeps the postage-rate database and its version strings up to date. State is
 * shared through the "App_config" preferences (saved scale, launch counter, dialog flags,
 * "dbversion", "dbsize", "flag_updatedb") and through static fields of Postal_Constant that other
 * screens read. The socket connect and the database downloads run on worker threads, which report
 * back by posting what-codes to the handler; the handler then updates the UI and re-reads versions
 * on the main thread. At start, onCreate reconciles the stored versions with the database before
 * checkDBVersion compares them with the server, because that check reads the "dbversion" string
 * that CheckandStoreVersions writes. Leaving the screen goes through showTips, which may show a
 * donation or rating dialog before finishing.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.Postal.PostalActivity;
import prilatec.postal.uspsbasic.Postal.PostalActivitys;
import prilatec.postal.uspsbasic.Postal.Postal_Constant;
import prilatec.postal.uspsbasic.Postal.Postal_SQLAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FunctionActivity extends Activity {

	CheckBox ck_nodisplay;
	
	LinearLayout layout_note,lay_buyscale;

	ArrayAdapter<CharSequence> adapter;	
	Button btn_connect, btn_enter;
	RadioButton btnss;
	ScrollView lay_scroll;

	BluetoothAdapter btAdapt;
	List<String> lstDevices = new ArrayList<String>();
	/**
	 * flag_btconnect is true only while btSocket holds an open connection made from this screen;
	 * exist_scale comes from preferences and makes showTips finish without any dialog.
	 */
	boolean flag_btconnect,exist_scale;
	/**
	 * bt_address and bt_name hold the scale saved in "App_config"; an empty address means no scale
	 * has been chosen yet.
	 */
	String bt_address,bt_name;
	static final String str_config = "App_config";
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord in ConnectBTThread.
	 */
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Static and public, so the open socket can be reached outside this activity; it is set by
	 * ConnectBTThread and closed by ConnectBT or onDestroy.
	 */
	public static BluetoothSocket btSocket;
	ProgressDialog pro_dia;
	Message handle_msg;
	/**
	 * run_number is the launch counter, cycling 1 to 15; type_displayinfo is 1 or 2 and tells the
	 * showTips OK button which event handler to call.
	 */
	int run_number,type_displayinfo;
	
	
	private static final String TAG = "AutoUpdate";
	/**
	 * Last text fetched by getLastVersionfromServer, or "" when the fetch failed.
	 */
	public String newest_versionName = "";
	/**
	 * Rate-version field (second comma field) of the server's version string, copied into
	 * Postal_Constant.strDBVersion when the user accepts a rate download.
	 */
	String newest_DBversionName = "";
	/**
	 * file_size_server receives the Content-Length of the last download, which URLConnection
	 * reports as -1 when unknown; file_size_read counts the bytes actually written.
	 */
	public int file_size_server=0;
	public int file_size_read=0;
	/**
	 * Full server version string that HttpDownloader stores as "dbversion" after a successful
	 * download.
	 */
	String newVersion_rate;

	/**
	 * What-codes for handler messages from the HTTP workers; codes 1 and 2 are used by
	 * ConnectBTThread for connect success and failure.
	 */
	final int check_version = 12;
	final int erro_check_version = 11;
	final int down_version = 14;
	final int erro_down_version = 13;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.function);

		layout_note = (LinearLayout) findViewById(R.id.layout_note);
		lay_buyscale = (LinearLayout) findViewById(R.id.lay_buyscale);
		ck_nodisplay = (CheckBox) findViewById(R.id.ck_nodisplay);
		
		flag_btconnect = false;
		btn_connect = (Button) findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(ConnectBT);
		btn_enter = (Button) findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(Enter_CalAPP);

		// The alpha fades from 1 to 0 over 500 ms and, in reverse mode with infinite repeats, the
		// enter button blinks out and back once per second until Enter_CalAPP clears the
		// animation.
		Animation mAnimation = new AlphaAnimation(1,0); 
		mAnimation.setDuration(500); 
		mAnimation.setInterpolator(new LinearInterpolator()); 
		mAnimation.setRepeatCount(Animation.INFINITE); 
		mAnimation.setRepeatMode(Animation.REVERSE); 
		btn_enter.startAnimation(mAnimation);  // Set a Animation 
		
		
		TextView str_notebuy = (TextView) findViewById(R.id.str_notebuy);
		
		// Both link spans are placed by offsets counted from the end of the string resource, so
		// its last characters must be the link text. Example: a 100-character string puts the
		// first link on characters 42 to 51 and the second on 89 to 98. Editing the resource text
		// means adjusting these offsets.
		SpannableString sp = new SpannableString(getResources().getString(R.string.str_buyscale));
		// link_url1
		sp.setSpan(new URLSpan("http://www.postal-scales.example/android/index.php?go=android_order_form"), sp.length() - 58, sp.length() - 48,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.YELLOW), sp.length() - 58,sp.length() - 48,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		
		// link_url2
		sp.setSpan(new URLSpan("http://store.postal-scales.example/scales"), sp.length() - 11,sp.length() - 1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.YELLOW), sp.length() - 11,sp.length() - 1,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		
		// set url content
		str_notebuy.setText(sp);
		// Without LinkMovementMethod, taps on the URLSpans would not open the links.
		str_notebuy.setMovementMethod(LinkMovementMethod.getInstance());
	
		
		SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
		bt_address = config.getString("bt_address", "");
		bt_name = config.getString("bt_name", "");
		exist_scale = config.getBoolean("exist_scale", false);
		
		// The counter only advances until the user has chosen to rate (flag_ratestart), and it
		// wraps: a stored 15 becomes 16 and then 1. So run_number equals 15 on one launch in every
		// fifteen, which is when showTips offers the rating dialog. Once rating is done,
		// run_number stays at its default of 0.
		if (!config.getBoolean("flag_ratestart", false)) {
			run_number = config.getInt("Run_Number", 0);
			run_number++;
			if (run_number > 15) {
				run_number = 1;
			}
			config.edit().putInt("Run_Number", run_number).commit();
		}
		

		// With a saved scale, the button offers to connect to it by name and the scale-purchase
		// note is hidden; otherwise it offers a search.
		if (bt_address == "") {
			btn_connect.setText(getString(R.string.str_btnsearch));
		} else {
			btn_connect.setText(getString(R.string.str_btnconnect) + " "
					+ bt_name);
			lay_buyscale.setVisibility(View.GONE);
		}

		// flag_note is written by Enter_CalAPP when the "don't show again" box was ticked.
		boolean flag_displaynote = config.getBoolean("flag_note", false);
		if (flag_displaynote) {
			layout_note.setVisibility(View.GONE);
		}
		

		btAdapt = BluetoothAdapter.getDefaultAdapter();
		
	
		// Runs before the server check because checkDBVersion reads the "dbversion" preference
		// that this call writes.
		CheckandStoreVersions(false);
		
		// Type 1 is the startup check, which shows nothing when both app and rates are current.
		if(MyAutoUpdate.isNetworkAvailable(this)){
			checkDBVersion(1);
		}


		
	}
	
	/**
	 * Opens the database through SqlHelp and adopts the rate version stored in it. On a normal
	 * start (blnDownloaded false), it compares that version with the Postal_Constant.strDBVersion
	 * value held on entry. If the database is older, it deletes both the database file and its "_"
	 * backup and keeps the entry version. It then records the package version and saves both as
	 * "apk,rates" in "dbversion". After a download, the comparison is skipped, so the downloaded
	 * file's version wins.
	 */
	public void CheckandStoreVersions(boolean blnDownloaded){

		Postal_SQLAccess sqlAccess = new Postal_SQLAccess(this);
		
		boolean resFlag;boolean blnRes;
		SqlHelp sqlHelp = new SqlHelp(this);
		
		Postal_Constant.intDBFileSize = GetDBSizefromConfig();
		resFlag = sqlHelp.OpenDatabase();
		Postal_Constant.intDBFileSize = GetDBSizefromConfig();
		String strRes;
		String strOrigDBVersion = Postal_Constant.strDBVersion;
		// When the database cannot be opened, the activity finishes and no version is stored.
		if (resFlag != true){
			Toast.makeText(this,"No valid database found. Please reinstall app!",Toast.LENGTH_LONG).show();
			finish();;
		}
		else{
			strRes = sqlAccess.GetDBVersion();
			// An empty result leaves the current Postal_Constant.strDBVersion in place.
			if (strRes != ""){
				Postal_Constant.strDBVersion = strRes;
			}
			//if the app is running first time, compare the version in the db with the version shipped with the app
						
			if(blnDownloaded==false && strRes != ""){
				blnRes = CheckAPKDBVersions(strRes,strOrigDBVersion);
				if(blnRes==false){			
					Postal_Constant.strDBVersion = strOrigDBVersion;
					Toast.makeText(this, "Copied newer postage rates!",Toast.LENGTH_LONG).show();
					String DBFilename = Postal_Constant.strDBFolder + "/" + "postal_usa.db";
					String DBFilenameBackup = Postal_Constant.strDBFolder + "/_" + "postal_usa.db";
					
					File fileDBSD;
					File fileDBBU;
					
					fileDBSD = new File(DBFilename);
					fileDBBU = new File(DBFilenameBackup);
					// These are the live file and the "_postal_usa.db" name that downloadDBFile
					// renames the previous database to.
					fileDBSD.delete();
					fileDBBU.delete();
									
				}
				else{ //latest version was not copied, use latest
					Postal_Constant.strDBVersion = strRes;
				}
			}
		
			// An empty string from GetAPKVersion (package lookup failed) keeps the previous APK
			// version.
			strRes = GetAPKVersion();
			if (strRes != ""){
				Postal_Constant.strAPKVersion = strRes;
			}
			
			// The value read back is discarded here; the write is what matters to later calls of
			// ReadVersionConfig.
			StoreVersionConfig();
			ReadVersionConfig();		
		}
	}

	
	/* returns:
	 * true if DB version>=APK version
	 * false if DB version<APK version (app installed newer version, db restored to older version)
	 */
	public boolean CheckAPKDBVersions(String strDBVersion, String strAPKVersion){
		String strRes;		
		boolean blnResult;
		int i;
		int iDB = 0,iAPK=0;
		
		String[] strDB = strDBVersion.split(" ");
		String[] strAPK = strAPKVersion.split(" ");
		
		for (i = 0; i < 12; i++) {
			strRes = getResources()
					.getStringArray(R.array.ary_months)[i];
			if (strDB[0].equalsIgnoreCase(strRes)) {
				iDB = i + 1;
				break;
			}
		}
		
		for (i = 0; i < 12; i++) {
			strRes = getResources()
					.getStringArray(R.array.ary_months)[i];
			if (strAPK[0].equalsIgnoreCase(strRes)) {
				iAPK = i + 1;
				break;
			}
		}
		
	
		// The second token takes precedence over the month, so month order matters only when the
		// second tokens compare equal.
		i = strDB[1].compareToIgnoreCase(strAPK[1]);
		if(i>0){
			blnResult = true;
		}else if(i<0){ //apk version is later than db rates, db not updated
			blnResult = false;
		}else if (iDB>=iAPK){
			blnResult = true;
		}else{
			blnResult = false;
		}
		return blnResult;
	}
	
	
	/**
	 * Format is "apk,rates"; checkDBVersion and OpenDialog split it on the comma, so neither
	 * version may contain one.
	 */
	public void StoreVersionConfig(){
		SharedPreferences.Editor config = getSharedPreferences(str_config, MODE_PRIVATE).edit();
		config.putString("dbversion", Postal_Constant.strAPKVersion+ "," + Postal_Constant.strDBVersion);
		config.commit();
	}

	public String ReadVersionConfig(){
		SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
		// When nothing has been stored yet, the default is built from the current constants in the
		// same "apk,rates" format.
		return config.getString("dbversion",Postal_Constant.strAPKVersion+ "," + Postal_Constant.strDBVersion);		
	}

	
	/**
	 * "dbsize" is written by doDownloadDBFile after a download and is 0 until then.
	 */
	public int GetDBSizefromConfig(){
		SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
		return config.getInt("dbsize",0);
	}
	
	public String GetAPKVersion(){
		String strRes="";
		try {   
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The package versionName with a "V" prefix; stays "" if the package lookup throws.
			strRes = "V" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {   		
			e.printStackTrace();   
		} 
		return strRes;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.menu_function, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_regist:
			intent = new Intent();
			intent.setClass(this, RegistActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_btconfig:
			if (Postal_Constant.flag_bluetooth) {
				intent = new Intent();
				intent.setClass(this, Scale_Config.class);
				startActivity(intent);			
			} else {

				Toast.makeText(this,
						getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_btcalibrate:
			if (Postal_Constant.flag_bluetooth) {
				intent = new Intent();
				intent.setClass(this, CalActivity.class);
				startActivity(intent);
			} else {

				Toast.makeText(this,
						getString(R.string.str_mess_noscale),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.Fmenu_setting:
			intent = new Intent();
			intent.setClass(this, Setting_lst.class);
			startActivity(intent);
			break;
		case R.id.Fmenu_Update:
			UpdatePostageDB();
			break;
		case R.id.Fmenu_exit:
			showTips();
			return true;	
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The address and name are re-read from "App_config" rather than taken from the result
		// intent.
		if (requestCode == 1111 && resultCode == 2222) { // a scale was selected and connected
			SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
			bt_address = config.getString("bt_address", "");
			bt_name = config.getString("bt_name", "");
			btn_connect.setText(getString(R.string.str_btnclose) + " "
					+ bt_name);
			flag_btconnect = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the socket only if this screen opened it; a close failure is logged and shutdown
		// continues.
		if (flag_btconnect) {

			try {
				btSocket.close();
				flag_btconnect = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
		// Killing the process after super.onDestroy discards all static state, including btSocket
		// and the Postal_Constant fields, so the next launch starts fresh.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Stops the blinking, saves the "don't show the note" choice, and removes a half-written
	 * database left by an interrupted HttpDownloader. It then opens PostalActivitys, passing the
	 * saved address (possibly empty) as the "Devices" extra.
	 */
	private View.OnClickListener Enter_CalAPP = new View.OnClickListener() {
		public void onClick(View v) {
			v.clearAnimation();
			if (ck_nodisplay.isChecked()) {
				SharedPreferences.Editor config = getSharedPreferences(
						str_config, MODE_PRIVATE).edit();
				config.putBoolean("flag_note", true);
				config.commit();
			}
					
			// HttpDownloader sets flag_updatedb to -1 before writing the file and to 1 only after
			// it finishes, so -1 here means the last download never completed.
			if (getSharedPreferences(str_config, MODE_PRIVATE).getInt("flag_updatedb", 0)==-1){
				
				
				//remove the incomplete database if the last update failed
				String dbpath = Postal_Constant.strDBFolder + "/" + "postal_usa.db";
				File dbfile = new File(dbpath);
				if (dbfile.exists()) {
					dbfile.delete();
				}
			}

			Toast.makeText(FunctionActivity.this, "Postage rates as of "+ Postal_Constant.strDBVersion, Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.setClass(FunctionActivity.this, PostalActivitys.class);
			intent.putExtra("Devices", bt_address);
			startActivity(intent);

		}
	};
	
	
	private View.OnClickListener ConnectBT = new View.OnClickListener() {

		public void onClick(View v) {
			// A second tap while connected closes the socket; an exception leaves the button text
			// and flags unchanged.
			if (flag_btconnect) { // to check the status, that means click the
									// second time, need disconnect,
				try {
					btSocket.close();
					btn_connect.setText(getString(R.string.str_btnconnect)
							+ " " + bt_name);
					flag_btconnect = false;

					// Clearing the global flag makes the scale configuration and calibration menu
					// entries refuse to open.
					Postal_Constant.flag_bluetooth = false;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no saved scale, the user picks one in SecondActivity, and onActivityResult
				// picks up the choice under request code 1111.
				if (bt_address == "") {
					Intent intent = new Intent();
					intent.setClass(FunctionActivity.this,
							SecondActivity.class);
					startActivityForResult(intent, 1111);
				} else {
					// BluetoothSocket.connect blocks, so it runs on ConnectBTThread while this
					// dialog waits for the handler to dismiss it.
					pro_dia = new ProgressDialog(FunctionActivity.this);
					pro_dia.setTitle(getText(R.string.pro_connect_title));
					pro_dia
							.setMessage(getText(R.string.pro_connect_content));
					pro_dia.show();
					new ConnectBTThread().start();
				}

			}
		}

	};

	/**
	 * Opens an RFCOMM socket to the saved address and posts what=1 on success. On any exception it
	 * closes a partly created socket and posts what=2.
	 */
	class ConnectBTThread extends Thread {
		@Override
		public void run() {
			try {
				UUID uuid = UUID.fromString(SPP_UUID);
				BluetoothDevice btDev = btAdapt.getRemoteDevice(bt_address);
				btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
				btSocket.connect();

				handle_msg = handler.obtainMessage();
				handle_msg.what = 1;
				handler.sendMessage(handle_msg);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (btSocket != null) btSocket.close();
				} catch (IOException e2) {
				}
				handle_msg = handler.obtainMessage();
				handle_msg.what = 2;
				handler.sendMessage(handle_msg);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread even when
	 * the message comes from a worker.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();

				Toast.makeText(
						FunctionActivity.this,
						getString(R.string.success_connectbt),
						Toast.LENGTH_LONG).show();
				btn_connect.setText(getString(R.string.str_btnclose) + " "
						+ bt_name);
				flag_btconnect = true;
				Postal_Constant.flag_bluetooth = true;

				break;
			// On connect failure the device picker opens so another scale can be chosen.
			case 2:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();

				Toast.makeText(FunctionActivity.this,
						getString(R.string.str_connectfailed),
						Toast.LENGTH_LONG).show();

				Intent intent = new Intent();
				intent
						.setClass(FunctionActivity.this,
								SecondActivity.class);
				startActivityForResult(intent, 1111);
				break;
			
			// Passes the fetched version text, from the "urldata" bundle entry, to OpenDialog.
			case check_version:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				String url_data = msg.getData().getString("urldata");
				OpenDialog(url_data, 1);
				break;
			case erro_check_version:
				
				break;
			// Sent by both download paths after the file is written; re-reading with blnDownloaded
			// true adopts the new file's version and stores it.
			case down_version:
				pro_dia.closeOptionsMenu();
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this, getString(R.string.str_updateDB_1), Toast.LENGTH_LONG).show();
				//Update dbversion and app dbversion and dbsize
				CheckandStoreVersions(true);
				break;
			case erro_down_version:
				pro_dia.dismiss();
				Toast.makeText(FunctionActivity.this, "An error occurred while downloading the latest rates. Please try again later.", Toast.LENGTH_LONG).show();
				// Restores the rates from their copy and the version from those rates
				CheckandStoreVersions(true);
				break;	
			}
		}

	};

	/**
	 * Exits at once when a scale is known (exist_scale). Otherwise, on the fifteenth counted
	 * launch, it offers the rating dialog (layout_info2), and on other launches the donation
	 * dialog (layout_info1); a dialog already acted on, as recorded by its flag, is skipped and
	 * the activity finishes. OK with no radio selected just finishes. With a selection, the
	 * button's tag is parsed as the step number (0 when there is no tag), so tags must be numeric.
	 * Cancel closes only the dialog.
	 */
	private void showTips() {
		SharedPreferences config;
		if(exist_scale){
			finish();
		}
		else{
			boolean display_info1;
			boolean display_info2;
			View view;

			config = getSharedPreferences("App_config", MODE_PRIVATE);
			display_info1 = config.getBoolean("flag_paypal", false);
			display_info2 = config.getBoolean("flag_ratestart", false);
			
			LayoutInflater factory1 = LayoutInflater.from(this);
			if (run_number == 15) {
				if(display_info2){
					finish();
					return;
				}
				view = factory1.inflate(R.layout.layout_info2, null);
				type_displayinfo = 2;
			} else {
				if(display_info1){
					finish();
					return;
				}
				view = factory1.inflate(R.layout.layout_info1, null);
				type_displayinfo = 1;
				
			}
		
					
			AlertDialog alertDialog = new AlertDialog.Builder(FunctionActivity.this)
					.setView(view)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									RadioGroup rad = (RadioGroup) ((AlertDialog) dialog)
											.findViewById(R.id.rg_radio);
									btnss = (RadioButton) view
											.findViewById(rad
													.getCheckedRadioButtonId());
									if (rad.getCheckedRadioButtonId() < 0) {
										finish();
										return;
									}
									int event_step = 0;
									Object obj = btnss.getTag();
									if (obj != null) {
										event_step = Integer
												.parseInt(""
														+ btnss.getTag());
									}
									if (type_displayinfo == 1) {
										Event_PayPal(event_step);
									} else if (type_displayinfo == 2) {
										Event_RateStart(event_step);
									}
									finish();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();
		}

	}
	
	/**
	 * Only the first key-down of a back press reaches showTips; auto-repeats from a held key are
	 * ignored.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showTips();
		}
		return false;
	}
	
	/**
	 * Step 1 opens the donation page, preferring the stock browser component and falling back to
	 * any viewer if that activity is missing. Every step, including 0, sets flag_paypal so the
	 * donation dialog is not shown again.
	 */
	private void Event_PayPal(int event_step) {
		if (event_step == 1) {

			String str_url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40postal-scales%2eexample&lc=US&item_name=Postal%20Scale%20Android%20Devt%20Donation%20(USA%20PC)&no_note=0&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
			it
					.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
			try {
				startActivity(it);
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str_url)));
			}

		}
		SharedPreferences config = getSharedPreferences("App_config", MODE_PRIVATE);
		config.edit().putBoolean("flag_paypal", true).commit();
	}

	/**
	 * Step 1 opens the app's store listing through the market scheme, falling back to the web
	 * page, and sets flag_ratestart, which stops launch counting and the rating prompt. Step 2
	 * resets Run_Number to 0 so a new cycle of 15 launches begins. Other steps do nothing.
	 * OpenDialog2 also uses step 1 to send the user to a newer APK.
	 */
	public void Event_RateStart(int event_step) {
		SharedPreferences.Editor config = getSharedPreferences("App_config", MODE_PRIVATE)
				.edit();
		switch (event_step) {
		case 1:
			String appPackageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri
								.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)));
			}
			config.putBoolean("flag_ratestart", true).commit();
			break;
		case 2:
			config.putInt("Run_Number", 0).commit();
			break;
		}

	}
	
	private void UpdatePostageDB(){
		
		try{
			if(MyAutoUpdate.isNetworkAvailable(this))
			{
				// Type 2 is the manual check, which also reports when everything is already
				// current.
				checkDBVersion(2);
			}		
			else	
			{
				Toast.makeText(this,"Please connect your device to the Internet to check for updates.",Toast.LENGTH_LONG).show();;
			}
		}
		catch(Exception e){
			Toast.makeText(this,"An error occurred while checking latest versions. Please try again later.",Toast.LENGTH_LONG).show();;
		}
	}
	
	/**
	 * Fetches the server's "apk,rates" string and compares it with the stored "dbversion"; both
	 * need a comma or indexing throws. The APK counts as outdated when the server's first field is
	 * greater as a string. The rates count as outdated when the fields differ and
	 * CheckAPKDBVersions ranks the server's rates at or above the stored ones. Dialog types are: 1
	 * new rates, 2 all current (manual only), 3 new APK, 4 both. Example: stored "V1.2,R" and
	 * server "V1.3,R" give type 3.
	 */
	public void checkDBVersion(int type){
		boolean blnDBUpdated = true;
		boolean blnAPKUpdated = true;		
		
		String curr_dbversion = ReadVersionConfig();
		String newest_dbversion = getLastVersionfromServer("http://www.postal-scales.example/android/Versions/usa.txt");
		
		if (!newest_dbversion.equals("")){		
			String[] newversion = newest_dbversion.split(",");
			String[] old_version = curr_dbversion.split(",");	
			
			// Kept in a field because the dialog button handlers in OpenDialog2 run later and read
			// it.
			newest_DBversionName = newversion[1];
			
			if(newversion[0].compareToIgnoreCase(old_version[0])>0){
				blnAPKUpdated = false;
			}
			
			if(newversion[1].equalsIgnoreCase(old_version[1])==false){
				blnDBUpdated = !CheckAPKDBVersions(newversion[1],old_version[1]);
			}
			
			if(type==2){
				if(blnAPKUpdated==true && blnDBUpdated==false){
					OpenDialog2(old_version[0],newversion[1],1);
				}
				else if(blnAPKUpdated==true && blnDBUpdated==true){
					OpenDialog2(old_version[0],old_version[1],2);
				}
				else if(blnAPKUpdated==false && blnDBUpdated==true){
					OpenDialog2(newversion[0],old_version[1],3);
				}
				else if(blnAPKUpdated==false && blnDBUpdated==false){
					OpenDialog2(newversion[0],newversion[1],4);
				}
			}
			else{
				if(blnAPKUpdated==true && blnDBUpdated==false){
					OpenDialog2(old_version[0],newversion[1],1);
				}
				else if(blnAPKUpdated==false && blnDBUpdated==true){
					OpenDialog2(newversion[0],old_version[1],3);
				}
				else if(blnAPKUpdated==false && blnDBUpdated==false){
					OpenDialog2(newversion[0],newversion[1],4);
				}
			}							
		}
		else{
			Toast.makeText(this,"An error occurred while checking latest versions. Please try again later.",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the update prompt for the given type. In types 1 and 4, choosing rates sets
	 * Postal_Constant.strDBVersion to the server's version before downloadDBFile runs. In types 3
	 * and 4, choosing the APK opens the store and closes this screen. Current versions in the
	 * messages come from Postal_Constant, and new ones from the arguments.
	 */
	private void OpenDialog2(String APKVersion,String DBVersion,int type) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		switch (type) {
		case 1:
			alertDialog.setTitle("New Rates Available");
			alertDialog.setMessage("App Rates: " + Postal_Constant.strDBVersion + "\nNew Rates: " + DBVersion);
			alertDialog.setPositiveButton("Update Rates",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Postal_Constant.strDBVersion = newest_DBversionName;
							downloadDBFile();
						}
					});

			break;
		case 2:
			alertDialog.setMessage("APK and rate versions are currently updated.\nAPK: " + APKVersion + "\nRates: " + DBVersion);
			alertDialog.setPositiveButton("OK", null);
			break;
		case 3:
			alertDialog.setTitle("New APK Available");
			alertDialog.setMessage("Installed APK: " + Postal_Constant.strAPKVersion+ "\nNew APK: " + APKVersion);
			alertDialog.setPositiveButton("Download APK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Event_RateStart(1);
							finish();
						}
					});

			break;
		case 4:
			alertDialog.setTitle("New APK and Rates Available");
			alertDialog.setMessage("Installed APK: " + Postal_Constant.strAPKVersion+ "\nApp Rates: " + Postal_Constant.strDBVersion + "\nNew APK: " + APKVersion + "\nNew Rates: " + DBVersion);
			alertDialog.setPositiveButton("Download APK & New Rates",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Event_RateStart(1);
							finish();
						}
					});
			
			alertDialog.setNegativeButton("Update to New Rates Only",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Postal_Constant.strDBVersion = newest_DBversionName;
							downloadDBFile();
						}
					});
						
			break;
		}
		alertDialog.show();
	}

	/**
	 * Reads the response line by line and joins the lines with no separator. Any exception yields
	 * "", which checkDBVersion treats as a failed check. The result is also kept in
	 * newest_versionName.
	 */
	public String getLastVersionfromServer(String str_url) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			// 定义获取文件内容的URL
			URL url = new URL(str_url);
			// 打开URL链接
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// 使用InputStream，从URLConnection读取数据
			buffer = new BufferedReader(new InputStreamReader(urlConn
					.getInputStream()));

			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
			newest_versionName = sb.toString();
		} catch (Exception e) {
			newest_versionName = "";
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return newest_versionName;
	}
	
	
	/**
	 * Moves the current database to "_postal_usa.db" (deleting an older backup first), shows a
	 * progress dialog, and runs doDownloadDBFile on a new thread. Success posts down_version.
	 * Failure deletes the partial file and posts erro_down_version.
	 */
	private void downloadDBFile() {
		try {
			final String databaseFilename = Postal_Constant.strDBFolder + "/"+ "postal_usa.db";
			File dbfile = new File(databaseFilename);
			
			if (dbfile.exists()) {
			    // exists so backup.  
				String databaseFilename_ren = Postal_Constant.strDBFolder + "/"+ "_postal_usa.db";
				File dbfile_rename = new File(databaseFilename_ren);
				if (dbfile_rename.exists()) {
				    // exists so delete.  
					dbfile_rename.delete();
				}

				dbfile.renameTo(new File(Postal_Constant.strDBFolder + "/"+ "_postal_usa.db"));
			}
		
			
			pro_dia = new ProgressDialog(FunctionActivity.this);
			pro_dia.setMessage("Downloading latest rates, please wait...");
			pro_dia.show();
			
			Runnable r = new Runnable(){
					
                    @Override
                    public void run(){
                            try {
                                

                            	doDownloadDBFile(databaseFilename);                                                            
                                
                                Message msg1 = handler.obtainMessage();
								msg1.what = down_version;
								handler.sendMessage(msg1);

                            }
                            catch (Exception e) {
                            	final String databaseFilename1 = Postal_Constant.strDBFolder + "/"+ "postal_usa.db";
                    			File dbfile = new File(databaseFilename1);
	                			if (dbfile.exists()) {
	                				dbfile.delete();
	                			}
                            	
                                Log.e(TAG, e.getMessage(), e);
                                handler.sendMessage(handler.obtainMessage(erro_down_version));
                            }
                    }
            };		

            new Thread(r).start();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	}
		
	/**
	 * Streams the server file into dbpath in 8192-byte chunks, creating the folder first. mkdir
	 * creates only the last level, so the parent must already exist. The loop ends when read
	 * returns -1, or 0 as well. Example: a 20000-byte body read as 8192, 8192 and 3616 bytes, then
	 * -1, gives a count of 20000, which is stored as "dbsize" and Postal_Constant.intDBFileSize.
	 * Exceptions propagate to the caller's catch.
	 */
	private void doDownloadDBFile(String dbpath) throws Exception 
	{
		File dir;
		URL myURL = new URL("http://www.postal-scales.example/android/DBDownload/postal_usa.db");
        URLConnection conn = myURL.openConnection();  
        conn.connect();  
        
        file_size_server = conn.getContentLength(); 
        InputStream is = conn.getInputStream();  
        if( is== null )   
        {  
                 throw new RuntimeException("stream is null");  
        }  
        
        dir = new File( Postal_Constant.strDBFolder);  
        if( !dir.exists())   
        {  
             	dir.mkdir();  
        }  
       
        FileOutputStream fos = new FileOutputStream( dbpath );  
          
        byte[] buf = new byte[8192];// 缓冲区   
        file_size_read = 0;
        for (;;)   
        {   
        	int numread = is.read(buf);   
        	if (numread >= 0)   
        	{  
        		file_size_read += numread;  
        	}	         
            if (numread <= 0)   
            {             	
                    break;         
            }   
            fos.write(buf,0,numread);   
              
        }//end for;  
        Postal_Constant.intDBFileSize = file_size_read;
        //Store Filesize in App Config
        SharedPreferences.Editor config = getSharedPreferences(
				str_config, MODE_PRIVATE).edit();
        config.putInt("dbsize",Postal_Constant.intDBFileSize);
        config.commit();        
        
        pro_dia.cancel();
		pro_dia.dismiss();
				
		try {  
            fos.close();  
            is.close();     
        }   
        catch( Exception ex )   
        {  
            Log.e("AutoUpdate", "getDataSource() error: " + ex.getMessage(), ex);  
        }         
        
       
	}
	
	
	
	/**
	 * Only type 1 is handled. A non-empty server string whose first field differs from the stored
	 * one offers an update, keeping the string in newVersion_rate for HttpDownloader to save; any
	 * other case shows the current version. The download runs as HttpDownloader type 2.
	 */
	private void OpenDialog(String _content, int type) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		switch (type) {
		
		case 1:
				String version = ReadVersionConfig();
				boolean need_update = false;
				if (_content != "") {
					String[] newversion = _content.split(",");
					String[] old_version = version.split(",");
					if (!newversion[0].equals(old_version[0])) {
						need_update = true;
						newVersion_rate = _content;
					}
				}
				if (need_update) {
					alertDialog.setTitle("Postage Rate Update");
					alertDialog.setMessage("Latest Version: " + _content);
					alertDialog.setPositiveButton("Update Rates",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									pro_dia = new ProgressDialog(FunctionActivity.this);
									pro_dia.setMessage("Downloading latest rates, please wait...");
									pro_dia.show();
									new HttpDownloader("http://www.postal-scales.example/android/DBDownload/postal_usa.db",2).start();
								}
							});
				}
				else{
					alertDialog.setMessage("Rates updated with version " + version + " rate changes");
					alertDialog.setPositiveButton("OK", null);					
				}
				break;
			default:
				break;
		}
		alertDialog.show();
	}

	/**
	 * loadType 1 reads the URL as text and posts check_version with it under "urldata". Any other
	 * value downloads the rates database over the existing file, bracketing the write with
	 * flag_updatedb -1 and 1 so Enter_CalAPP can detect an unfinished download. Afterwards it
	 * stores newVersion_rate as "dbversion" and posts down_version. Failures post
	 * erro_check_version or erro_down_version, and a failed download also deletes the partial
	 * file.
	 */
	class HttpDownloader extends Thread {
		String str_url = null;
		Message msg1 = null;
		int loadType;

		public HttpDownloader(String _url,int _loadType) {
			str_url = _url;
			loadType = _loadType;
		}

		public void run() {
			StringBuffer sb = new StringBuffer();
			String line = null;
			BufferedReader buffer = null;
			try {
				// 定义获取文件内容的URL
				URL url = new URL(str_url);
				// 打开URL链接
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				
				
				if(loadType==1){
					buffer = new BufferedReader(new InputStreamReader(urlConn
							.getInputStream()));

					while ((line = buffer.readLine()) != null) {
						sb.append(line);
					}

					msg1 = handler.obtainMessage();
					msg1.what = check_version;
					Bundle bl = new Bundle();
					bl.putString("urldata", sb.toString());
					msg1.setData(bl);
					handler.sendMessage(msg1);

				}
				else{
					
					final String databaseFilename1 = Postal_Constant.strDBFolder + "/"+ "postal_usa.db";
	        		File dbfile = new File(databaseFilename1);
	        		if (dbfile.exists()) {
	        		    // exists so delete.  
	        			dbfile.delete();
	        		}
			        
					// Committed before any bytes are written, so a crash mid-download leaves -1
					// behind.
					SharedPreferences.Editor config = getSharedPreferences(str_config, MODE_PRIVATE).edit();
					config.putInt("flag_updatedb",-1);
					config.commit();
					
					// 使用InputStream，从URLConnection读取数据
					InputStream is = urlConn.getInputStream();
					
				    // 使用FileOutputStream，将输入流的内容写入文件  
					
					File dir = new File( Postal_Constant.strDBFolder);  
			        if( !dir.exists())   
			        {  
			             	dir.mkdir();  
			        }  
			       
			        FileOutputStream fos = new FileOutputStream( databaseFilename1 );  
			          
			        byte[] buf = new byte[8192];// 缓冲区   
					
			        int numread =0;
			        for (;;) {   
			        	numread = is.read(buf);   
			        	
			            if (numread <= 0) {    
			                break;   
			            }   
			            fos.write(buf,0,numread); 
			                   
			    	} //end for; 
			        
			        fos.close();
					is.close();
					
									
					
					// The same editor is reused and committed a second time, now with the
					// completed flag and the new version string.
					config.putInt("flag_updatedb",1);
					config.putString("dbversion", newVersion_rate);
					config.commit();		
										
					msg1 = handler.obtainMessage();
					msg1.what = down_version;
					handler.sendMessage(msg1);
										
				}

			} catch (Exception e) {
				msg1 = handler.obtainMessage();
				if(loadType==1){
					msg1.what = erro_check_version;
				}
				else{
					msg1.what = erro_down_version;
					
					//remove the incomplete database if the update failed
					final String databaseFilename1 = Postal_Constant.strDBFolder + "/"+ "postal_usa.db";
            		File dbfile = new File(databaseFilename1);
            		if (dbfile.exists()) {
            		    // exists so delete.  
            			dbfile.delete();
            		}
				}
				handler.sendMessage(msg1);
			} finally {
				if (buffer != null) {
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
	 * Any item click opens PostalActivity with the saved scale address as "Devices"; the clicked
	 * position is not used.
	 */
	class ItemClickEvent implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent = new Intent();
			intent.setClass(FunctionActivity.this, PostalActivity.class);
			intent.putExtra("Devices", bt_address);
			startActivity(intent);
		}
		
	}
}
