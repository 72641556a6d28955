/*
 * Runs a postage calculator screen with two panels, domestic and international services, and swaps
 * them inside a ViewFlipper when a button is pressed or a horizontal fling is detected. Each swap
 * inflates a fresh layout, resets the weight limits and special-service rates held statically in
 * Postal_Constant, binds the panel's buttons to DomBtnClick_Event, IntelBtnClick_Event or
 * DomSSBtnClick_Event, and loads default First Class data through Postal_SQLAccess. The new panel
 * is appended and shown, then the old one at index 0 is removed. onCreate opens the database,
 * reads saved zip values, shows the domestic panel and starts a ReadDataThread around a
 * PostalHandle. onDestroy stops that thread and closes the database; a country picked in
 * CityActivity comes back through onActivityResult.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import prilatec.postal.uspsbasic.R;

public class PostalActivitys extends Activity implements GestureDetector.OnGestureListener {
	
	/// <summary> Create new lay_titlse navigator </summary>
	private ViewFlipper flipper;
	/**
	 * Single detector shared by the frame and each panel's scroll view through View_OnTouch; this
	 * activity is its listener, so swipes end up in onFling.
	 */
	private GestureDetector detector;
	/**
	 * Reassigned on every panel load, so these always point at views of the panel built last.
	 */
	LinearLayout lay_d_services, lay_intel_services;
	
	/**
	 * Both layouts supply this table under the id tablay_in_ss, and both d_ch2 and intel_ch2
	 * toggle it, so it belongs to whichever panel was loaded last.
	 */
	TableLayout lay_d_sservices;
	CheckBox d_ch1, d_ch2;	
	Button btn_goto_intl,btn_goto_d,btn_set_country;
	private AlmannacScrollView scrollview;
	private FrameLayout lay_frame1;	
	
	/// <summary>Domestic services array, package services array, international services array
	int[] id_aryIntel = {
	        R.string.sstr_rad1, R.string.str_rad2, R.string.str_rad3,
	        R.string.str_rad4, R.string.str_rad5, R.string.str_rad7,
	        R.string.str_rad8, R.string.sstr_rad6
	    };
	
	/**
	 * Five special-service titles read by GetSServiceTitle_dom; valid indexes are 0 to 4.
	 */
	int[] content_checkbox = { R.string.str_chbox1, R.string.str_chbox5, 
		R.string.str_chbox2,R.string.str_chbox3, R.string.str_chbox4
	};
	
	/**
	 * Eight international service titles read by GetServiceTitle_Intel; valid indexes are 0 to 7.
	 */
	int[] content_internation = { R.string.str_srad1,
	        R.string.str_srad2, R.string.sstr_srad3, R.string.sstr_srad4,
	        R.string.sstr_srad5, R.string.str_srad6, R.string.sstr_srad7,
	        R.string.sstr_srad8
		};
	
	/**
	 * True while the domestic panel is current: LoadDomestic sets it, LoadIntelServices clears it,
	 * and onFling reads it to pick which panel to build next.
	 */
	boolean isfirst_screen;
	Button btn_d_s1,btn_d_s2,btn_d_s3, btn_d_s4, btn_d_s5,btn_d_s6,
			btn_d_s7,btn_d_s8, btn_select_zone;
	Button btn_ds_s1,btn_ds_s2,btn_ds_s3, btn_ds_s4, btn_ds_s5;
	
	CheckBox intel_ch1, intel_ch2;
	
	/**
	 * One database helper, shared with the button handlers and with the PostalHandle used by the
	 * background thread.
	 */
	Postal_SQLAccess sqlhelp;
	PostalContent content;
	TextView services_content, txt_postal_type, txt_price;
	TextView txt_message, txt_maxweight;
	
	EditText edt_weight_lb, edt_weight_oz;
	/**
	 * Tapping a weight field empties it, so the preset "0" does not have to be deleted before
	 * typing.
	 */
	private View.OnClickListener ClearTextFields=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edt_weight_lb:				
				edt_weight_lb.setText("");
				break;
			case R.id.edt_weight_oz:
				edt_weight_oz.setText("");
				break;
			}
		}};
	/**
	 * Set in onCreate before GetDefaultValue runs; when true, that method skips the database
	 * lookup of the origin zip.
	 */
	boolean error_db;
	/**
	 * Name of the private SharedPreferences file that holds origin_zip and destination_zip.
	 */
	String str_config="App_config";
	
	/// <summary> Action check button status is changed 
	private View.OnClickListener CheckBtnClick_Event=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// A checked box shows its section, and an unchecked one sets it to GONE so it takes no
			// space in the layout.
			switch (v.getId()) {
			case R.id.d_ch1:
				if(d_ch1.isChecked())
					lay_d_services.setVisibility(View.VISIBLE);
				else
					lay_d_services.setVisibility(View.GONE);
				break;
			case R.id.d_ch2:
				if(d_ch2.isChecked())
					lay_d_sservices.setVisibility(View.VISIBLE);
				else
					lay_d_sservices.setVisibility(View.GONE);
				break;
			case R.id.intel_ch1:
				if(intel_ch1.isChecked())
					lay_intel_services.setVisibility(View.VISIBLE);
				else
					lay_intel_services.setVisibility(View.GONE);
				break;
			case R.id.intel_ch2:
				if(intel_ch2.isChecked())
					lay_d_sservices.setVisibility(View.VISIBLE);
				else
					lay_d_sservices.setVisibility(View.GONE);
				break;
			}
		}};
		
	/// <summary>User select to  other type of servies.
	private View.OnClickListener GOTOServices=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Handles the panel switch buttons and the country picker.
			switch (v.getId()) {
			/// <summary>
			/// User go to International Services
			case R.id.btn_goto_intl:
				LoadIntelServices();					
				
				flipper.setInAnimation(PostalActivitys.this, R.anim.push_left_in);
                flipper.setOutAnimation(PostalActivitys.this, R.anim.push_right_out);
                // The flipper now holds the old panel at index 0 and the new one at index 1. With
                // two children, showPrevious wraps round to index 1, and removeViewAt(0) then
                // drops the old panel, leaving one child again.
                flipper.showPrevious();
                flipper.removeViewAt(0);
				break;
			
			///<summary>
			/// User select a country to application calculation
			case R.id.btn_select_country:
				Intent intent=new Intent(PostalActivitys.this, CityActivity.class);
				// Request code 221 is what onActivityResult checks for, together with result code
				// 225.
				startActivityForResult(intent, 221);
				break;
			
			/// <summary>
			/// User go to Domestic Services.
			case R.id.btn_goto_dom:
				// Same swap as above, with mirrored animations and showNext, which also lands on
				// index 1 when there are two children.
				LoadDomestic();
				flipper.setInAnimation(PostalActivitys.this, R.anim.push_right_in);
                flipper.setOutAnimation(PostalActivitys.this, R.anim.push_left_out);
                flipper.showNext();
                flipper.removeViewAt(0);
				break;
			}
		}};
	PostalHandle handle;
	ReadDataThread thread;
	/**
	 * Order matters here: txt_postal_type and the weight controls must be found before
	 * LoadDomestic uses them. The database must be open before GetDefaultValue and LoadDomestic
	 * query it, and content must exist before LoadDomestic calls into it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lay_postal);		
		
		flipper=(ViewFlipper) findViewById(R.id.viewflipper3);
		detector = new GestureDetector(this);
		lay_frame1=(FrameLayout) findViewById(R.id.lay_fram1);
		// Being long-clickable makes the frame keep receiving the rest of a touch sequence, so the
		// moves reach the detector even though onDown returns false.
		lay_frame1.setLongClickable(true);
		lay_frame1.setOnTouchListener(View_OnTouch);
		txt_postal_type=(TextView) findViewById(R.id.txt_postal_type);
		LinearLayout layout = (LinearLayout) findViewById(R.id.in1);
		// These controls sit in the activity layout, outside the flipper, so they survive every
		// panel swap.
		GetControl_WTAndPrice(layout);
		
		sqlhelp=new Postal_SQLAccess(this);
		// On failure the user gets a toast and the activity keeps going; later queries still go
		// through sqlhelp.
		if(!sqlhelp.OpenDB()){
			error_db=true;
			Toast.makeText(this, "Error accessing data, please check your package.",
	               Toast.LENGTH_LONG).show();
		}
		else{
			error_db=false;
		}
		content=new PostalContent(this);
		GetDefaultValue();
		LoadDomestic();
		handle=new PostalHandle(this, content, sqlhelp);
		// The thread is started last, after the handle it is given has been built.
		thread=new ReadDataThread(this, handle);
		thread.start();		
	}
	
	/**
	 * Both weight fields start at "0" and are cleared by ClearTextFields when tapped.
	 */
	private void GetControl_WTAndPrice(LinearLayout layout) {
		services_content=(TextView) layout.findViewById(R.id.services_content);
		txt_price=(TextView) layout.findViewById(R.id.txt_price);
		edt_weight_lb=(EditText) layout.findViewById(R.id.edt_weight_lb);
		edt_weight_oz=(EditText) layout.findViewById(R.id.edt_weight_oz);
		txt_message=(TextView) layout.findViewById(R.id.txt_message);
		txt_maxweight=(TextView) layout.findViewById(R.id.txt_maxweight);
		edt_weight_oz.setOnClickListener(ClearTextFields);
		edt_weight_lb.setOnClickListener(ClearTextFields);
		edt_weight_oz.setText("0");
		edt_weight_lb.setText("0");
	}
	
	/**
	 * Load Domestax Postal
	 */
	private void LoadDomestic(){
		/// <summary>First Class letter, first class flat maximum weight
		Postal_Constant.max_woz_letter=0;
		// LoadDefaultServices queries a limit only while it is 0, so zeroing both forces a fresh
		// lookup from this panel's own tables.
		Postal_Constant.max_woz_firstclass=0;
		/// <summary>
		/// Show the name type of services
		txt_postal_type.setText("Domestic Services");
		/// <summary>
		/// Clear all special services value to 0
		Postal_Constant.rate_certified=0;
		// These rates are static and shared, so values from the previous panel would otherwise
		// carry over into this one.
		Postal_Constant.rate_cod=0;
		Postal_Constant.rate_insured=0;
		Postal_Constant.rate_receipt1=0;
		Postal_Constant.rate_receipt2=0;
		Postal_Constant.rate_registered=0;
		//Upadate checkbox
		View screen=getLayoutInflater().inflate(R.layout.lay_domes, null);
		// Inflated with no parent; the view is attached only by flipper.addView at the end of this
		// method.
		d_ch1=(CheckBox) screen.findViewById(R.id.d_ch1);
		d_ch2=(CheckBox) screen.findViewById(R.id.d_ch2);
		d_ch1.setOnClickListener(CheckBtnClick_Event);
		d_ch2.setOnClickListener(CheckBtnClick_Event);
		
		lay_d_services=(LinearLayout) screen.findViewById(R.id.lay_d_services);
		lay_d_sservices=(TableLayout) screen.findViewById(R.id.tablay_in_ss);
				
		btn_goto_intl=(Button)screen.findViewById(R.id.btn_goto_intl);
		btn_goto_intl.setOnClickListener(GOTOServices);
		
		// Button handlers are created fresh for every load and bound to this panel's buttons.
		GetDomBtnControl_Service(screen);			
		/// <summary>
		/// Get Default services
		LoadDefaultServices(1);
		
		// The scroll view gets both the touch listener and the detector, so swipes over the
		// scrolling list still change panels.
		scrollview = (AlmannacScrollView) screen.findViewById(R.id.AlmannacScrollView1);
        /// <summary> Add action for any touch on scroll view
        scrollview.setOnTouchListener(View_OnTouch);
        scrollview.setGestureDetector(detector);
		// The caller that swaps panels must still animate, show and remove the old child; only the
		// first call from onCreate adds to an empty flipper.
		isfirst_screen=true;
		flipper.addView(screen);		
	}
	
	/**
	 * Load International Postal
	 */
	private void LoadIntelServices(){
		/// <summary>First Class letter, first class flat maximum weight
		Postal_Constant.max_woz_letter=0;
		Postal_Constant.max_woz_firstclass=0;
		/// <summary>
		/// Show the name type of services
		txt_postal_type.setText("International Services");
		/// <summary>
		/// Clear all special services value to 0
		Postal_Constant.rate_certified=0;
		Postal_Constant.rate_cod=0;
		Postal_Constant.rate_insured=0;
		Postal_Constant.rate_receipt1=0;
		Postal_Constant.rate_receipt2=0;
		Postal_Constant.rate_registered=0;
		//Upadate checkbox
		View screen=getLayoutInflater().inflate(R.layout.lay_intl_postal, null);
		intel_ch1=(CheckBox) screen.findViewById(R.id.intel_ch1);
		intel_ch2=(CheckBox) screen.findViewById(R.id.intel_ch2);
		intel_ch1.setOnClickListener(CheckBtnClick_Event);
		intel_ch2.setOnClickListener(CheckBtnClick_Event);
		
		lay_intel_services=(LinearLayout) screen.findViewById(R.id.lay_intel_services);
		lay_d_sservices=(TableLayout) screen.findViewById(R.id.tablay_in_ss);
		
		///btn_select_country
		btn_set_country=(Button) screen.findViewById(R.id.btn_select_country);
		btn_set_country.setOnClickListener(GOTOServices);
		btn_goto_d=(Button) screen.findViewById(R.id.btn_goto_dom);
		btn_goto_d.setOnClickListener(GOTOServices);
		
		GetIntelBtnControl_Service(screen);			
		/// <summary>
		/// Get Default services
		LoadDefaultServices(2);
		
		scrollview = (AlmannacScrollView) screen.findViewById(R.id.AlmannacScrollView1);
        /// <summary> Add action for any touch on scroll view
        scrollview.setOnTouchListener(View_OnTouch);
        scrollview.setGestureDetector(detector);        
		isfirst_screen=false;
		flipper.addView(screen);
	}
	
	/**
	 * Load Default Services
	 */
	private void LoadDefaultServices(int type){
		// Type 1 is domestic and anything else is international. For domestic, the letter limit is
		// the largest wtoz with a letter rate and the First Class limit is the largest wtoz
		// overall. For example, rows up to 13 oz with letter rates only up to 3.5 oz give 3.5 and
		// 13.
		if(type==1){
			//Default service First Class & Letter 			
			if(Postal_Constant.max_woz_letter==0)
				Postal_Constant.max_woz_letter=sqlhelp.GetSingleValue("FirstClass", "where rateletters>0 order by wtoz desc  Limit 1", "wtoz");
			if(Postal_Constant.max_woz_firstclass==0)
				Postal_Constant.max_woz_firstclass=sqlhelp.GetSingleValue("FirstClass", "order by wtoz desc  Limit 1", "wtoz");
			// Asks the helper for the wtoz and rateLetters columns of FirstClass, the default
			// domestic service.
			sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateLetters");
			Postal_Constant.flag_1sclass=1;
			// The allowed weight starts at the letter limit because letter is the default service.
			Postal_Constant.allow_maxweight=Postal_Constant.max_woz_letter;
			content.EnableOrDisableSSBtn(1);
			Postal_Constant.type_weight=1;
			Postal_Constant.service_selected=1;
			Postal_Constant.isselected_one=true;
			content.SetDomContents(1);
		}
		else{
			//Default service First Class & Letter 			
			if(Postal_Constant.max_woz_letter==0)
				Postal_Constant.max_woz_letter=sqlhelp.GetSingleValue("FCMILtr", "order by wtoz desc  Limit 1", "wtoz");
			// International limits come from two separate tables, FCMILtr for letters and FCMIFlat
			// for flats, each taking its largest wtoz.
			if(Postal_Constant.max_woz_firstclass==0)
				Postal_Constant.max_woz_firstclass=sqlhelp.GetSingleValue("FCMIFlat", "order by wtoz desc  Limit 1", "wtoz");
			content.EnableOrDisableSSBtn(12);
			Postal_Constant.type_weight=1;
			Postal_Constant.service_selected=1;
			Postal_Constant.allow_maxweight=Postal_Constant.max_woz_letter;
			Postal_Constant.flag_1sclass=1;
			String table_name="FCMILtr";
			content.SetIntelContents(1);
			/// <summary>Set contry default
			if(Postal_Constant.value_country!=null && Postal_Constant.value_country.length>0){
				// value_country needs at least six entries once it is non-empty. Entry 5 is also
				// used as the bracketed column name in the query below.
				int column_int=Postal_Constant.value_country[5];
				// A column value of 0 means no country rate column, so the special content and
				// country rate lookup are skipped.
				if(column_int!=0){
					content.SetSpecialContent(11);
					// The column name is the number in brackets; for example, if entry 5 is 3, the
					// columns requested are "wtoz,[3]".
					sqlhelp.GetDataByCountry(table_name,"wtoz,"+"["+Postal_Constant.value_country[5]+"]");
				}					
			}	
		}
	}
	
	/**
	 * Get domestic postal default value
	 */
	private void GetDefaultValue(){
		// A saved origin zip of 0 means none was stored, so it falls back to the database, unless
		// the database failed to open.
		SharedPreferences sharepre = getSharedPreferences(str_config, Context.MODE_PRIVATE);
		int org_zip=sharepre.getInt("origin_zip", 0);		
		if(org_zip==0 && error_db==false)
			org_zip=sqlhelp.GetOriginZip();
		Postal_Constant.origin_zip=org_zip;
		Postal_Constant.origin_zip_snap=org_zip;
		// Destination zip defaults to 5 when no value is saved.
		Postal_Constant.destination_zip=sharepre.getInt("destination_zip", 5);
		Postal_Constant.zip_area=sqlhelp.GetZip_Area(Postal_Constant.destination_zip_snap);
		
	}
	
	/**
	 * Get control, Onclick event of domestic service button and special service button
	 * @param screen
	 */
	private void GetDomBtnControl_Service(View screen){
		// The eight service buttons and the zone button share one DomBtnClick_Event, and the five
		// special-service buttons share one DomSSBtnClick_Event.
		btn_d_s1=(Button)screen.findViewById(R.id.btn_d_s1);
		btn_d_s2=(Button)screen.findViewById(R.id.btn_d_s2);
		btn_d_s3=(Button)screen.findViewById(R.id.btn_d_s3);
		btn_d_s4=(Button)screen.findViewById(R.id.btn_d_s4);
		btn_d_s5=(Button)screen.findViewById(R.id.btn_d_s5);
		btn_d_s6=(Button)screen.findViewById(R.id.btn_d_s6);
		btn_d_s7=(Button)screen.findViewById(R.id.btn_d_s7);
		btn_d_s8=(Button)screen.findViewById(R.id.btn_d_s8);
		btn_select_zone=(Button)screen.findViewById(R.id.btn_select_zone);		
		
		btn_ds_s1=(Button)screen.findViewById(R.id.btn_ds_s1);
		btn_ds_s2=(Button)screen.findViewById(R.id.btn_ds_s2);
		btn_ds_s3=(Button)screen.findViewById(R.id.btn_ds_s3);
		btn_ds_s4=(Button)screen.findViewById(R.id.btn_ds_s4);
		btn_ds_s5=(Button)screen.findViewById(R.id.btn_ds_s5);
		
		View.OnClickListener DomBtn_Event = new DomBtnClick_Event(PostalActivitys.this, sqlhelp, content);
		btn_d_s1.setOnClickListener(DomBtn_Event);
		btn_d_s2.setOnClickListener(DomBtn_Event);
		btn_d_s3.setOnClickListener(DomBtn_Event);
		btn_d_s4.setOnClickListener(DomBtn_Event);
		btn_d_s5.setOnClickListener(DomBtn_Event);
		btn_d_s6.setOnClickListener(DomBtn_Event);
		btn_d_s7.setOnClickListener(DomBtn_Event);
		btn_d_s8.setOnClickListener(DomBtn_Event);
		btn_select_zone.setOnClickListener(DomBtn_Event);
		
		View.OnClickListener DomSSBtn_Event = new DomSSBtnClick_Event(PostalActivitys.this, sqlhelp, content);
		btn_ds_s1.setOnClickListener(DomSSBtn_Event);
		btn_ds_s2.setOnClickListener(DomSSBtn_Event);
		btn_ds_s3.setOnClickListener(DomSSBtn_Event);
		btn_ds_s4.setOnClickListener(DomSSBtn_Event);
		btn_ds_s5.setOnClickListener(DomSSBtn_Event);		
	}
	
	/**
	 * Get control, Onclick event of international service button and special service button
	 * @param screen
	 */
	private void GetIntelBtnControl_Service(View screen){
		// The international layout reuses the domestic button ids, so these fields are rebound to
		// its buttons. btn_ds_s4, btn_ds_s5 and btn_select_zone are not rebound here and keep
		// pointing at the last domestic panel's buttons.
		btn_d_s1=(Button)screen.findViewById(R.id.btn_d_s1);
		btn_d_s2=(Button)screen.findViewById(R.id.btn_d_s2);
		btn_d_s3=(Button)screen.findViewById(R.id.btn_d_s3);
		btn_d_s4=(Button)screen.findViewById(R.id.btn_d_s4);
		btn_d_s5=(Button)screen.findViewById(R.id.btn_d_s5);
		btn_d_s6=(Button)screen.findViewById(R.id.btn_d_s6);
		btn_d_s7=(Button)screen.findViewById(R.id.btn_d_s7);
		btn_d_s8=(Button)screen.findViewById(R.id.btn_d_s8);		
		
		btn_ds_s1=(Button)screen.findViewById(R.id.btn_ds_s1);
		btn_ds_s2=(Button)screen.findViewById(R.id.btn_ds_s2);
		btn_ds_s3=(Button)screen.findViewById(R.id.btn_ds_s3);
		
		
		View.OnClickListener IntelBtn_Event = new IntelBtnClick_Event(PostalActivitys.this, sqlhelp, content);
		btn_d_s1.setOnClickListener(IntelBtn_Event);
		btn_d_s2.setOnClickListener(IntelBtn_Event);
		btn_d_s3.setOnClickListener(IntelBtn_Event);
		btn_d_s4.setOnClickListener(IntelBtn_Event);
		btn_d_s5.setOnClickListener(IntelBtn_Event);
		btn_d_s6.setOnClickListener(IntelBtn_Event);
		btn_d_s7.setOnClickListener(IntelBtn_Event);
		btn_d_s8.setOnClickListener(IntelBtn_Event);
		// The international panel's three special-service buttons use the same handler class as
		// the domestic ones.
		View.OnClickListener DomSSBtn_Event = new DomSSBtnClick_Event(PostalActivitys.this, sqlhelp, content);
		btn_ds_s1.setOnClickListener(DomSSBtn_Event);
		btn_ds_s2.setOnClickListener(DomSSBtn_Event);
		btn_ds_s3.setOnClickListener(DomSSBtn_Event);
		
	}
	
	/**
	 * Returning false leaves the down event unconsumed here; the frame's long-clickable setting
	 * keeps the gesture alive.
	 */
	@Override
	public final boolean onDown(MotionEvent e) {
		return false;
	}
	
	 /**
	  * Only horizontal travel counts, and vertical distance and velocity are ignored. Either
	  * direction builds the other panel; the direction only picks the animations and showPrevious
	  * versus showNext.
	  */
	 public final boolean onFling(MotionEvent e1,
	            MotionEvent e2, float velocityX, float velocityY) {
		 	
	        float startX = e1.getX();
	        float endX = e2.getX();
	        boolean blnReturn;	
	        // A drag from x=50 to x=200 gives 150, more than 100, so it is a right swipe. A drag
	        // from 200 to 100 gives exactly 100, which matches the left branch because that branch
	        // uses >=.
	        if (endX - startX > 100.0F) {
	        	///Swipe to the right: switch to the other services screen.
	        	if(isfirst_screen)
	        		LoadIntelServices();
	        	else
	        		LoadDomestic();
	            flipper.setInAnimation(this, R.anim.push_left_in);
	            flipper.setOutAnimation(this, R.anim.push_right_out);
	            flipper.showPrevious();
	            flipper.removeViewAt(0);
	            blnReturn = true;
	        } else if (startX - endX >= 100.0F) {
	        	if(isfirst_screen)
	        		LoadIntelServices();
	        	else
	        		LoadDomestic();
	        	///Swipe to the left: switch to the other services screen.
	            flipper.setInAnimation(this, R.anim.push_right_in);
	            flipper.setOutAnimation(this, R.anim.push_left_out);
	            flipper.showNext();
	            flipper.removeViewAt(0);
	            blnReturn = true;
	        }
	        else
	        	blnReturn = false;
	         	
	        // True tells the detector the fling was handled; a short move returns false.
	        return blnReturn;
	        
	        
	    }
	 /**
	  * Required by OnGestureListener; these callbacks do nothing.
	  */
	 public final void onLongPress(MotionEvent e) {		 
	    }

	 public final boolean onScroll(MotionEvent e1,
	            MotionEvent e2, float distanceX, float distanceY) {
	        return false;        
	    }
	 
	 public final void onShowPress(MotionEvent e) {
	 }


	public final boolean onSingleTapUp(MotionEvent e) {
	       return false;        
	    }
	 /**
	  * Forwards every touch from the frame and scroll views to the shared detector and returns its
	  * result as whether the event was consumed.
	  */
	 View.OnTouchListener View_OnTouch = new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return detector.onTouchEvent(event);
	        }};
	  
	  /**
	   * Return Service domestic title
	   * 
	   * @param index
	   * @return
	   */
	  public String GetServiceTitle_dom(int index) {
	        // Reads id_aryIntel, which has valid indexes 0 to 7; any other index throws
	        // ArrayIndexOutOfBoundsException.
	        return getString(id_aryIntel[index]);
	    }
	  
	  /**
	   * Return Special Service domestic title
	   * @param index
	   * @return
	   */
	  public String GetSServiceTitle_dom(int index){
		  return getString(content_checkbox[index]);
	  }
	  
	  /**
	   * Return International Service title
	   * 
	   * @param index
	   * @return
	   */
	  public String GetServiceTitle_Intel(int index) {
	        return getString(content_internation[index]);
	    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 225 for request 221, the country picker, is acted on; any other
		// result is ignored.
		if(requestCode==221 && resultCode==225){
			// After a country change, part of the special-service state is cleared and the
			// contents are rebuilt. Buttons use mode 12 for service 3 and mode 13 for every other
			// service.
			if(Postal_Constant.blnCountryChanged){
				ClearSpecialServices();
				content.SetIntelContents(Postal_Constant.service_selected);				
				if(Postal_Constant.service_selected==3)
					content.EnableOrDisableSSBtn(12);					
				else
					content.EnableOrDisableSSBtn(13);
				}
				// This and the weight-limit steps below run for every matching result, whether or
				// not blnCountryChanged was set.
				content.SetSpecialContent(11);
				if(Postal_Constant.service_selected==2){
					// For service 2 the limit comes from entry 4 of the country row, and for
					// service 6 from entry 6.
					Postal_Constant.allow_maxweight=Postal_Constant.value_country[4];
					txt_maxweight.setText(Postal_Constant.allow_maxweight +" lbs");
				}
				else if(Postal_Constant.service_selected==6){
					Postal_Constant.allow_maxweight=Postal_Constant.value_country[6];
					txt_maxweight.setText(Postal_Constant.allow_maxweight +" lbs");
				}						
				else if(Postal_Constant.service_selected==8){
					// The country name is compared ignoring case; ANDORRA gets a 4 lb limit and
					// every other country gets 70.
					if(Postal_Constant.name_country.equalsIgnoreCase("ANDORRA"))
						Postal_Constant.allow_maxweight=4;
					else
						Postal_Constant.allow_maxweight=70;
					txt_maxweight.setText(Postal_Constant.allow_maxweight +" lbs");
				}						
				else{
					// For service 1 the contents are set again; services other than 2, 6 and 8
					// leave allow_maxweight unchanged.
					if(Postal_Constant.service_selected==1){
						content.SetIntelContents(1);
						content.SetSpecialContent(11);
					}
						
				}
		}
	}
	
	/**
	 * Clear all special services value
	 */
	private void ClearSpecialServices(){
		// Clears only these five fields; certified, COD and receipt1 rates are left as they were,
		// unlike on a panel load.
		Postal_Constant.rate_registered=0;
		Postal_Constant.rate_insured=0;
		Postal_Constant.rate_receipt2=0;
		Postal_Constant.rate_other=0;
		Postal_Constant.max_InsuredAmount=0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_postal, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Tare, zero and battery write 7, 8 or 9 into handle.step_thread, but only when
		// flag_bluetooth is set; otherwise a no-scale message is shown.
		switch (item.getItemId()) {
		case R.id.menu_tare:
			if(Postal_Constant.flag_bluetooth)
				handle.step_thread=7;
			else
				Toast.makeText(this, getString(R.string.str_mess_noscale),Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_zero:
			if(Postal_Constant.flag_bluetooth)
				handle.step_thread=8;
			else
				Toast.makeText(this, getString(R.string.str_mess_noscale),Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_battery:
			if(Postal_Constant.flag_bluetooth)
				handle.step_thread=9;
			else
				Toast.makeText(this, getString(R.string.str_mess_noscale),Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_version:
			Toast.makeText(this, "Postage rates as of "+Postal_Constant.strDBVersion,Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_exit:
			finish();
			break;
		}
		// Every item, handled or not, still goes on to the superclass, and its result is returned.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onDestroy() {
		// The thread's isRecording flag is cleared before the database is closed.
		thread.isRecording=false;
		sqlhelp.CloseDB();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

}
