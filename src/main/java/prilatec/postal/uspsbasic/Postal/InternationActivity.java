/*
 * Lets the user pick one of eight international mail services and up to three special services,
 * for the weights passed in the launching Intent. Tapping a radio button or its matching button
 * runs GetServices, which sets shared values in Postal_Constant and loads rate rows through
 * Postal_SQLAccess, or opens CountryActivity when no usable country is set. The special-service
 * boxes go through GetSServices_Data, Restore_Flag and the Enable/Disable helpers, and the insured
 * amount is taken in dialogs 3 and 4, whose shared OK and Cancel listeners branch on the step
 * field. Choices are restored from and saved to the "App_config" preferences, and Done returns
 * result code 54323.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

import java.math.BigDecimal;

public class InternationActivity extends Activity{
	/**
	 * chbox1, chbox2 and chbox3 sit at positions 0, 1 and 2 of ID_checkbox and flag_checkbox, and
	 * GetSServices_Data treats them as registered, insured and return receipt.
	 */
	CheckBox ch1,ch2,chbox1,chbox2,chbox3;		//two checkboxes to show/hide service layouts,three check box for Special Services
	/**
	 * rad1..rad8 match ID_rad by position; the click handlers take the service index 0..7 from
	 * each view's tag, not from the field.
	 */
	RadioButton rad1,rad2,rad3,rad4,rad5,rad6,rad7,rad8;
	/**
	 * btn1..btn8 are extra tap targets for the radios; Radiobtn_btn_Click uses a button's tag as
	 * an index into ID_rad, so each tag must be 0..7.
	 */
	Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8;
	/**
	 * btn9..btn11 pair with chbox1..chbox3 through CheckBoxBtn_Click and are greyed or whitened
	 * together with their boxes.
	 */
	Button btn9,btn10,btn11;
	Button btn_reset,btn_done;
	
	RelativeLayout layout1,layout2;
	
	//8 Radio
	int[] ID_rad={ R.id.rad1,R.id.rad2,R.id.rad3,R.id.rad4,
			R.id.rad5,R.id.rad6,R.id.rad7,R.id.rad8};
	
	//3 Checkboxes
	int[] ID_checkbox={ R.id.ch_box1,R.id.ch_box2,R.id.ch_box3};
	/**
	 * Holds whether each special-service box has been handled. CheckBox_Click toggles on this
	 * flag, not on isChecked, so every place that checks or unchecks a box in code also resets the
	 * matching flag.
	 */
	boolean[] flag_checkbox={false,false,false};
	
	float scaleweight_lb,scaleweight_oz;
	/**
	 * -1 means no service chosen; Done_Click stores this value and GetDefaultValue restores it.
	 */
	int index_radiobox=-1;
	/**
	 * Set to 1, 3 or 4 when the first-class picker, the amount entry or the not-available notice
	 * is raised, so the shared OK and Cancel listeners know which dialog answered.
	 */
	int step;
	/**
	 * Set by GetServices for service 0: 1 when the weight fits the letter maximum, 2 otherwise;
	 * onCreateDialog(1) picks its item list from it.
	 */
	int firstclass_item; //choose content to load is first class or mixed international item
	
	String origin_zip;
	EditText tv_amount;
	AlertDialog.Builder dialog;
	
	Postal_SQLAccess sql_access;
	/**
	 * Preferences file holding the saved service index "rad_inter" and the box list "chbox_inter".
	 */
	final static String str_config="App_config";
	
	/**
	 * Serves both ch1 and ch2; the view id picks the layout, and GONE also frees the layout's
	 * space.
	 */
	private View.OnClickListener Display= new View.OnClickListener(){
		public void onClick (View v) {
			CheckBox ch=(CheckBox)v;
			switch(v.getId()){
				case R.id.ch1:
					if(ch.isChecked())
						layout1.setVisibility(View.VISIBLE);
					else
						layout1.setVisibility(View.GONE);
					break;
					
				case R.id.ch2:
					if(ch.isChecked())
						layout2.setVisibility(View.VISIBLE);
					else
						layout2.setVisibility(View.GONE);
					break;
			}
		}
	};
	
	//handle 8 radiobutton in group international
	private View.OnClickListener Radiobtn_Click=new View.OnClickListener(){
		// Tapping the service that is already selected does nothing, except first class while the
		// weight is within the first-class limit, which re-runs GetServices to raise the picker
		// again. For example, with a limit of 4 oz, a second tap at 3 oz reopens it, while at 5 oz
		// it is ignored.
		public void onClick(View v){
			RadioButton radiobtn=(RadioButton)v;
			// Any tag that is not a whole number throws NumberFormatException.
			int tag=Integer.parseInt(v.getTag()+"");
			//cancel checked if selected same radiobutton
			if(index_radiobox==tag){
				if((tag==0)&&(scaleweight_oz<=Postal_Constant.max_woz_firstclass)){ //first class
					// Clearing first also unticks every special box and re-enables all of them, so
					// GetServices can then disable only what the new service does not allow.
					CanceChecked_Rad();
					radiobtn.setChecked(true);
					index_radiobox=tag;
					GetServices(index_radiobox);
				}
			}else{	//load data if select item
				CanceChecked_Rad();
				radiobtn.setChecked(true);
				index_radiobox=tag;
				GetServices(index_radiobox);
			}
		}
	};
	
	//handle 8 radiobutton in group international
		private View.OnClickListener Radiobtn_btn_Click=new View.OnClickListener(){
			// Same rules as Radiobtn_Click, but the "already selected" test is the radio's own
			// checked state rather than index_radiobox.
			public void onClick(View v){
				int tag_id=Integer.parseInt(v.getTag()+"");
				RadioButton radiobtn=(RadioButton)findViewById(ID_rad[(tag_id)]);
				
				//cancel checked if selected same radiobutton
				if(radiobtn.isChecked()){
					if((tag_id==0)&&(scaleweight_oz<=Postal_Constant.max_woz_firstclass)){ //first class
						CanceChecked_Rad();
						radiobtn.setChecked(true);
						index_radiobox=tag_id;
						GetServices(index_radiobox);
					}
				}else{ //load data if select item
					CanceChecked_Rad();
					radiobtn.setChecked(true);
					index_radiobox=tag_id;
					GetServices(index_radiobox);
				}

			}
		};
		
	/**
	 * By the time this runs Android has already flipped the box, so flag_checkbox decides the
	 * action: a handled box is undone through Restore_Flag, an unhandled one loads its rate.
	 */
	private View.OnClickListener CheckBox_Click=new View.OnClickListener(){
		public void onClick(View v){
			int tag_id=Integer.parseInt(v.getTag()+"");
			CheckBox box=(CheckBox)v;
			
			if(flag_checkbox[(tag_id)]){
				Restore_Flag(tag_id);
				flag_checkbox[tag_id]=false;
			}else{
				//set controls status & calculate the inputbox
				GetSServices_Data(tag_id);
				flag_checkbox[tag_id]=true;
			}
			
		}
	};
	
	/**
	 * A button tap does not change the box, so this handler flips it itself before undoing or
	 * loading, just as CheckBox_Click does.
	 */
	private View.OnClickListener CheckBoxBtn_Click=new View.OnClickListener(){
			public void onClick(View v){
				int tag_id=Integer.parseInt(v.getTag()+"");
				CheckBox ch=(CheckBox)findViewById(ID_checkbox[(tag_id)]);

				if(ch.isChecked()){
					ch.setChecked(false);
					Restore_Flag(tag_id);
					flag_checkbox[tag_id]=false;
				}else{
					ch.setChecked(true);
					//set controls status & calculate the inputbox
					GetSServices_Data(tag_id);
					flag_checkbox[tag_id]=true;
				}
			}
		};
	
	private DialogInterface.OnClickListener OK=
			new DialogInterface.OnClickListener() {
		public void onClick (DialogInterface dialog, int which) {
			 AlertDialog alertDialog = (AlertDialog)dialog;
			 // step tells which dialog raised OK: 3 is the insured amount entry; the step 4
			 // notice unticks the insured box.
			 switch (step){
			 	case 3:
			 		tv_amount=(EditText)alertDialog.findViewById(R.id.exittxt_amount);
			 		String amount=tv_amount.getText().toString();
			 		// An empty entry or exactly "0" means no insurance and unticks the box; any
			 		// other text that is not a number makes parseFloat throw.
			 		if(amount.equals("")||amount.equals("0")){
			 				chbox2.setChecked(false);
			 				flag_checkbox[1]=false;	
			 		}else{
			 			// Above the limit set by onCreateDialog(3), OpenPrompt shows the limit,
			 			// and its OK reopens the entry; the box and its flag stay set meanwhile.
			 			if(Float.parseFloat(amount)>Postal_Constant.max_InsuredAmount) {
			 				OpenPrompt();
			 				break;
			 			}
			 			// The rate source depends on the service: 5 and 6 use the EMS
			 			// international rate, 7 the GXG table, and every other service
			 			// "InsdOthers". The result lands in Postal_Constant, as the rate_insured
			 			// log shows.
			 			if(index_radiobox==5 || index_radiobox==6)
			 				sql_access.GetSS_IntlRate("InsuredEMS",Float.parseFloat(amount));
			 			else
			 				if(index_radiobox==7)
			 					sql_access.GetSS_Rate("InsuredGXG", 4,Float.parseFloat(amount));
			 				else
			 					sql_access.GetSS_Rate("InsdOthers", 4,Float.parseFloat(amount));
			 			// Re-enables return receipt, except for services 5 and 6.
			 			Enable_SServices(3);	
						// Stored in float form, so an entry of "25" is kept as "25.0".
						Postal_Constant.array_amount[2]=""+Float.parseFloat(amount);
						Log.d("Rate",Postal_Constant.rate_insured+"");
			 		}
			 		break;
			 	case 4:
			 		chbox2.setChecked(false);
			 		flag_checkbox[1]=false;
			 		break;
			  default:
				  break;
			 }
			
		}
	};
	
	
	/**
	 * Cancelling the amount entry unticks insured; the step 4 notice has no Cancel button, so case
	 * 4 is not reached from it.
	 */
	private DialogInterface.OnClickListener Cancel=
			new DialogInterface.OnClickListener(){
		public void onClick (DialogInterface dialog, int which) {
			switch(step){
			case 3:
				chbox2.setChecked(false);
				flag_checkbox[1]=false;break;
			case 4:
			default: break;
			}

		}
	};
	
	
	//find country
	private View.OnClickListener ChangeCountry =new View.OnClickListener() {
		// Bound to btn_reset. It clears the special boxes, applies the same disable rule as
		// GetDefaultValue (services 0 and 2 use case 1, all others including -1 use case 2), then
		// opens the country picker.
		public void onClick (View v) {
			CancelChecked_Box();
			if((index_radiobox==0)||(index_radiobox==2))
				Disable_SServices(1);
			else
				Disable_SServices(2);
			FindCountry();
		}
	};
	
	
	//done and return values and index number services
	private View.OnClickListener Done_Click =new View.OnClickListener() {
		// Saves the chosen service and the ticked special boxes to preferences; the caller gets
		// only a result code, so the choices travel through "App_config".
		public void onClick (View v) {
			SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			
			if(index_radiobox!=-1)
				editor.putInt("rad_inter", index_radiobox);
			else
				editor.putInt("rad_inter", -1);
			
			//save index checkbox
			String index_chbox="";
			// Builds a list such as "0,2," when the first and third boxes are ticked;
			// GetDefaultValue's split drops the trailing empty entry.
			for(int i=0;i<ID_checkbox.length;i++){
				CheckBox ch=(CheckBox)findViewById(ID_checkbox[i]);
				if(ch.isChecked()){
					index_chbox+=i+",";
				}
			}
			
			if(index_chbox!=""){
				editor.putString("chbox_inter", index_chbox);
			}
			else
				editor.putString("chbox_inter", "");
			editor.commit();
			// No data Intent is attached; 54323 is the only signal to the caller.
			setResult(54323);
			finish();
		}
	};
	
	// Setup activity layout 
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.layout_international);
	        
	        // The Intent must carry extras, or getFloat is called on null; weight_oz is the value
	        // the first-class checks compare.
	        Bundle bl = getIntent().getExtras();
	        scaleweight_lb=bl.getFloat("weight_lb");
			scaleweight_oz=bl.getFloat("weight_oz");
			
	        ch1=(CheckBox)findViewById(R.id.ch1);
	        ch2=(CheckBox)findViewById(R.id.ch2);
	        ch1.setOnClickListener(Display);
	        ch2.setOnClickListener(Display);
	        
	        layout1=(RelativeLayout)findViewById(R.id.layout_server1);
	        layout2=(RelativeLayout)findViewById(R.id.layout_server2);
	        
	        rad1=(RadioButton)findViewById(R.id.rad1);
	        rad2=(RadioButton)findViewById(R.id.rad2);
	        rad3=(RadioButton)findViewById(R.id.rad3);
	        rad4=(RadioButton)findViewById(R.id.rad4);
	        rad5=(RadioButton)findViewById(R.id.rad5);
	        rad6=(RadioButton)findViewById(R.id.rad6);
	        rad7=(RadioButton)findViewById(R.id.rad7);
	        rad8=(RadioButton)findViewById(R.id.rad8);
	        
	        rad1.setOnClickListener(Radiobtn_Click);
	        rad2.setOnClickListener(Radiobtn_Click);
	        rad3.setOnClickListener(Radiobtn_Click);
	        rad4.setOnClickListener(Radiobtn_Click);
	        rad5.setOnClickListener(Radiobtn_Click);
	        rad6.setOnClickListener(Radiobtn_Click);
	        rad7.setOnClickListener(Radiobtn_Click);
	        rad8.setOnClickListener(Radiobtn_Click);
	        
	        btn1=(Button)findViewById(R.id.btnrad_1);
	        btn2=(Button)findViewById(R.id.btnrad_2);
	        btn3=(Button)findViewById(R.id.btnrad_3);
	        btn4=(Button)findViewById(R.id.btnrad_4);
	        btn5=(Button)findViewById(R.id.btnrad_5);
	        btn6=(Button)findViewById(R.id.btnrad_6);
	        btn7=(Button)findViewById(R.id.btnrad_7);
	        btn8=(Button)findViewById(R.id.btnrad_8);
	        
	        btn1.setOnClickListener(Radiobtn_btn_Click);
	        btn2.setOnClickListener(Radiobtn_btn_Click);
	        btn3.setOnClickListener(Radiobtn_btn_Click);
	        btn4.setOnClickListener(Radiobtn_btn_Click);
	        btn5.setOnClickListener(Radiobtn_btn_Click);
	        btn6.setOnClickListener(Radiobtn_btn_Click);
	        btn7.setOnClickListener(Radiobtn_btn_Click);
	        btn8.setOnClickListener(Radiobtn_btn_Click);
	        
	        chbox1=(CheckBox)findViewById(R.id.ch_box1);
	        chbox2=(CheckBox)findViewById(R.id.ch_box2);
	        chbox3=(CheckBox)findViewById(R.id.ch_box3);
	        
	        chbox1.setOnClickListener(CheckBox_Click);
	        chbox2.setOnClickListener(CheckBox_Click);
	        chbox3.setOnClickListener(CheckBox_Click);

	        btn9=(Button)findViewById(R.id.btn_chbox1);
	        btn10=(Button)findViewById(R.id.btn_chbox2);
	        btn11=(Button)findViewById(R.id.btn_chbox3);
	        
	        btn9.setOnClickListener(CheckBoxBtn_Click);
	        btn10.setOnClickListener(CheckBoxBtn_Click);
	        btn11.setOnClickListener(CheckBoxBtn_Click);
	        
	        btn_reset=(Button)findViewById(R.id.btn_reset);
	        btn_done=(Button)findViewById(R.id.btn_done);
	        btn_reset.setOnClickListener(ChangeCountry);
	        btn_done.setOnClickListener(Done_Click);
	        
	        
	        // Runs only after every view field is found, because it checks boxes and enables
	        // buttons; it uses no database, so it may run before OpenDB.
	        GetDefaultValue();
	        
			//declare database
			sql_access=new Postal_SQLAccess(this);

			// On failure it shows a toast and returns, leaving the screen open with the database
			// unusable.
			if(!sql_access.OpenDB()){
				Toast.makeText(this,"Error accessing data, please check your package.", 
						Toast.LENGTH_LONG).show();
				return;
			}

	       
	 }
	 
	 //Get services include the following actions:
			//get country name
			//get area code
			//no 1st class
			private void GetServices(int index)
				{
					// Maps a service index to its rate table and to the special services it
					// allows. Index 0 raises the first-class picker, which does its own loading;
					// every other index loads rates here through GetService_Rate.
					String tablename=null;
					
					switch(index){
					case 0:
							float maxoz_letter;
						//find and calculate firstclass mail international
						if((Postal_Constant.max_woz_letter==0)||(Postal_Constant.max_woz_firstclass==0)){
							//get max ounce for first class
							maxoz_letter=sql_access.GetSingleValue("FCMILtr", "order by wtoz desc  Limit 1", "wtoz");
							float maxoz_firstclass=sql_access.GetSingleValue("FCMIFlat", 
									"order by wtoz desc  Limit 1", "wtoz");
							Postal_Constant.max_woz_letter=maxoz_letter;
							Postal_Constant.max_woz_firstclass=maxoz_firstclass;
						}else{
							maxoz_letter=Postal_Constant.max_woz_letter;
							float maxoz_firstclass=Postal_Constant.max_woz_firstclass;
						}
						
							// type_weight is 1 for first class and 2 for every other service.
							Postal_Constant.type_weight=1;
							Postal_Constant.item_selected=0;
							// For example, with a letter maximum of 3.5 oz, a 5 oz item gets
							// firstclass_item 2 and only flats or packages are offered.
							if(scaleweight_oz>maxoz_letter){ //show up flat
								firstclass_item=2;  //mixed item
								
							}else //show up letters & Flat
								{  firstclass_item=1;  //first class 
								}
							
							Disable_SServices(1); //disable all special services
							step=1;
							showDialog(1); //show up first class
							break;
					
					case 1: tablename="PriorityIntl";
							Postal_Constant.type_weight=2;
							// The envelope service (2) shares first class's rule (case 1); the
							// other services use case 2.
							Disable_SServices(2);
							break;
							
					case 2: tablename="PriorityIntlEnv";
							Postal_Constant.type_weight=2;
							Disable_SServices(1);
							break;
					case 3: tablename="PriorityIntlBox";
							Postal_Constant.type_weight=2;
							Disable_SServices(2);
							break;
					case 4: tablename="PriorityIntlBox";
							Postal_Constant.type_weight=2;
							Disable_SServices(2);
							break;
					case 5: tablename="EMI";
							Postal_Constant.type_weight=2;
							Postal_Constant.rate_other=18.3f;
							Disable_SServices(2);
							break;
					case 6: tablename="EMIEnv";
							Postal_Constant.type_weight=2;
							Disable_SServices(2);
							break;
					case 7: tablename="GXG";
							Postal_Constant.type_weight=2;
							Disable_SServices(2);
							break;
					}

					// Set after the switch so that index 0 is stored too; dialog 3,
					// Enable_SServices(3) and GetSServices_Data read it.
					Postal_Constant.item_selected=index;
					if(index!=0){  //no 1st class
						GetService_Rate(tablename,index); 
						
						StringBuilder ss_1=new StringBuilder();
						StringBuilder ss_2=new StringBuilder();
						// Debug logging of the loaded rows; the loop assumes rate_weight is at
						// least as long as weight_rate.
						if(Postal_Constant.weight_rate!=null){
							for(int i=0;i<Postal_Constant.weight_rate.length;i++){
								ss_1.append(Postal_Constant.weight_rate[i]+" | ");
								ss_2.append(Postal_Constant.rate_weight[i]+" | ");
							}  Log.d("weight",ss_1.toString());
							Log.d("weight_rate",ss_2.toString());
						}
					
					}
				}
			
			//look up the rate in table 'name' for the selected service
			private void GetService_Rate(String name,int index)
				{
					// With no country chosen (value_country null, or areas_country 0), it opens
					// the picker instead of loading. Services 1, 5 and 7 take an area column from
					// value_country[1], [0] or [2]; 2, 3 and 6 read the "rate" column by country
					// name, and 4 reads "ratelarge". Index 0 never arrives here.
					int area_country=0;
					if(Postal_Constant.value_country==null){
						FindCountry();  //get new rate values
					}
					else
						if(Postal_Constant.areas_country!=0){
							switch(index){
							case 1:  //for priority service
								area_country=Postal_Constant.value_country[1];
								break;
							case 5: //for EMI service
								area_country=Postal_Constant.value_country[0];
								break;
							case 7: //for GXG service
								area_country=Postal_Constant.value_country[2];
								break;
							case 2:
							case 3:
							case 6:
								sql_access.GetDataByCountry(name,"rate",Postal_Constant.name_country);
								Log.d("Rate_Other",Postal_Constant.rate_other+"");
								return;
							case 4:  //for large box
								sql_access.GetDataByCountry(name,"ratelarge",Postal_Constant.name_country);
								Log.d("Rate_Other",Postal_Constant.rate_other+"");
								return;
							}
						// An area of 0 means the service is not offered to that country: for
						// example, value_country[1] of 0 for Priority shows the notice and reopens
						// the picker.
						if (area_country==0){
							Toast.makeText(this, getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
							FindCountry();
						}
						else
							sql_access.GetDataByCountry(name,"wt,["+area_country+"]");
						
							
					}else{
						FindCountry();  //get new rate values
					}
				}
			

			//special services also changed the check box status and Done button
			private void GetSServices_Data(int index){
				
				switch(index){
					case 0:	//registered services
							// The registered rate is fetched once, while it is still 0, and reused
							// afterwards; ticking registered then enables return receipt.
							if(Postal_Constant.rate_registered==0){
								sql_access.GetSS_Rate("tblSpecialServices",10,"specialnumber=1");
								Log.d("Rate",Postal_Constant.rate_registered+"");
							}else{
								Log.d("Rate","old registered:"+Postal_Constant.rate_registered);
							}
							Enable_SServices(2);
						break;
					case 1: //Insured mail
							//insured mail by specified country
							step=3;
							// For priority services 1, 3 and 4 the insured limit comes from the
							// country (value_country[3]); 0, or no country chosen, means insurance
							// is not offered there and the notice dialog is shown instead.
							if((Postal_Constant.item_selected==1)||(Postal_Constant.item_selected==3)||(Postal_Constant.item_selected==4)){
								// The null check means no chosen country counts as a limit of 0,
								// so the notice is shown instead.
								int maxweight_insured=Postal_Constant.value_country==null?0:Postal_Constant.value_country[3];
								if(maxweight_insured==0) {
									step=4;
									showDialog(4);	
									break;
								}
							}
							//ALL: priority service, first class
							removeDialog(3);
							showDialog(3);
								
						break;
					case 2:	//return receipt services
							// Cached the same way as the registered rate; ticking return receipt
							// changes no other box.
							if(Postal_Constant.rate_receipt2==0){
								sql_access.GetSS_Rate("tblSpecialServices", 6, "specialnumber=6");
								Log.d("Rate",Postal_Constant.rate_receipt2+"");
							}else{
								Log.d("Rate","receipt2:"+Postal_Constant.rate_receipt2);
							}
						break;
				}
			}
			
			
			
			//control status of special services when select package services
			private void Disable_SServices(int flag){
					// Only disables, never re-enables: 1 leaves registered open, 2 leaves insured
					// open, 3 closes return receipt only, and 4 closes all three. Switching
					// services relies on CanceChecked_Rad calling Enable_SServices(1) first.
					switch(flag){
					case 1:  //cannot insured
								chbox2.setEnabled(false);
								chbox3.setEnabled(false);
								
								btn10.setEnabled(false);
								btn10.setTextColor(Color.GRAY);
								btn11.setEnabled(false);
								btn11.setTextColor(Color.GRAY);
								break;
					case 2:  //cannot register
								chbox1.setEnabled(false);
								chbox3.setEnabled(false);
								
								btn9.setEnabled(false);
								btn9.setTextColor(Color.GRAY);
								btn11.setEnabled(false);
								btn11.setTextColor(Color.GRAY);
								break;
					case 3:  //cannot return
								chbox3.setEnabled(false);
								btn11.setEnabled(false);
								btn11.setTextColor(Color.GRAY);
								break;
						
					case 4:  //disable all
								chbox1.setEnabled(false);
								chbox2.setEnabled(false);
								chbox3.setEnabled(false);
								btn9.setEnabled(false);
								btn9.setTextColor(Color.GRAY);
								btn10.setEnabled(false);
								btn10.setTextColor(Color.GRAY);
								btn11.setEnabled(false);
								btn11.setTextColor(Color.GRAY);
								break;
					}
				}
				
				//enable special services depending on flag
				private void Enable_SServices(int flag){
					
					// 1 opens all three, 2 opens return receipt, 3 opens return receipt except for
					// services 5 and 6, and 4 does nothing.
					switch(flag){
								case 1:chbox1.setEnabled(true);
								chbox2.setEnabled(true);
								chbox3.setEnabled(true);
								btn9.setEnabled(true);
								btn10.setEnabled(true);
								btn11.setEnabled(true);
								btn9.setTextColor(Color.WHITE);
								btn10.setTextColor(Color.WHITE);
								btn11.setTextColor(Color.WHITE);
								break;
							case 2:
								chbox3.setEnabled(true);
								btn11.setEnabled(true);	
								btn11.setTextColor(Color.WHITE);
								break;
							case 3:
								if((Postal_Constant.item_selected!=5)&&
									(Postal_Constant.item_selected!=6)){
									chbox3.setEnabled(true);
									btn11.setEnabled(true);	
									btn11.setTextColor(Color.WHITE);
								}
								break;
									
							case 4: break;
					}
				}
				
				//restore boolean flag to false
				private void Restore_Flag(int flag){
					
					// Unticking registered or insured also unticks and disables return receipt,
					// which GetSServices_Data and the OK listener enable only after one of those
					// two; tag 2 has no side effects.
					switch(flag){
						case 0: 
								Disable_SServices(3);
								chbox3.setChecked(false);
								flag_checkbox[2]=false;
								break;
						case 1:
								Disable_SServices(3);
								chbox3.setChecked(false);
								flag_checkbox[2]=false;
								break;
					}
					
				}
				

			/**
			 * Resets the whole selection before a new service is applied: all radios, all special
			 * boxes and their flags, then every special service enabled.
			 */
			private void CanceChecked_Rad()
			{
				rad1.setChecked(false);
				rad2.setChecked(false);
				rad3.setChecked(false);
				rad4.setChecked(false);
				rad5.setChecked(false);
				rad6.setChecked(false);
				rad7.setChecked(false);
				rad8.setChecked(false);
				CancelChecked_Box();
				Enable_SServices(1);
			}
			
			private void CancelChecked_Box()
			{
				chbox1.setChecked(false);
				chbox2.setChecked(false);
				chbox3.setChecked(false);
				flag_checkbox[0]=false;
				flag_checkbox[1]=false;
				flag_checkbox[2]=false;
			}
			
			// Create the dialog box  
			@SuppressWarnings("deprecation")
			@Override
			protected Dialog onCreateDialog(int id) {
			    // Built on the first showDialog for each id: 1 is the first-class picker, 3 the
			    // insured amount entry, 4 the notice.
			    Dialog created=null;
			    AlertDialog.Builder dialog1;
			    switch(id) {
			    case 1:
					dialog1 = new AlertDialog.Builder(this);
					dialog1.setTitle(R.string.fun_1st_class); //setup property mail
					// The three-item list maps to flag_1sclass 1, 2 and 3, and the two-item list
					// to 2 and 3, so the same value always means the same table.
					if(firstclass_item==1){//pick letters or flats
						dialog1.setItems(R.array.intl_first_class1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String table_name=null;
								
								switch (which) {
									case 0: Postal_Constant.flag_1sclass=1;
										table_name="FCMILtr";break;
									case 1: Postal_Constant.flag_1sclass=2;
										table_name="FCMIFlat";break;
									case 2: Postal_Constant.flag_1sclass=3;
										table_name="FCMIPack";break;
								}
								
								if(Postal_Constant.value_country==null)
									FindCountry();  //get new rate values
								else
									if(Postal_Constant.value_country[5]==0){
										Toast.makeText(InternationActivity.this, getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
										FindCountry();
									}else {
										sql_access.GetDataByCountry(table_name,
												"wtoz,["+Postal_Constant.value_country[5]+"]");
										
										StringBuilder ss_1=new StringBuilder();
										StringBuilder ss_2=new StringBuilder();
										if(Postal_Constant.weight_rate!=null){
											for(int i=0;i<Postal_Constant.weight_rate.length;i++){
												ss_1.append(Postal_Constant.weight_rate[i]+" | ");
												ss_2.append(Postal_Constant.rate_weight[i]+" | ");
											} Log.d("weight",ss_1.toString());
											Log.d("weight_rate",ss_2.toString());
										}
									}
							}
						});
						dialog1.create();
					}else{  //pick flats or packages
						dialog1.setItems(R.array.intl_first_class2, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String table_name=null;
								
								switch (which) {
									case 0: Postal_Constant.flag_1sclass=2;
										table_name="FCMIFlat";break;
									case 1: Postal_Constant.flag_1sclass=3;
										table_name="FCMIPack";break;
								}
								
								if(Postal_Constant.value_country==null)
									FindCountry();  //get new rate values
								else{
									if(Postal_Constant.value_country[5]==0){
										Toast.makeText(InternationActivity.this, getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
										FindCountry();
									}else {
										sql_access.GetDataByCountry(table_name,
												"wtoz,["+Postal_Constant.value_country[5]+"]");
										
										StringBuilder ss_1=new StringBuilder();
										StringBuilder ss_2=new StringBuilder();
										if(Postal_Constant.weight_rate!=null){
											for(int i=0;i<Postal_Constant.weight_rate.length;i++){
												ss_1.append(Postal_Constant.weight_rate[i]+" | ");
												ss_2.append(Postal_Constant.rate_weight[i]+" | ");
											}  Log.d("weight",ss_1.toString());
											Log.d("weight_rate",ss_2.toString());
										}
									}
								}
							}
						});
					}
					created=dialog1.create();    
					break;      
				
				case 3: step=3; //enter amount
						View Entryamount = LayoutInflater.from(this).inflate(R.layout.enter_amount, null);
						TextView tv3=(TextView)Entryamount.findViewById(R.id.txt_amount);
						// Services 1, 3 and 4 take their limit from the chosen country; every
						// other service uses 5000. For example, 5000 is shown as "5000.00" by
						// setScale(2, HALF_UP).
						float maxweight_insured=5000f;//default max insured amount
						if((Postal_Constant.item_selected==1)||(Postal_Constant.item_selected==3)||(Postal_Constant.item_selected==4))
							maxweight_insured=Postal_Constant.value_country[3];
						
						 BigDecimal b = new BigDecimal(maxweight_insured);
						 String mess_content=getString(R.string.amount_intl)+b.setScale(2, BigDecimal.ROUND_HALF_UP)+" )";
	 					tv3.setText(mess_content);
	 					// Kept in Postal_Constant so the OK listener and OpenPrompt compare and
	 					// show the same limit.
	 					Postal_Constant.max_InsuredAmount=maxweight_insured;
	 					
						dialog = new AlertDialog.Builder(this);
						dialog.setTitle(R.string.title_Enteramount);
						dialog.setView(Entryamount);
						dialog.setPositiveButton("OK",OK);
						dialog.setNegativeButton("Cancel",Cancel);
						created=dialog.create();
						break;  
						
				// A plain notice; its OK, with step 4, unticks insured.
				case 4: step=4;
						dialog = new AlertDialog.Builder(this);
						dialog.setTitle("Service Not Available");
						dialog.setMessage(getString(R.string.unavailable_insured));
						dialog.setPositiveButton("OK",OK);
						created=dialog.create();
						break;
			    }	
					return created;
			}  
			
			/**
			 * Shows the limit for the chosen country; OK raises dialog 3 again without removing
			 * it, so the same dialog is reused for a new entry.
			 */
			private void OpenPrompt(){
				AlertDialog.Builder dia =new AlertDialog.Builder (this);
				dia.setTitle(getString(R.string.strPrompt_title));

				 BigDecimal b = new BigDecimal(Postal_Constant.max_InsuredAmount);
				 dia.setMessage(getString(R.string.strPrompt_insured2)+" "+Postal_Constant.name_country+" is $"+
						 b.setScale(2, BigDecimal.ROUND_HALF_UP));
				
				dia.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						showDialog(3);
					}
				});
				dia.show();		
			}
			
			
			/**
			 * Re-applies the saved selection without loading rates. For example, service 1 with
			 * "1," checks rad2 and disables registered and return receipt, then checks insured and
			 * re-enables return receipt through Enable_SServices(3).
			 */
			private void GetDefaultValue()
			{
				//get default values
				SharedPreferences config = getSharedPreferences(str_config, MODE_PRIVATE);
				int rad_index=config.getInt("rad_inter", -1);
				index_radiobox=rad_index;
				String chbox_index=config.getString("chbox_inter", "");
				
				if(rad_index!=-1){
					RadioButton radiobtn=(RadioButton)findViewById(ID_rad[rad_index]);
					radiobtn.setChecked(true);
					
					switch(rad_index){
						case 0: 
						case 2: Disable_SServices(1);
							break;
						default:Disable_SServices(2);
							break;
					}
					
					if(!chbox_index.equals("")){
						String[] str_index=chbox_index.split(",");
						for(int i=0;i<str_index.length;i++){
							int tag=Integer.parseInt(str_index[i]);
							// Stops at an index past the third box, so ID_checkbox is never read
							// out of range.
							if(tag>2) break;
							CheckBox ch=(CheckBox)findViewById(ID_checkbox[tag]);
							ch.setChecked(true);
							flag_checkbox[tag]=true;		
							if((tag==0)||(tag==1))
								Enable_SServices(3);
						}
					}
					
				}else Disable_SServices(4);
				
				
			}
			
			/**
			 * Request code 54330; this class reads the country only through Postal_Constant fields
			 * such as value_country, name_country and areas_country.
			 */
			private void FindCountry() {
				Intent intent = new Intent(this,CountryActivity.class);
		        startActivityForResult(intent, 54330);
			}
			
			//close database when exit this activity
			@Override
			public void onDestroy(){   
				// Closes the database even when OpenDB failed in onCreate.
				sql_access.CloseDB();
				super.onDestroy();
			}
			
}
