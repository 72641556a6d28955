/*
 * Computes and shows a postage price for a parcel weight that is either typed into pound and ounce
 * fields or read as binary frames from a scale over a socket held by FunctionActivity. A
 * background ReadDataThread polls according to the step field and posts numbered messages to
 * handler, which converts the weight and calls GetTotalCost. GetTotalCost dispatches to the
 * domestic or international rate lookup and adds special_rate for extra services. Service choices
 * come back from child activities through SharedPreferences and onActivityResult. ZIP entry runs
 * through dialogs, an optional HTTP download and the database wrapper to load zone-specific rate
 * tables, with most pricing state kept in static Postal_Constant fields.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.FunctionActivity;
import prilatec.postal.uspsbasic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PostalActivity extends Activity {
	
	/**
	 * Name of the SharedPreferences file. Its keys are rad_domestic, chbox_domestic, rad_inter,
	 * chbox_inter, origin_zip and destination_zip; the child activities' results are read back
	 * from the radio and checkbox keys.
	 */
	static final String str_config="App_config";

	private boolean isRecording = false;
	/**
	 * Milliseconds ReadDataThread sleeps after each pass. It is 100 while waiting or querying the
	 * battery and drops to 30 once live scale reading starts in step 3.
	 */
	private int wait = 100;
	
	String[] data ;
	
	private ArrayList<ZIPCode> ZIPLists = null;  

	Postal_SQLAccess sql_access;
	InputStream btInput;
	 int[] content_domestic;
	   int[] content_internation;
	    int[] content_checkbox;
	 
	
	Spinner sp_destination;
	TextView actvWord;
	TextView origin_zip;
	TextView txt_cost;
	TextView services_content;
	TextView lab_destination;
	TextView tv_weight;
	TextView str_dismess;
	TableRow row_zone;
	TableRow row_originzip;
	TableLayout lay_tabweight1;
	TableLayout lay_tabweight2;
	
	/**
	 * Index of the chosen service radio button, or -1 for none. Services -1, 2, 3 and 5, and First
	 * Class while it is not Priority, use no zone, a test repeated in GetZIP, CheckZIP, CheckZone
	 * and GetZipArea.
	 */
	int services_selected = -1;
	
	  EditText txt_weightlb;
	  EditText txt_weightoz;
	  
	  String last_weight="";
	  String show_weight;
	  String str_negative;
	  
	  float scaleweight_lb;
	  float scaleweight_oz;
	  Button btn_services;
	  Button btn_setzone;
	  
	  boolean negative=false;
	  String mydata;
	  byte[] btBuf;
	  /**
	   * Base postage found by the last rate lookup; 0 means no price applies, and GetTotalCost
	   * then shows $0.00 instead of adding special_rate.
	   */
	  float rate=0;
	  int waitnum=0;
	  
	  /**
	   * Latest 8-byte scale frame, written by the reader thread and decoded on the main thread in
	   * handler cases 4 and 5. Byte 2 holds the unit code, byte 3 the precision code and bytes 4
	   * to 7 the big-endian weight.
	   */
	  byte[] real_Buf=new byte[8];
	 
	  
	  // 0: hide keyboard, 1: manual weight, 2: wait before starting the scale, 3: read scale, 4/5: battery query, 6: resume reading
	  int step=0;
	  
	  Message handmsg;
	  
	  boolean error_db;
	  /**
	   * what-codes that HttpDownloader posts to handler2 to report the outcome of a ZIP file
	   * download; handler2 also uses what 1 for the invalid-ZIP dialog.
	   */
	  final int code_success_load=1001;
	  final int code_failed_load=1000;
	  final int code_failed_loadfile=1003;
	  
	  ProgressDialog pro_dia;
	  public String urlStr;
	  
	  /**
	   * Switches between domestic (position 0) and international (position 1). It clears the other
	   * mode's saved radio and checkbox choices and relabels the destination field and button.
	   * From the second call on it also wipes the current services and message.
	   */
	  private AdapterView.OnItemSelectedListener Select_Destination=new AdapterView.OnItemSelectedListener(){
		  @Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
								long id) {
								
								SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);	
			   	                SharedPreferences.Editor edit=settings.edit();
								
								switch(pos){		
								case 0:
									edit.putInt("rad_inter", -1);		
									edit.putString("chbox_inter", "");
									lab_destination.setText("Destination ZIP");
									 btn_setzone.setText("Set ZIP");
									 row_zone.setVisibility(View.GONE);
									 row_originzip.setVisibility(View.GONE);
									 break;
								case 1:
									edit.putInt("rad_domestic", -1);		
							    	edit.putString("chbox_domestic", "");
							    	 lab_destination.setText("Country Name");
							    	  btn_setzone.setText("Select Country");
							    	  row_zone.setVisibility(View.VISIBLE);
							    	  row_originzip.setVisibility(View.GONE);
									  break;
								}
								
								edit.commit();
								// flag_initial is set by GetDef_Services during onCreate, so the
								// first selection callback keeps the default First Class Letters
								// service; every later change of destination clears services
								// through ClearServices.
								if(flag_initial){
									flag_initial=false;
								}else{
									ClearServices();							
									str_dismess.setText("");
									
								}
								
								
								
								}
							public void onNothingSelected(AdapterView<?> parent){
								
							}
	  
	  };
	  
	  
	  private View.OnClickListener GetServices=new View.OnClickListener(){
		  @Override
		public void onClick(View v){
			  Select_Services();
		  }
	  };
	
	  float special_rate=0;	  
	  
	  private View.OnClickListener ClearText=new View.OnClickListener(){
		  public void onClick(View v){
			  EditText txt=(EditText)v;
			  txt.setText("");
			  
		  }
	  };
	  
	  /**
	   * The same OK listener serves two dialogs, and mess_step says which one is showing: 2 for
	   * the ZIP entry dialog from SetZIP, 20 for the invalid-ZIP alert, whose OK reopens the entry
	   * dialog.
	   */
	  private DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener() {  
			  public void onClick(DialogInterface dialog, int whichButton) {
				     AlertDialog alertDialog = (AlertDialog)dialog;
					 switch(mess_step){
					 case 2:
						 CheckZIP(alertDialog);
						 break;
					 case 20:
						 SetZIP();
						 break;
					 }
									
				   }	    
			  };	 
			  
	 
			  
	 
	  
	  /**
	   * Runs on the main thread and receives results from CheckZIP, CheckZone, GetZipArea and the
	   * HttpDownloader thread. The three load codes close the progress dialog that CheckZIP opened
	   * before starting the download.
	   */
	  Handler handler2=new Handler(){
		  public void handleMessage(Message msg){
			  switch(msg.what){
			  case 1 :
				 // Switching to 20 makes OK on this alert call SetZIP, which sets mess_step back
				 // to 2 so the next OK validates input again.
				 mess_step=20;  
				AlertDialog.Builder  dialog3=new AlertDialog.Builder(PostalActivity.this);
					 dialog3.setTitle("Invalid ZIP");
					 dialog3.setIcon(R.drawable.alert_dialog_icon);
					 dialog3.setMessage(R.string.zip_error);
					 dialog3.setPositiveButton("OK", OK);								
					 dialog3.show();
				  break;
			  case code_success_load:
				   pro_dia.closeOptionsMenu();
				   pro_dia.dismiss();
				  // The file for the origin prefix has just been stored, so the zone can now be
				  // worked out from the snapshot ZIPs.
				  GetZipArea();
				   break;
			   case code_failed_load:
				   pro_dia.closeOptionsMenu();
				   pro_dia.dismiss();
				   Toast.makeText(PostalActivity.this, getString(R.string.error_Network), Toast.LENGTH_LONG).show();
				   break;
			   case code_failed_loadfile:
				   pro_dia.closeOptionsMenu();
				   pro_dia.dismiss();
				   Toast.makeText(PostalActivity.this, getString(R.string.error_httpDown_file), Toast.LENGTH_LONG).show();
				   break;
			  }
		  }
	  };
	  
		 /**
		  * Main-thread side of the ReadDataThread state machine: each what-code matches a step the
		  * thread posts from, and several cases move step forward. Views and pricing state are
		  * only touched here, not on the reader thread.
		  */
		 Handler handler=new Handler(){
			 @Override
            public void handleMessage(Message msg){
				 switch(msg.what){
				 case 1:
					 // Manual mode: hides the soft keyboard once, then moves to step 1, where the
					 // thread posts what 2 on every pass.
					 InputMethodManager imm = (InputMethodManager)getSystemService(
							    INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(txt_weightlb.getWindowToken(), 0);
					 step=1;
					 break;
				 case 2:
				
					 // Recomputes the weight from the text fields on each poll, so typed changes
					 // are priced within about one wait period; a zero ounce total shows $0.00
					 // without a rate lookup.
					 ConvertWeight();
					 if(scaleweight_oz==0){
						 txt_cost.setText("$0.00");
					 }else{
					  try {
						GetTotalCost();
					} catch (Exception e) {						
						e.printStackTrace();
					}
					 }
					 break;
				 case 3:
					 // Sends the command frame with byte 2 set to 1, then moves the thread to step
					 // 3 and shortens its sleep to 30 ms for live reading.
					 cmd_send[2]=1;
					 WriteCommand(cmd_send);
					 step=3;
					 wait=30;	
					 break;
				 case 4:
					 // Maps the precision code in frame byte 3 to a multiplier: 0 gives 1, 1 gives
					 // 10, 254 gives 0.01 and 255 gives 0.1. Any other code leaves precision at 0,
					 // so the converted weight is zero.
					 float precision=0;
					 switch(real_Buf[3]&0xff){
					 case 0:precision= 1;
					         break;
					 case 1:precision=10;
					        break;
					 case 254: precision=0.01f;
					         break;
					 case 255:precision=0.1f;
					          break;
					 }
					
					 
					 // Joins bytes 4 to 7 as an unsigned big-endian number; each byte is masked
					 // with 0xff first so negative Java bytes do not sign-extend.
					 long real_weight=((real_Buf[4]&0xff)*256*256*256+(real_Buf[5]&0xff)*256*256+(real_Buf[6]&0xff)*256+(real_Buf[7]&0xff));
				 
					 // A top byte of 0xff is read as a negative two's complement value; only the
					 // low 16 bits of the inverted value are kept. For bytes ff ff ff f6, the
					 // lower 24 bits are 0xfffff6, inverted and masked that is 9, plus 1 gives a
					 // magnitude of 10.
					 if((real_Buf[4]&0xff)==0xff){
						 real_weight=~((real_Buf[5]&0xff)*256*256+(real_Buf[6]&0xff)*256+(real_Buf[7]&0xff))&0xffff;
					     real_weight+=1;
					      negative=true;
					 }else{ negative=false;}
					 ConvertWeight(real_weight,precision,(real_Buf[2]&0xff));
					 if(negative){			   
						 show_weight="- "+show_weight;
					 }else{
						 show_weight=""+show_weight;
					 }
					 
					  // When the display text has not changed since the last frame, the price is
					  // not recomputed. Only a zero reading resets the cost to $0.00 and clears
					  // the message.
					  if(last_weight.equals(show_weight)){	
						  if(scaleweight_oz!=0&&!show_weight.equals("0 lb 0.0 oz")){}
						  else{
						  txt_cost.setText("$0.00");
						  if(str_dismess.getText().toString()!=""){
						  str_dismess.setText("");
						  }
						  }
					 }else{
						 
						  last_weight=show_weight;
						  tv_weight.setText(""+show_weight);
						  
						  // A new nonzero reading is priced, unless it is negative, in which case
						  // the cost stays $0.00 and the negative-weight message is shown once.
						  if(scaleweight_oz!=0&&!show_weight.equals("0 lb 0.0 oz")){
							  	 if(negative){
									 txt_cost.setText("$0.00");
									 if(str_dismess.getText().toString()==""){
									   str_dismess.setText(getString(R.string.negitave_weight));
									 }
							 }else{
									  try {
								  	GetTotalCost();
								  } catch (Exception e) {    
								     e.printStackTrace();
								  }
							  }
								 
						 }else{
							 txt_cost.setText("$0.00");
							 if(str_dismess.getText().toString()!=""){
							  str_dismess.setText("");
							 }
							 
						 }
					 	
					 
					 }	
					
					  break;
				 case 5:
					 // Frame byte 7 is shown as the battery percentage. Step 6 then restarts the
					 // weight stream on the reader thread.
					 int battery=real_Buf[7]&0xff;
					 Toast.makeText(PostalActivity.this, getString(R.string.str_battery)+" "+battery+"%", Toast.LENGTH_LONG).show();
					 step=6;
					 break;
				 }
				
			 }
			  
		  };		           
	  
	  /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
	// All views are looked up before GetDef_Services and GetDefaultValue run, because both write
	// to services_content, origin_zip and actvWord; the reader thread starts last, once handler's
	// targets exist.
	super.onCreate(savedInstanceState);

	setContentView(R.layout.layout_postal);
	
	// Label tables indexed by the radio and checkbox indexes saved by the child activities;
	// GetDomestic_Services and GetIntel_Services use the saved index directly as the array
	// position.
	content_domestic= new int[]{R.string.sstr_rad1, R.string.str_rad2, R.string.str_rad3, R.string.str_rad4,R.string.str_rad5,R.string.sstr_rad6,R.string.str_rad7,R.string.str_rad8};
	content_internation= new int[]{R.string.str_srad1, R.string.str_srad2, R.string.sstr_srad3, R.string.sstr_srad4,R.string.sstr_srad5,R.string.str_srad6,R.string.sstr_srad7,R.string.sstr_srad8};
    content_checkbox=new int[]{R.string.str_chbox1, R.string.str_chbox2, R.string.str_chbox3, R.string.str_chbox4,R.string.str_chbox5};
	
	   row_zone=(TableRow)findViewById(R.id.row_zone);	 
	   row_zone.setVisibility(View.GONE);
	   row_originzip=(TableRow)findViewById(R.id.row_origin);	 
	   row_originzip.setVisibility(View.GONE);	   
	   origin_zip=(TextView)findViewById(R.id.txt_origin);
	   sp_destination=(Spinner)findViewById(R.id.sp_destinaltion);
	   
	   ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.postal_destination,R.layout.layout_myspinner);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        sp_destination.setAdapter(adapter);
		        sp_destination.setOnItemSelectedListener(Select_Destination);
    
		        lab_destination=(TextView)findViewById(R.id.lab_destination);	        
		       
		        services_content=(TextView)findViewById(R.id.services_content);
		        str_dismess=(TextView)findViewById(R.id.str_dismess);
		        
		        btn_setzone=(Button)findViewById(R.id.btn_setzone);
		        btn_setzone.setOnClickListener(SetZoneOrCountry);
		        btn_services=(Button)findViewById(R.id.btn_services);
		        btn_services.setOnClickListener(GetServices);
		       
		        tv_weight=(TextView)findViewById(R.id.tv_weight);
		        
		        btn_services.setSelected(true);
	
		        sql_access=new Postal_SQLAccess(this);		        
		        if(!sql_access.OpenDB()){
		        	error_db=true;
		        	Toast.makeText(this, "Error accessing data, please check your package.", Toast.LENGTH_LONG).show();
		        }else{
		        	error_db=false;
		        }
	
		        
		   actvWord=(TextView)findViewById(R.id.actvWord);	 
		   txt_cost=(TextView)findViewById(R.id.txt_cost);
		   
		   lay_tabweight1=(TableLayout)findViewById(R.id.lay_tabweight1);
		   lay_tabweight2=(TableLayout)findViewById(R.id.lay_tabweight2);
		  
		   txt_weightlb=(EditText)findViewById(R.id.tv_weightlb);
		   txt_weightoz=(EditText)findViewById(R.id.tv_weightoz);
		   
		   
           TextView str_notebuy=(TextView)findViewById(R.id.str_notebuy);
           SpannableString sp = new SpannableString(getResources().getString(R.string.str_note_buy));
           // Both spans cover the last 21 characters of the note string, making that tail a yellow
           // link that LinkMovementMethod makes clickable.
           sp.setSpan(new URLSpan("http://www.postage-app.example/android"),sp.length()-21,sp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           sp.setSpan(new ForegroundColorSpan(Color.YELLOW), sp.length()-21,sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
          
           ImageView img_scale=(ImageView)findViewById(R.id.img_scale);
         
          str_notebuy.setText(sp);
          str_notebuy.setMovementMethod(LinkMovementMethod.getInstance());      
		   
		  // Postal_Constant.flag_bluetooth chooses which weight table stays visible; in both
		  // branches the note and scale image are hidden.
		  if(Postal_Constant.flag_bluetooth){
			  lay_tabweight2.setVisibility(View.GONE);
			  str_notebuy.setVisibility(View.GONE);
	          img_scale.setVisibility(View.GONE);
		  }else{
			  lay_tabweight1.setVisibility(View.GONE);
			  str_notebuy.setVisibility(View.GONE);
	          img_scale.setVisibility(View.GONE);
		  }
		   
		  GetDef_Services(); 
		  GetDefaultValue();
		  
		  // With a scale the thread starts in step 2, a pause of about ten passes before
		  // streaming; otherwise it starts in step 0 for manual entry.
		  if(Postal_Constant.flag_bluetooth){ 
		  step=2;
		  }else{
			  step=0;
		  }
		  need_sendcmd=true;
		  
		  isRecording=true;
         new  ReadDataThread().start();        
	}
	
	private void GetDef_Services(){
		
		// The two maxima set where First Class moves from letters to flats and from flats to
		// Priority in the rate methods. The letter maximum comes from the heaviest row with a
		// positive letter rate.
		float maxoz_letter = sql_access.GetSingleValue("FirstClass","where rateletters>0 order by wtoz desc  Limit 1","wtoz");
		float maxoz_firstclass = sql_access.GetSingleValue("FirstClass", "order by wtoz desc  Limit 1","wtoz");
		Postal_Constant.max_woz_letter = maxoz_letter;							
		Postal_Constant.max_woz_firstclass = maxoz_firstclass;
		// Starts every launch as First Class Letters, service 0, priced by ounces with no flat
		// rate, and records radio 0 in the domestic preference.
		Postal_Constant.type_weight=1;
		sql_access.GetDataFromDB("FirstClass", "wtoz,rateLetters");
	    Postal_Constant.flag_1sclass=1;
	    services_selected=0;
	    Postal_Constant.type_flat_rate=0;
		SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
		SharedPreferences.Editor edit=settings.edit();		
		 edit.putInt("rad_domestic",0);	
		 edit.commit();
		 services_content.setText("First Class Letters\n");
		 flag_initial=true;
		 }
	
	private void GetDefaultValue(){
		SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
		// A stored origin of 0 means none is saved. It then falls back to the database's default
		// origin, unless the database failed to open, in which case the origin stays 0 and GetZIP
		// leaves the field untouched.
		int zip=settings.getInt("origin_zip", 0);
	    if(zip==0){
	    	if(!error_db ){zip=sql_access.GetOriginZip(); }	    	
	    }
	    Postal_Constant.origin_zip=zip;
	    Postal_Constant.origin_zip_snap=Postal_Constant.origin_zip;
	    // The committed ZIP values and their _snap copies work as a pair: dialogs write only the
	    // snapshots, and GetZipArea copies them over once the destination is found in the
	    // database.
	    Postal_Constant.destination_zip=settings.getInt("destination_zip", 5);
	    GetZIP();
	}
	
	/**
	 * Prices the current weight: does nothing without a database or a chosen service, shows $0.00
	 * for negative weight, and otherwise runs the domestic or international lookup, which sets
	 * rate, before adding special_rate.
	 */
	private void GetTotalCost(){
		
		 if(!error_db ){
	   if(services_selected!=-1){
	   if(negative){
		   if(str_dismess.getText().toString()==""){
		   str_dismess.setText(getString(R.string.negitave_weight));
		   }
		   txt_cost.setText("$0.00");
	   }else{		  
		   
	   if(sp_destination.getSelectedItemId()==0){	   
		   GetDomestic_Rate();	   
	   }else{
		   GetInternation_Rate();
	   }
	 	    if(rate==0){
	   	txt_cost.setText("$0.00");
	   }else{		   
		   // BigDecimal of the float sum is rounded half-up to cents; the float string then drops
		   // trailing zeros, so 3.5 prints as "3.5" and gets a "0" appended to read $3.50, while
		   // 12.34 is shown as is.
		   float total_rate=rate+special_rate;		   
		   BigDecimal b=new BigDecimal(total_rate);
		   String str_rate=""+b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
		   
		   if(str_rate.substring(str_rate.indexOf(".")+1).length()==1){			  
			   txt_cost.setText("$"+ b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue()+"0"); 	   		   
		   }else{
		     txt_cost.setText("$"+ b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue()); 
		   }
	   }

		   
	   }
	   }
		 }
	}
	
	private void GetDomestic_Rate(){
		
		   float real_weight;
		   // type_weight 2 prices by pounds; every other value prices by ounces.
		   if(Postal_Constant.type_weight==2){real_weight=scaleweight_lb;}else{real_weight=scaleweight_oz;}
		   
		   if(real_weight==0){
			   txt_cost.setText("$0.00");
		   }else{
		    // First Class changes form by weight. Above max_woz_letter it reloads flat rates.
		    // Above max_woz_firstclass it becomes Priority, priced by pounds and zone, starting at
		    // zone 1. These checks use ounces whatever type_weight says.
		    if(services_selected==0){		   
			   //取的第一类邮件的重量与类别 
				   if(Postal_Constant.flag_1sclass==1&&scaleweight_oz>Postal_Constant.max_woz_letter&&scaleweight_oz<=Postal_Constant.max_woz_firstclass){
					 //用信件更改为信袋
					   sql_access.GetDataFromDB("FirstClass","wtoz,rateFlats");
					    Postal_Constant.flag_1sclass=2; 
					    String ss = services_content.getText().toString().replace("Letters", "Flats");
					    services_content.setText(ss);
				   }else if(Postal_Constant.flag_1sclass!=4&&scaleweight_oz>Postal_Constant.max_woz_firstclass){ 
					    // 变成Priority
					   Postal_Constant.isChanged_Service=true;
						   Postal_Constant.flag_1sclass=4;
						   Postal_Constant.type_weight=2;
						   real_weight=scaleweight_lb;
						   String ss = services_content.getText().toString();							   
	                       ss=ss.replace(ss.substring(0, ss.indexOf("\n")), "Priority\nZone: 1");
	                       row_originzip.setVisibility(View.VISIBLE);
	                       services_content.setText(ss);
	                       Toast.makeText(this,getString(R.string.strPrompt_priority1)+"PA "+Postal_Constant.max_woz_firstclass+" "+getString(R.string.strPrompt_priority2), Toast.LENGTH_LONG).show();
	                       row_zone.setVisibility(View.VISIBLE);                   
	                       GetZipArea();
				   }							
		   }	  
			   
		   // Service 0 below the Priority switch skips the maximum-weight check. Other services
		   // allow 70 pounds, or 15 for services 6 and 7, so 16 lb on service 6 shows the limit
		   // message and leaves rate at 0.
		   rate = 0f;
		   float allow_maxweight = 70;
		   if(services_selected==0&&Postal_Constant.flag_1sclass!=4){
			  
		   }else{		   
		   if(services_selected==6||services_selected==7){allow_maxweight=15;}		   
		   if(real_weight>allow_maxweight){
			   if(str_dismess.getText().toString()==""){
			   str_dismess.setText(getString(R.string.str_mess_maxweight)+allow_maxweight+" "+"lbs");
			   }
			   rate=0;	
			   return;
		   }
		   }
		   
		   // type_flat_rate 0 uses the weight bracket table: the first index where the weight is
		   // at or below weight_rate[i] gives rate_weight[i], so weight_rate must be at least as
		   // long as rate_weight. A weight above every bracket leaves rate at 0.
		   if(Postal_Constant.type_flat_rate==0){		   
		   for(int i=0;i<Postal_Constant.rate_weight.length;i++){
			   if(real_weight<=Postal_Constant.weight_rate[i]){
				   rate=Postal_Constant.rate_weight[i];
				   break;
			   }
		   }
		   
		   }else{
			   // Types 2 to 5 take fixed prices from rate_Flat[0] to rate_Flat[3]; type 1 uses
			   // rate_other, and any other value leaves rate at 0.
			   switch(Postal_Constant.type_flat_rate){
			   case 1:
				  rate=Postal_Constant.rate_other;
				  break;
			   case 2:
				   rate=Postal_Constant.rate_Flat[0];
				   break;
			   case 3:
				   rate=Postal_Constant.rate_Flat[1];
				   break;
			   case 4:
				   rate=Postal_Constant.rate_Flat[2];
				   break;
			   case 5:
				   rate=Postal_Constant.rate_Flat[3];
				   break;
			   }
			   
		   }
		   
		   // A successful lookup clears any earlier limit or negative-weight message.
		   if(str_dismess.getText().toString() != ""){str_dismess.setText("");}	   
		   Log.d("rate", ""+rate);
		   
		  }  
		  
	}
	
	/**
	 * International lookup: First Class can move to flats, reloading the FCMIFlat column for the
	 * chosen country, but above the First Class maximum it stops with a limit message in ounces
	 * instead of becoming Priority.
	 */
	private void GetInternation_Rate(){
		
		   float real_weight;
		   if(Postal_Constant.type_weight==2){real_weight=scaleweight_lb;}else{real_weight=scaleweight_oz;}
		   
		   if(real_weight==0){
			   txt_cost.setText("$0.00");
		   }else{
		   if(services_selected==0){		   
			   //取的第一类邮件的重量与类别 
		   if(Postal_Constant.flag_1sclass==1&&scaleweight_oz>Postal_Constant.max_woz_letter&&scaleweight_oz<=Postal_Constant.max_woz_firstclass){
			    // Column 5 of the country row names the rate column in FCMIFlat; the brackets
			    // quote it for the SQL the database wrapper builds.
			    sql_access.GetDataByCountry("FCMIFlat", "wtoz,["+Postal_Constant.value_country[5]+"]");
		        Postal_Constant.flag_1sclass=2;
		        String ss = services_content.getText().toString().replace("Letters", "Flats");
			    services_content.setText(ss);
			    str_dismess.setText("");
		   }else if(scaleweight_oz>Postal_Constant.max_woz_firstclass){
			   
			   if(str_dismess.getText().toString()==""){
			   str_dismess.setText(getString(R.string.str_mess_maxweight)+Postal_Constant.max_woz_firstclass+" "+"oz");
			   }
			   rate =0; 
			   return;
		   }		   
		  }
		   
		   rate = 0f;
		   float allow_maxweight = 70;
		   // Without a chosen country, value_country is null and rate stays 0. An areas_country of
		   // 0 means no service to that country, shown as a message.
		   if(Postal_Constant.value_country!=null){
			   if(Postal_Constant.areas_country==0){
				   if(str_dismess.getText().toString()==""){
				   str_dismess.setText(getString(R.string.unavailable_country));
				   }
			   }else{			   
		   // Services 2, 3, 4 and 6 have a single flat price in rate_other up to 70 pounds and
		   // skip the bracket table.
		   if(services_selected==2||services_selected==3||services_selected==4||services_selected==6){
			   allow_maxweight=70;
			   if(real_weight>allow_maxweight){
				   if(str_dismess.getText().toString()==""){
				   str_dismess.setText(getString(R.string.str_mess_maxweight)+allow_maxweight+" "+"lbs");
				   }
				   rate=0;	
				   return;
			   }
			   rate=Postal_Constant.rate_other;
		   }else{		   
		   // Services 1 and 5 read their limit from the country row (columns 4 and 6); a limit of
		   // 0 falls back to 70 pounds, and service 8 to one named country is capped at 4.
		   if(services_selected!=0){		   		   
			  if(services_selected==1){			  
				  allow_maxweight=Postal_Constant.value_country[4];				  
			  }else if(services_selected==5){
				  allow_maxweight=Postal_Constant.value_country[6];
			  }
			  if(services_selected==8&&Postal_Constant.name_country.equalsIgnoreCase("ANDORRA")){allow_maxweight=4;}
			  if(allow_maxweight==0){allow_maxweight=70;}
			  if(real_weight>allow_maxweight){
				   if(str_dismess.getText().toString()==""){
				   str_dismess.setText(getString(R.string.str_mess_maxweight)+allow_maxweight+" "+"lb");
				   }
				   rate=0;	
				   return;
			   }			  
		   }
		   
		   // Same bracket lookup as the domestic path; real_weight is in ounces or pounds
		   // depending on type_weight, so the loaded table must use the same unit.
		   for(int i=0;i<Postal_Constant.rate_weight.length;i++){
			   if(real_weight<=Postal_Constant.weight_rate[i]){
				   rate=Postal_Constant.rate_weight[i];
				   break;
			   }
		   }
		   
		   }
		   
		   if(str_dismess.getText().toString() != ""){str_dismess.setText("");}	   
		   Log.d("rate", ""+rate);
			   }		 
		   }
		   
		  }		  
	}
		
	
	/**
	 * Reads show_weight as grams and rewrites it as pounds and ounces, also setting the two
	 * rounded weight fields the same way the scale path does for unit code 0x52.
	 */
	private void ConvertWeight(int type){
		if(type==1){
			float weight_oz = Float.parseFloat(show_weight) / 453.592f *16;
			String str_weightoz = String.valueOf(weight_oz);			
			show_weight  =(int)weight_oz/16+" lb "+(int)weight_oz%16+str_weightoz.substring(str_weightoz.indexOf("."), str_weightoz.indexOf(".") + 2)+" oz"; 
			BigDecimal b = new BigDecimal(weight_oz);
			scaleweight_oz=b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
			BigDecimal b2 = new BigDecimal(weight_oz/16);
		    scaleweight_lb=b2.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
		}
	}

	/**
	 * Formats the decoded scale reading and sets scaleweight_oz and scaleweight_lb to two
	 * decimals. Unit codes other than 0x52 and 0x5b leave all three fields unchanged.
	 */
	private void ConvertWeight(long real_weight,float precision,int unit_value){

		String str_weightoz;
		float weight_oz;	
		
		 switch(unit_value){
		 // Raw times precision is taken as grams and turned into ounces. For 1000 at precision 1:
		 // 1000 / 453.592 × 16 ≈ 35.274 oz, shown as "2 lb 3.2 oz", with scaleweight_oz 35.27 and
		 // scaleweight_lb 2.20.
		 case 0x52:
				weight_oz = real_weight *precision / 453.592f *16;	
				 str_weightoz = String.valueOf(weight_oz);			
					// The ounce part is the integer remainder plus one truncated decimal taken
					// from the float's string form, so 35.274 yields 3 and ".2".
					show_weight  =(int)weight_oz/16+" lb "+(int)weight_oz%16+str_weightoz.substring(str_weightoz.indexOf("."), str_weightoz.indexOf(".") + 2)+" oz"; 			
					scaleweight_oz=new BigDecimal(weight_oz).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
					 scaleweight_lb=new BigDecimal(weight_oz/16).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
				break;
		 case 0x5b:
				// Here the raw value times precision is already in ounces, so only the pound and
				// ounce split is applied.
				weight_oz = real_weight *precision;					
				 str_weightoz = String.valueOf(weight_oz);			
					show_weight  =(int)weight_oz/16+" lb "+(int)weight_oz%16+str_weightoz.substring(str_weightoz.indexOf("."), str_weightoz.indexOf(".") + 2)+" oz"; 
					scaleweight_oz=new BigDecimal(weight_oz).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
					 scaleweight_lb=new BigDecimal(weight_oz/16).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
				break;
		 }
	}
	
/**
 * Reads the manual pound and ounce fields; an empty field counts as 0, and any parse failure
 * zeroes both parts and shows an invalid-input message.
 */
private void ConvertWeight(){
	    float weight_oz=0f;
	    float weight_lb=0f;
	    String str_weight_lb=txt_weightlb.getText().toString().trim();
	    String str_weight_oz=txt_weightoz.getText().toString().trim();	  
	     // Commas are accepted as decimal separators, and a leading point gets a 0 in front, so
	     // "2,5" becomes 2.5 and ".5" becomes 0.5.
	     str_weight_lb=str_weight_lb.replaceAll(",", ".");
	     str_weight_oz=str_weight_oz.replaceAll(",", ".");	    	 
	    
	    try{
	    	if(str_weight_oz.equals("")){	    	
	    		weight_oz=0f;
	    	}else{  
	    		
	    		if(str_weight_oz.substring(0,1).equals(".")){
	    		str_weight_oz="0"+str_weight_oz;
	    		} 
	    		
	    		
	    	weight_oz=Float.parseFloat(str_weight_oz);
	    	}
	    	
	    	if(str_weight_lb.equals("")){
	    		weight_lb=0f;
	    	}else{
	    		
	    		if(str_weight_lb.substring(0,1).equals(".")){
	    		str_weight_lb="0"+str_weight_lb;
	    		}
	    		
	    	weight_lb=Float.parseFloat(str_weight_lb);   
	    	}
	    	
	    	if(str_dismess.getText()!=""){
	    	str_dismess.setText("");	    	
	    	}
	    	
	    }catch(Exception e){ 	    	 
	    	  weight_oz=0f;
	    	  weight_lb=0f;
	    	  str_dismess.setText("It is  a invalid input.");
	    	 		    	
	    }
	    
	   
	    
	   // Both totals are rounded half-up to two decimals: 1 lb plus 4.5 oz gives scaleweight_oz
	   // 20.5 and scaleweight_lb 1.28 (1.28125 rounded).
	   BigDecimal b = new BigDecimal(weight_lb*16+weight_oz);
	   scaleweight_oz=b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
	   BigDecimal b2 = new BigDecimal(weight_oz/16+weight_lb);
	   scaleweight_lb=b2.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
	   	   
}
	

	byte[] send_command;
	OutputStream outputstream;
	/**
	 * Both overloads fetch the socket's output stream on first use and cache it in outputstream.
	 * Write failures are only printed, so a lost command is not retried.
	 */
	private void WriteCommand(String cmd){
	      
	      try {
	        if(outputstream==null){
	        	outputstream=FunctionActivity.btSocket.getOutputStream();
	        }        
	        
	        send_command=cmd.getBytes();
	        outputstream.write(send_command);
	        outputstream.flush();     
	      } catch (IOException e1) {
	              e1.printStackTrace();
	      }
	      
	}
	
	private   void WriteCommand(byte [] cmd){
	     
	      try {
	        if(outputstream==null){
	        	outputstream=FunctionActivity.btSocket.getOutputStream();
	        }
	        
	        outputstream.write(cmd);
	        outputstream.flush();     
	      } catch (IOException e1) {
	              e1.printStackTrace();
	      }
	      
	}
	
	/**
	 * Three-byte command frame whose byte 2 is overwritten before each send, both by the menu on
	 * the main thread and by ReadDataThread, so the two share this array.
	 */
	byte[] cmd_send= new byte[]{0x07,0x00,0x00};
	/**
	 * Resets the shown address, price and service text, the extra-service prices, the First Class
	 * state and the chosen country in Postal_Constant, and sets services_selected to -1. onDestroy
	 * and every later destination change call it.
	 */
	private void ClearServices(){
		actvWord.setText("");
		txt_cost.setText("$0.00");
		services_content.setText("");
		Postal_Constant.rate_registered=0f;
		Postal_Constant.rate_insured=0f;
		Postal_Constant.rate_receipt2=0f;
		 Postal_Constant.rate_other=0f;
		 
		Postal_Constant.max_InsuredAmount=0f;
		
		Postal_Constant.flag_1sclass=1;
		Postal_Constant.type_weight=0;
		Postal_Constant.max_woz_letter=0;
		Postal_Constant.max_woz_firstclass=0;
		Postal_Constant.item_selected=0;	
		
		Postal_Constant.areas_country=0;
		Postal_Constant.value_country=null;
		Postal_Constant.name_country="";
		rate=0f;
		special_rate=0f;
		services_selected=-1;	
		
	}
	
	 /**
	  * Opens the domestic or international service picker with the current weights in the extras.
	  * Both use request 54321, and the result code tells onActivityResult which list to rebuild.
	  */
	 private void Select_Services(){
   	  
   	  if(sp_destination.getSelectedItemId()==0){   		  
   		  Intent intent=new Intent(PostalActivity.this, DomesticActivity.class);
   		  Bundle bl = new Bundle();
   		  bl.putFloat("weight_lb", scaleweight_lb);
   		  bl.putFloat("weight_oz", scaleweight_oz);
   		  intent.putExtras(bl);
			startActivityForResult(intent,54321);	 		 
   	  }else{
   		  Intent intent=new Intent(PostalActivity.this, InternationActivity.class);
   		  Bundle bl = new Bundle();
   		  bl.putFloat("weight_lb", scaleweight_lb);
   		  bl.putFloat("weight_oz", scaleweight_oz);
   		  intent.putExtras(bl);
			startActivityForResult(intent,54321);	 		 
   	  }
	   	  
}
	 
	
	 private void GetDomestic_Services(){	
		 SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
		 int rad_index=settings.getInt("rad_domestic", -1);		
		services_selected=rad_index;
		 String chbox_index=settings.getString("chbox_domestic", ""); 
		StringBuilder str=new StringBuilder(); 
		
		boolean flag_displayzone=false;
		
		// The ZIP fields are refreshed first, using services_selected just read, so zoned services
		// show the committed ZIPs and the others show the snapshots.
		GetZIP();
		
			// Decides whether the zone and origin rows are shown: only zoned services without a
			// flat rate show them, and only then is a "Zone:" line added to the description.
			if(services_selected==2||services_selected==-1||services_selected==3||services_selected==5){
				row_zone.setVisibility(View.GONE);
				row_originzip.setVisibility(View.GONE);
			}else{
				if(services_selected == 0&&Postal_Constant.flag_1sclass!=4){
					   row_zone.setVisibility(View.GONE);
					   row_originzip.setVisibility(View.GONE);
			    }else{					
					if(Postal_Constant.type_flat_rate!=0){
						row_zone.setVisibility(View.GONE); 
					    row_originzip.setVisibility(View.GONE);
					}else{
					 row_zone.setVisibility(View.VISIBLE);
					 flag_displayzone=true;
					 row_originzip.setVisibility(View.VISIBLE);
					}
					 
				    }
				
			}
		
		// Radio 0 is First Class, labelled by its flat-rate box or by its current form (Letters,
		// Flats, Parcels or Priority). Radio 4 with a flat rate gets the alternate sstr_rad6
		// label.
		if(rad_index!=-1){
			if(rad_index==0){
				if(Postal_Constant.type_flat_rate!=0){				   
					   switch(Postal_Constant.type_flat_rate){
					   case 2:
						  str.append(getString(R.string.str_flat_rate1)+"\n");
						  break;
					   case 3:
						   str.append(getString(R.string.str_flat_rate2)+"\n");
						   break;
					   case 4:
						   str.append(getString(R.string.str_flat_rate3)+"\n");
						   break;
					   case 5:
						   str.append(getString(R.string.str_flat_rate4)+"\n");
						   break;
					   }
					   
				   }else{					
					if(Postal_Constant.flag_1sclass==1){
				    str.append(getString(content_domestic[rad_index])+"-Letters"+"\n");
					}else if(Postal_Constant.flag_1sclass==2){
						str.append(getString(content_domestic[rad_index])+"-Flats"+"\n");
					}else if(Postal_Constant.flag_1sclass==3){
						str.append(getString(content_domestic[rad_index])+"-Parcels"+"\n");
					}else if(Postal_Constant.flag_1sclass==4){
			    	    str.append("Priority"+"\n");
			        }
				}
			}else if(rad_index==4){
				if(Postal_Constant.type_flat_rate!=0){
			    	str.append(getString(R.string.sstr_rad6)+"\n");
			    }else{
			    	str.append(getString(content_domestic[rad_index])+"\n");
			    }
			}else {
			str.append(getString(content_domestic[rad_index])+"\n");
			}
		}
		
		if(flag_displayzone){
			str.append("Zone: "+Postal_Constant.zip_area+"\n");
		}
		
		// The checkbox preference is a comma list of indexes such as "0,3". Each index adds one
		// description line, and the whole list then goes to GetSpecial_Rate.
		if(chbox_index!=""){
			String[] str_index=chbox_index.split(",");
			for(int i=0;i<str_index.length;i++){
				int chboxindex=Integer.parseInt(str_index[i]);
				// A lone index 4 uses a different label from index 4 alongside other boxes.
				if(str_index.length==1&&chboxindex==4){
					str.append(getString(R.string.sstr_chbox5));
				}else{		
					String str_amount=null;
					// Indexes 0, 2 and 3 take an amount from array_amount[0], [1] and [2]. An
					// empty amount adds no line, "0" adds only index 0's plain label, and "25" for
					// index 3 adds the label with "--$25.00".
					switch(chboxindex){
					case 0:
					case 2:
					case 3:
						if(chboxindex==0){
							str_amount= Postal_Constant.array_amount[0];
						}else if(chboxindex==2){
							str_amount= Postal_Constant.array_amount[1];
						}else if(chboxindex==3){
							str_amount=Postal_Constant.array_amount[2];	
						}
						if(!str_amount.equals("")){
								if(str_amount.equals("0")){
									if(chboxindex==0){
										str.append(getString(content_checkbox[chboxindex])+"\n");
									}
								}else{									
								      BigDecimal b=new BigDecimal(Float.parseFloat(str_amount));
								      str.append(getString(content_checkbox[chboxindex])+"--$"+b.setScale(2,BigDecimal.ROUND_HALF_UP)+"\n");	
								}
							}
						break;
					default:
						str.append(getString(content_checkbox[chboxindex])+"\n");
						break;
					}
					
				}			
			}			
			
			 // GetSpecial_Rate ends by calling GetTotalCost, so both branches reprice after the
			 // extras are known.
			 GetSpecial_Rate(chbox_index,str_index.length);	        
			
		}else{
			special_rate=0f;			
			GetTotalCost();	
		}
		
		 // The description is set after pricing, so it replaces any Letters-to-Flats or Priority
		 // label change the rate lookup made during this call.
		 services_content.setText(str.toString());
		
	 }
	 
	 /**
	  * Rebuilds the international description from the saved radio and checkbox indexes and sums
	  * extra-service prices directly, rather than going through GetSpecial_Rate.
	  */
	 private void GetIntel_Services(){
		   str_dismess.setText("");
		   SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
		   int rad_index=settings.getInt("rad_inter", -1);
		    services_selected=rad_index;
		   String chbox_index=settings.getString("chbox_inter", "");
		   StringBuilder str=new StringBuilder();
		   
		   if(rad_index!=-1){
			   if(rad_index==0){
				   if(Postal_Constant.flag_1sclass==1){
					   str.append(getString(content_internation[rad_index])+"-Letters"+"\n");
				   }else if(Postal_Constant.flag_1sclass==2){
					   str.append(getString(content_internation[rad_index])+"-Flats"+"\n");
				   }else if(Postal_Constant.flag_1sclass==3){
					   str.append(getString(content_internation[rad_index])+"-Parcels"+"\n");
				   }

			   }
			   else{
				   str.append(getString(content_internation[rad_index])+"\n");
			   }
		   }
		   
		   // special_rate is reset before the loop, so each call sums only the boxes now selected:
		   // 0 adds rate_registered, 1 adds rate_insured, 2 adds rate_receipt2.
		   special_rate=0f;	
		   
		   if(chbox_index!=""){
			   String[] str_index=chbox_index.split(",");
			   for(int i=0;i<str_index.length;i++){
				   int chboxindex=Integer.parseInt(str_index[i]);
				   switch(chboxindex){
				   case 0:
					   str.append("Registered"+"\n");
					   special_rate+=Postal_Constant.rate_registered;
					   break;
				   case 1:
					   // The insured amount shown always comes from array_amount[2], rounded
					   // half-up to cents.
					   BigDecimal b=new BigDecimal(Float.parseFloat(Postal_Constant.array_amount[2]));
					      str.append("Insured"+"--$"+b.setScale(2,BigDecimal.ROUND_HALF_UP)+"\n");					   
					   special_rate+=Postal_Constant.rate_insured;
					   break;
				   case 2:
					   str.append("Return Receipt"+"\n");
					   special_rate+=Postal_Constant.rate_receipt2;
					   break;
				   }				   
				   
				   
			   }			   
			   
			   Log.d("special_rate", ""+special_rate);	   
			   		
			   GetTotalCost();
		   }else{
			   special_rate=0f;	
			   GetTotalCost();
		   }
		   // Puts the country name, upper-cased, into the destination field, after pricing has
		   // run.
		   actvWord.setText(Postal_Constant.name_country.toUpperCase());
		   services_content.setText(str.toString());	   
	 }
	
	 /**
	  * Shows origin and destination as three-digit prefixes, zero-padded so 7 shows "007" and 42
	  * shows "042". A value of 0 leaves its field unchanged.
	  */
	 private void GetZIP(){
		 int zip1;
		 int zip2;
		 // Services that use no zone show the snapshot values from the last dialog; zoned services
		 // show only values already checked and committed by GetZipArea.
		 if(services_selected==2||services_selected==-1||services_selected==3||services_selected==5){
			 zip1=Postal_Constant.origin_zip_snap;
			  zip2=Postal_Constant.destination_zip_snap;
		 }else{		 
		 
		 if(services_selected==0&&Postal_Constant.flag_1sclass!=4){
			 zip1=Postal_Constant.origin_zip_snap;
			  zip2=Postal_Constant.destination_zip_snap;
		 }else{
		  zip1=Postal_Constant.origin_zip;
		  zip2=Postal_Constant.destination_zip;
		 }
		 }
		 if(zip1!=0){
			 if(zip1<10){
				 origin_zip.setText("00"+zip1);
			 }else if(zip1<100){
				 origin_zip.setText("0"+zip1);
			 }else{origin_zip.setText(""+zip1);}
			  
		 }
		 
		 if(zip2!=0){
			 if(zip2<10){actvWord.setText("00"+zip2);
			 }else if(zip2<100){actvWord.setText("0"+zip2);
			 }else{actvWord.setText(""+zip2);}				 
			 
		 }
	 }
	 
	 /**
	  * Turns the checkbox index list into special_rate with substring tests on the text. A single
	  * box picks one price in order: 0, 1, 2, 3, 4.
	  */
	 private void GetSpecial_Rate(String index_selected,int length){
		 special_rate=0f;
		if(length==1){
			if(index_selected.contains("0")){
			special_rate=Postal_Constant.rate_registered;		
			}else if(index_selected.contains("1")){
				special_rate=Postal_Constant.rate_certified;		
			}
			else if(index_selected.contains("2")){
				    special_rate=Postal_Constant.rate_cod;		
				}
			else if(index_selected.contains("3")){
				 special_rate=Postal_Constant.rate_insured;		
				}
			else if(index_selected.contains("4")){
					special_rate=Postal_Constant.rate_receipt1;		
					}		
		}else{
			// With several boxes, the pair "2,3" prices only rate_cod for those two; otherwise
			// each of 0 to 3 found adds its price. Box 4 then adds rate_receipt2, so "0,4" gives
			// rate_registered plus rate_receipt2.
			if(index_selected.contains("2,3")){
				special_rate=Postal_Constant.rate_cod;		
			}else{		 
			     if(index_selected.contains("0")){
				    special_rate+=Postal_Constant.rate_registered;		
				}
			     if(index_selected.contains("1")){
				  special_rate+=Postal_Constant.rate_certified;		
			     }
			     if(index_selected.contains("2")){
				 special_rate+=Postal_Constant.rate_cod;		
			     }
			     if(index_selected.contains("3")){
				 special_rate+=Postal_Constant.rate_insured;		
			     }			     			    
			}			
			if(index_selected.contains("4")){				
				special_rate+=Postal_Constant.rate_receipt2;	
			}
		}
		
		
		
		Log.d("special_rate", ""+special_rate);		
		GetTotalCost();
		
	 }
	 
	
	 int mess_step;
	 
	 /**
	  * Shows the ZIP entry dialog prefilled with the committed origin and sets mess_step to 2 so
	  * OK runs CheckZIP. Cancel does nothing.
	  */
	 private void SetZIP(){
		 mess_step=2;
		 AlertDialog.Builder inputServer=new AlertDialog.Builder(PostalActivity.this);		 
			LayoutInflater factory = LayoutInflater.from(PostalActivity.this);			
			final View textEntryView = factory.inflate(R.layout.layout_zone, null);
			EditText tv = (EditText)textEntryView.findViewById(R.id.txt_originzip);
			tv.setOnClickListener(ClearText);
		   
			
			if(Postal_Constant.origin_zip==0){
				tv.setText("");
			}else{
			tv.setText(""+Postal_Constant.origin_zip);
			}
			
			inputServer.setTitle(R.string.str_enterzip);
			inputServer.setView(textEntryView);
			inputServer.setPositiveButton("OK",OK);	
			inputServer.setNegativeButton("Cancel", Cancel);
			inputServer.show();	
	 }
	   
	 /**
	  * Validates a zone number typed into the origin field: blank or outside 1 to 9 raises the
	  * invalid dialog. A new zone, or a pending service change, reloads the zone table for zoned
	  * services.
	  */
	 private void CheckZone(AlertDialog alertDialog){
		  String zip;
		  EditText tv=(EditText)alertDialog.findViewById(R.id.txt_originzip);
		  zip=tv.getText().toString();
		  
		  if(zip.equals("")){
			  msg1=handler2.obtainMessage();
              msg1.what=1;
		      handler2.sendMessage(msg1);
		      return;
		  }
		  
		  if(Integer.parseInt(zip)>9||Integer.parseInt(zip)<1){
			  msg1=handler2.obtainMessage();
              msg1.what=1;
		      handler2.sendMessage(msg1);	
		      return;
		  }
		  	  
		  if(Postal_Constant.zip_area!=Integer.parseInt(zip)||Postal_Constant.isChanged_Service){
		  Postal_Constant.zip_area=Integer.parseInt(zip);
		  if(!(services_selected==2||services_selected==-1||services_selected==3||services_selected==5)&&!(services_selected==0&&Postal_Constant.flag_1sclass!=4)){
			  GetZoneArea();
		  }
		  }
	  }
	 
	Message msg1;
	
	  /**
	   * Validates the two prefixes, stores them as snapshots and then either downloads the
	   * origin's ZIP file or recomputes the zone. A blank field returns silently, leaving the
	   * dialog's result unused.
	   */
	  private void CheckZIP(AlertDialog alertDialog){
		  EditText tv=(EditText)alertDialog.findViewById(R.id.txt_originzip);
		  EditText tv2=(EditText)alertDialog.findViewById(R.id.txt_des_zip);
		  tv.setOnClickListener(ClearText);
		  tv2.setOnClickListener(ClearText);
		  String zip1=tv.getText().toString().trim();
		  String zip2=tv2.getText().toString();

		  if(zip1.equals("")||zip2.equals("")){	 		  
		      return;
		  }
		  
		  // The origin is trimmed, cut to three characters and zero-padded, so "12345" becomes
		  // "123" and "7" becomes "007". The destination is only cut to three characters.
		  if(zip1.length()>3){zip1=zip1.substring(0, 3);
		  }else if(zip1.length()==1){zip1="00"+zip1;
		  }else if(zip1.length()==2){zip1="0"+zip1;}
		  
		  if(zip2.length()>3){ zip2=zip2.substring(0,3);}
		  
			  // Both prefixes must lie from 5 to 999 after parsing; outside that the invalid-ZIP
			  // alert is posted through handler2 and nothing is stored.
			  if(Integer.parseInt(zip1)>999||Integer.parseInt(zip1)<5){		 
				  msg1=handler2.obtainMessage();
	              msg1.what=1;
			      handler2.sendMessage(msg1);
				  return;
			  }
			  if(Integer.parseInt(zip2)>999||Integer.parseInt(zip2)<5){
				  msg1=handler2.obtainMessage();
	              msg1.what=1;
			      handler2.sendMessage(msg1);
				  return;
			  }
		 
			  // Snapshots are stored before the database check, so GetZipArea and HttpDownloader
			  // work from these values while the committed ZIPs keep the old ones.
			  Postal_Constant.origin_zip_snap=Integer.parseInt(zip1);
			  Postal_Constant.destination_zip_snap=Integer.parseInt(zip2);
			  
			  // A changed origin needs its ZIP data first. If the database does not reject it, the
			  // file is downloaded on a background thread whose success message calls GetZipArea,
			  // so this path returns without pricing.
			  if(Postal_Constant.origin_zip!=Integer.parseInt(zip1)){
				  boolean invalidZIP=sql_access.ISInvalidZIP(Integer.parseInt(zip1));
				  if(invalidZIP){
					  Toast.makeText(this, "Origin "+getString(R.string.zip_error2), Toast.LENGTH_LONG).show();					  
				  }else{
					  //HTTP下载文件
				
					   boolean flag=false;
					    // Downloading needs an active network that reports both available and
					    // connected; each failure shows its own toast and no progress dialog is
					    // opened.
					    ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					    NetworkInfo ctinfo=cm.getActiveNetworkInfo();
					    if(ctinfo!=null){
					     flag=ctinfo.isAvailable();
					    }
					    if(flag){
					             	if(ctinfo.isConnected()){
							    		   urlStr="http://www.postage-app.example/documents/zip/"+zip1+".txt";
							    		   pro_dia = new ProgressDialog(this);
									       pro_dia.setMessage(getText(R.string.prostr_httpDown));
									       pro_dia.show();
									       new HttpDownloader().start();
							    	}else{
							    		Toast.makeText(this, getString(R.string.no_connect_network), Toast.LENGTH_LONG).show();	 
							    	}
							    	
					    }else{
							    	Toast.makeText(this, getString(R.string.str_no_network), Toast.LENGTH_LONG).show();	    
					           }		
				  }			 
				  return;
			  }		
		
		   if(services_selected==2||services_selected==-1||services_selected==3||services_selected==5){
			   return;
		   }else{
			   if(!(services_selected==0&&Postal_Constant.flag_1sclass!=4)){
		      // With the origin unchanged, the zone lookup is skipped when a zone is already known
		      // and the destination matches the committed one.
		      if(Postal_Constant.zip_area!=0&&Postal_Constant.destination_zip==Integer.parseInt(zip2)){	 
		    	  return;
		          }else{
		        	  GetZipArea();  
		          }
			   }
		   }
	  }
	  
	 
	  
	  
	  
	  /**
	   * Background thread that fetches the text file at urlStr, parses each line as two
	   * comma-separated fields into ZIPLists and stores them under the origin snapshot. It reports
	   * to handler2, which dismisses the progress dialog.
	   */
	  class  HttpDownloader extends Thread{
		private   URL  url=null;
		  public void run(){
					
			  BufferedReader input=null;
			  StringBuffer value=new StringBuffer();
			try {
				
				   url = new URL(urlStr);
				  HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
			    
			   // urlConn.getInputStream()以InputStreamReader包装
				input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		       // 以BufferedReader装饰InputStreamReader
		        
		           if(ZIPLists == null){  
		        	   ZIPLists = new ArrayList<ZIPCode>();  
		           }else{  
		        	   ZIPLists.clear(); 
		           } 
		        
		           
		           String inputline; 
		        
		          while ((inputline = input.readLine()) != null) {       
		                value.append(inputline+" | ");
		               String[] ss = inputline.split(",");  
		               // The first line without exactly two fields stops parsing; inputline is
		               // then not null, which the check after the loop reports as a bad file.
		               if(ss.length != 2){ 
		            	   break; 
		               }  
		               ZIPCode zipcodes=new ZIPCode(ss[0],ss[1]);
		               ZIPLists.add(zipcodes);  
		          }
		      
		          
			   // Reading to the end, including an empty file that gives an empty list, counts as
			   // success only if AddZIPCode also returns true.
			   if (inputline  == null){
				   Log.d("Value",value.toString());
				   boolean flag=sql_access.AddZIPCode(ZIPLists,Postal_Constant.origin_zip_snap);
				   if(!flag){
			    	  msg1=handler2.obtainMessage();
		              msg1.what=code_failed_loadfile; 
				      handler2.sendMessage(msg1);
				      return;
				   }
						
				      Log.d("Zip_Area", value.toString());
				    	  msg1=handler2.obtainMessage();
		                  msg1.what=code_success_load; 
				          handler2.sendMessage(msg1);
			   }else{
				   // a malformed line
				   msg1=handler2.obtainMessage();
				   msg1.what=code_failed_loadfile; 
				   handler2.sendMessage(msg1);
			   }
			   
			   } catch (Exception e) {
					 
				    	  // Any exception from opening, reading or storing is reported as a
				    	  // network failure, distinct from the bad-file code.
				    	  msg1=handler2.obtainMessage();
		                  msg1.what=code_failed_load; 
				          handler2.sendMessage(msg1);
				      return;
				        
				}finally{
					if(input!=null){
						try {
							input.close();
						} catch (Exception e) {				 
							e.printStackTrace();
						}							
					}
						
					}
			
		  }		
	    }
	  
	  boolean flag_initial;
	  
	  /**
	   * Loads the rate table for the current zone and service, shows the zone number and reprices.
	   * Services 0, 1, 4, 6 and 7 each have a table; others load nothing.
	   */
	  public  void GetZoneArea(){	
		  Postal_Constant.isChanged_Service=false;
		  int zip_area=Postal_Constant.zip_area;
		  switch(services_selected){
		  case 0:
			  sql_access.GetDataByZIP("Priority", "wt,["+zip_area+"]");
			  break; 
		  case 1:
			  sql_access.GetDataByZIP("Packages", "wt,["+zip_area+"]");
			  break;
		  case 4:
			   sql_access.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
		        break;  
		  case 6:
			   sql_access.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
			  break; 
		  case 7:
			  sql_access.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
			  break;
		  }
		  
		  
		  actvWord.setText(""+Postal_Constant.zip_area);
		  GetTotalCost();
		  
	  }
	  
	  /**
	   * Resolves the destination snapshot to a zone, loads the matching table and commits both
	   * snapshot ZIPs. Even when the destination is rejected, a changed origin is committed and
	   * saved.
	   */
	  public void GetZipArea(){	  
		  //判断ZIP存在
		  boolean invalidZIP=sql_access.ISInvalidZIP(Postal_Constant.destination_zip_snap);
		  if(invalidZIP){
			  if(Postal_Constant.origin_zip!=Postal_Constant.origin_zip_snap){
				  Postal_Constant.origin_zip=Postal_Constant.origin_zip_snap;
				  SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);	
				  SharedPreferences.Editor edit=settings.edit();						
				  edit.putInt("origin_zip",Postal_Constant.origin_zip_snap);
				  edit.commit();
			  }
			  Toast.makeText(this, "Destination "+getString(R.string.zip_error2), Toast.LENGTH_LONG).show(); 
		  }else{
			  
		 int zip_area= sql_access.GetZip_Area(Postal_Constant.destination_zip_snap);
		 // A zone of 0 means the destination has no zone entry, so the invalid-ZIP alert is shown
		 // through handler2 and nothing is committed.
		 if(zip_area==0){
			 msg1=handler2.obtainMessage();
	         msg1.what=1; 
			 handler2.sendMessage(msg1);
		 }else{
		  Postal_Constant.zip_area=zip_area;
		  
		  Log.d("Zip_Zone",""+Postal_Constant.zip_area);
		  // Service 0 loads the Priority table only after First Class has become Priority
		  // (flag_1sclass 4).
		  switch(services_selected){
		  case 0:
			  if(Postal_Constant.flag_1sclass==4){
			  sql_access.GetDataByZIP("Priority", "wt,["+zip_area+"]");
			  }
			  break; 
		  case 1:
			  sql_access.GetDataByZIP("Packages", "wt,["+zip_area+"]");
			  break;
		  case 4:
			   sql_access.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
		        break;  
		  case 6:
			   sql_access.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
			  break; 
		  case 7:
			  sql_access.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
			  break;
		  }
		  
		  if(Postal_Constant.origin_zip!=Postal_Constant.origin_zip_snap){
			   SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
			   SharedPreferences.Editor edit= settings.edit();
			   edit.putInt("origin_zip",Postal_Constant.origin_zip_snap);
			   edit.commit();			   
		  }
		  
		  // Committing copies the snapshots into the values GetZIP shows for zoned services; the
		  // origin is also written to preferences when it changed.
		  Postal_Constant.origin_zip=Postal_Constant.origin_zip_snap;
		  Postal_Constant.destination_zip=Postal_Constant.destination_zip_snap;
	          GetZIP();
	          if(!(services_selected==2||services_selected==-1||services_selected==3||services_selected==5)&&!(services_selected==0&&Postal_Constant.flag_1sclass!=4)){
	        	  String ss = services_content.getText().toString();		
	        	  // The zone digit sits right after "\nZone: ", 7 characters past the first
	        	  // newline, and exactly one character is replaced. In "Priority\nZone: 1\n" the
	        	  // newline is at 8, so index 15 becomes the new zone.
	        	  int index_beg=ss.indexOf("\n")+7;
	              ss=ss.substring(0, index_beg)+Postal_Constant.zip_area+ss.substring(index_beg+1);             
		          services_content.setText(ss);
		          GetTotalCost();
	          }
	    
		 }
			  
		  }
		
		  
	  }
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_postal, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem item) {
			// Tare and zero write their command code into byte 2 of cmd_send at once; the battery
			// item instead sets step 4 and lets the reader thread run the query.
			switch(item.getItemId()){
			case R.id.menu_tare:
				if(Postal_Constant.flag_bluetooth){
				cmd_send[2]=0x72;
				WriteCommand(cmd_send);
				}else{Toast.makeText(this, getString(R.string.str_mess_noscale), Toast.LENGTH_LONG).show();}
				break;
			case R.id.menu_zero:
				if(Postal_Constant.flag_bluetooth){
				cmd_send[2]=0x71;
				WriteCommand(cmd_send);
				}else{Toast.makeText(this, getString(R.string.str_mess_noscale), Toast.LENGTH_LONG).show();}
				
				break;
			case R.id.menu_battery:
				if(Postal_Constant.flag_bluetooth){
				 waitnum=0;
                 wait=100;
				 step=4;
				}else{Toast.makeText(this, getString(R.string.str_mess_noscale), Toast.LENGTH_LONG).show();}
				break;
			
			case R.id.menu_version:
				Toast.makeText(this,"Postage rates as of "+Postal_Constant.strDBVersion, Toast.LENGTH_LONG).show();
				break;
			case R.id.menu_exit:
				finish();
				break;
			case R.id.menu_selservices:
				Select_Services();
				break;
			}
		return super.onMenuItemSelected(featureId, item);
	}
	
    /**
     * The shared button opens the ZIP dialog for domestic and the country picker for
     * international.
     */
    private View.OnClickListener SetZoneOrCountry=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			if(sp_destination.getSelectedItemId()==0){
				SetZIP();
			}else{
				FindCountry();
			}		
		}

    	};
    	
    	private DialogInterface.OnClickListener Cancel = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {	    		   	    		    
			 }
			};
	
			private void FindCountry(){	
				Intent intent=new Intent(PostalActivity.this, CountryActivity.class);
				   
				 startActivityForResult(intent,54321);  
				 
			}
			
			
			 @Override
			    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			       super.onActivityResult(requestCode, resultCode, data);
			       
			      // Every child activity uses request 54321. Result 54322 rebuilds domestic
			      // services, 54323 international, and 54324 clears saved international extras
			      // first.
			      switch(requestCode){
			      case 54321:
			      if(resultCode==54322){			    	  
			    	  
			    	  GetDomestic_Services();
			      }else if(resultCode==54323){
			    	  GetIntel_Services();			     
			      }else if(resultCode==54324){
			    	  SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);	
						SharedPreferences.Editor edit=settings.edit();						
						edit.putString("chbox_inter", "");
						edit.commit();
						GetIntel_Services();						
			      }else{
			    	  // Any other result, such as returning from the country picker, only
			    	  // refreshes the country name and price when international is selected.
			    	  if(sp_destination.getSelectedItemId()!=0){
			    		 
			    		  actvWord.setText(Postal_Constant.name_country);
			    		  GetTotalCost();
			    	  
			    	  }			    	  
			    	  
			    	}
			      
			    	
			    }
			    
			}
			
			@Override
			     public void onConfigurationChanged(Configuration config){
				
			    super.onConfigurationChanged(config);
				
			}
			
		@Override
		public void onDestroy(){
			
			// Saved radio and checkbox choices are reset so the next launch starts without them;
			// the ZIP preferences are kept.
			SharedPreferences settings=getSharedPreferences(str_config,MODE_PRIVATE);
		     SharedPreferences.Editor edit=settings.edit();
		     edit.putInt("rad_domestic", -1);		
			 edit.putString("chbox_domestic", "");
			 edit.putInt("rad_inter", -1);	
	         edit.putString("chbox_inter", "");
	         edit.commit();
			
			if(btInput!=null){
			  try{btInput.close();}catch(Exception e){}
			  btInput=null;
		     }
			
			// Clearing isRecording ends ReadDataThread's loop after its current sleep; the
			// database is closed and the shared Postal_Constant state reset.
			isRecording = false;
			sql_access.CloseDB();
			ClearServices();
			super.onDestroy();			
		}
		
	boolean need_sendcmd;
	 
	/**
	 * Polls the scale or manual fields by step until isRecording is false, sleeping wait ms after
	 * every pass. UI work is posted to handler as what-codes.
	 */
	class ReadDataThread extends Thread{
			
			@Override
			public void run() {
				while(isRecording){
					try{
						switch(step){
						// The first pass only counts; from the second on, what 1 is posted each
						// pass until handler moves step to 1.
						case 0:
							if(waitnum>=1){
							handmsg=handler.obtainMessage();
							handmsg.what=1;
							handler.sendMessage(handmsg);
							}
							waitnum++;
							 break;
						case 1:
							handmsg=handler.obtainMessage();
							handmsg.what=2;
							handler.sendMessage(handmsg);						       
							break;	
						// About ten passes of 100 ms pass before what 3 asks handler to start the
						// scale stream.
						case 2:
							waitnum++;
							if(waitnum>=10){
								handmsg=handler.obtainMessage();
								handmsg.what=3;
								handler.sendMessage(handmsg);							 
							}
							break;
						case 3:
							// The input stream is fetched from the socket on the first pass here;
							// later passes read whatever bytes are waiting.
							if(btInput!=null){
								int len=btInput.available();
								if(len!=0){
									btBuf=new byte[len];									
									btInput.read(btBuf);
									
									if(len>=8){
										// A weight frame starts with 0x03 and has 0x52 or 0x5b in
										// byte 2. If the buffer does not start with one, the first
										// such frame that fits fully is copied.
										if((btBuf[0]==0x03&&(btBuf[2]&0xff)==0x52)||(btBuf[0]==0x03&&(btBuf[2]&0xff)==0x5b)){
											System.arraycopy(btBuf,0, real_Buf, 0, real_Buf.length);
										}else{
											for(int i=0;i<len;i++){												
												// The bound i plus 8 not past len is tested first,
												// so reading btBuf[i+2] and copying eight bytes stay
												// inside the buffer.
												if(((i+real_Buf.length)<=len)&&(btBuf[i]==0x03)&&(((btBuf[i+2])&0xff)==0x52||((btBuf[i+2])&0xff)==0x5b)){
												System.arraycopy(btBuf,i, real_Buf, 0, real_Buf.length);												
												break;
												} 
											}
										}
									}
									// what 4 is posted for any data of 8 bytes or more, so when no
									// frame matches, handler decodes the previous frame again.
									handmsg=handler.obtainMessage();
				                    handmsg.what=4;
				                    handler.sendMessage(handmsg);
								}								
							}else{
								
								//开始连接
								   btInput=FunctionActivity.btSocket.getInputStream();
								
							}
							break;
						// The battery query first sends command 0x0f on two passes, then moves to
						// step 5.
						case 4:
							cmd_send[2]=0x0f;
							WriteCommand(cmd_send);
							waitnum++;
							if(waitnum>=2){
								waitnum=0;
								 step=5;
							}
							break;
						case 5:	
							
							// Sends the battery request on every pass until a reply with 0x03 in
							// byte 0 and 0xff in byte 2 arrives; handler's what 5 then moves step
							// to 6.
							cmd_send[2]=0x7d;
							WriteCommand(cmd_send);
							int len=btInput.available();
							if(len!=0){							
								btBuf=new byte[len];									
								btInput.read(btBuf);
								
								if(len>=8){
									
									if(btBuf[0]==0x03&&(btBuf[2]&0xff)==0xff){
									
										System.arraycopy(btBuf,0, real_Buf, 0, real_Buf.length);
										waitnum=0;
										handmsg=handler.obtainMessage();
					                    handmsg.what=5;
					                    handler.sendMessage(handmsg);
									}	
								}								
							}
							
							break;
						// Restarts the weight stream with command 0x01 and returns to fast reading
						// in step 3.
						case 6:
							
							cmd_send[2]=0x01;
							WriteCommand(cmd_send);
							wait=30;
							step=3;
							break;
						}
						
                    Thread.sleep(wait);  
                     }catch(Exception e){
                    	 // Exceptions, including I/O errors from the socket, are printed and the
                    	 // loop sleeps and tries again while isRecording stays true.
                    	 e.printStackTrace();
                    	 try{ Thread.sleep(wait); }catch(InterruptedException e2){ }
                     }
					
				}
			}
			
		}

	public static final String US_ASCII="US-ASCII";
	
}
