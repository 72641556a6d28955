package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.view.View;

import prilatec.postal.uspsbasic.R;

import java.math.BigDecimal;

public class PostalContent {
	
	PostalActivitys postal;
	boolean[] state_repeatclick=new boolean[5];//Regard as 5 services have check or no check.
	/**
	 * Holds the last amount string read from Postal_Constant.array_amount by SetSpecialContent.
	 */
	String str_amount=null;
	/**
	 * Snapshot of the services_content text taken before SetSpecialContent rewrites it.
	 */
	String str_oldservice;
	Context context;

	
	// Constructor
	public PostalContent(Context _context){
		context=_context;
		// The context must be a PostalActivitys instance; any other Context makes this cast throw
		// ClassCastException at construction.
		postal = (PostalActivitys) _context;
	}
	
	/**
	 * Clears every shared special-service flag and zeroes ss_rate; SetDomContents and
	 * SetIntelContents call it last, so choosing a base service drops earlier special-service
	 * picks.
	 */
	public void ResetSServiceStatus(){
		for (int i = 0; i < Postal_Constant.state_repeatclick.length; i++) {
			Postal_Constant.state_repeatclick[i] = false;
		}
		Postal_Constant.ss_rate=0;
	}
	
	/**
	 * Applies one of fourteen preset enable/disable patterns to btn_ds_s1 to btn_ds_s5; unknown
	 * indexes change nothing. A case that does not mention a button keeps that button's current
	 * state, so the result depends on earlier calls.
	 */
	public void EnableOrDisableSSBtn(int index){
		
		switch (index) {
		case 1:
			postal.btn_ds_s1.setEnabled(true);
			postal.btn_ds_s3.setEnabled(true);
			postal.btn_ds_s4.setEnabled(true);
			postal.btn_ds_s5.setEnabled(true);
			postal.btn_ds_s2.setEnabled(false);
			break;
		case 2:
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s2.setEnabled(true);
			postal.btn_ds_s4.setEnabled(true);
			postal.btn_ds_s5.setEnabled(true);
			break;
		case 3:
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s2.setEnabled(false);
			postal.btn_ds_s4.setEnabled(true);
			postal.btn_ds_s5.setEnabled(true);
			break;
		case 4:
			postal.btn_ds_s2.setEnabled(true);
			postal.btn_ds_s5.setEnabled(true);
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s4.setEnabled(false);
			break;
		case 5:
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s4.setEnabled(false);
			postal.btn_ds_s5.setEnabled(false);
			postal.btn_ds_s2.setEnabled(true);
			break;
		case 6:
			postal.btn_ds_s2.setEnabled(true);
			postal.btn_ds_s3.setEnabled(false);
			postal.btn_ds_s5.setEnabled(false);
			break;
		case 7:
			// Applies only while the first shared special-service flag is clear.
			if(!Postal_Constant.state_repeatclick[0]){
				postal.btn_ds_s2.setEnabled(true);
				postal.btn_ds_s1.setEnabled(false);
				postal.btn_ds_s3.setEnabled(false);
			}
			break;
		case 8:
			if(!Postal_Constant.state_repeatclick[3]){
				postal.btn_ds_s1.setEnabled(false);
				postal.btn_ds_s3.setEnabled(false);
				postal.btn_ds_s4.setEnabled(false);
				// service_selected 1 with flag_1sclass other than 4 keeps btn_ds_s2 disabled as
				// well; with 4 that button is left as it was.
				if(Postal_Constant.service_selected==1&&Postal_Constant.flag_1sclass!=4){//first class except Priority
					postal.btn_ds_s2.setEnabled(false);
				}
			}
			break;
		case 9:
				postal.btn_ds_s1.setEnabled(false);
				postal.btn_ds_s3.setEnabled(false);
				postal.btn_ds_s4.setEnabled(false);
				postal.btn_ds_s5.setEnabled(false);
			break;
		case 10:
			postal.btn_ds_s2.setEnabled(true);
			break;
		case 11://Enable All button
			postal.btn_ds_s1.setEnabled(true);
			postal.btn_ds_s2.setEnabled(true);
			postal.btn_ds_s3.setEnabled(true);
			postal.btn_ds_s4.setEnabled(true);
			postal.btn_ds_s5.setEnabled(true);
			break;
		case 12:
			postal.btn_ds_s1.setEnabled(true);
			postal.btn_ds_s2.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			break;
		case 13:
			postal.btn_ds_s2.setEnabled(true);
			postal.btn_ds_s1.setEnabled(false);
			postal.btn_ds_s3.setEnabled(false);
			break;
		case 14:
			postal.btn_ds_s3.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes the domestic title for the 1-based index_service (title lookup uses index_service-1)
	 * into services_content, toggles btn_d_s8, shows the weight limit, then resets special
	 * services.
	 */
	public void SetDomContents(int index_service){
		
		switch (index_service) {
		case 1:// First-class Mail
			// flag_1sclass 1 to 3 appends a suffix to the title, 4 replaces it with Priority, and
			// any other value leaves the text unchanged.
			switch (Postal_Constant.flag_1sclass) {
			case 1://Letters
				postal.services_content.setText(postal.GetServiceTitle_dom(index_service-1)+"-Letters");
				break;
			case 2://Flats
				postal.services_content.setText(postal.GetServiceTitle_dom(index_service-1)+"-Flats");
				break;
			case 3://Parcels
				postal.services_content.setText(postal.GetServiceTitle_dom(index_service-1)+"-Parcels");
				break;
			case 4://Priority
				postal.services_content.setText("Priority");
				break;
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// When isselected_one is set, services 2 to 8 show one of four flat-rate strings
			// chosen by service_Sub_selected; a sub index outside 0 to 3 leaves the text as it
			// was.
			if (Postal_Constant.isselected_one) {
				switch (Postal_Constant.service_Sub_selected) {
				case 0:
					// First Flat Rate
					postal.services_content.setText(context.getString(R.string.str_flat_rate1));
					break;
				case 1:
					// Second Flat Rate
					postal.services_content.setText(context.getString(R.string.str_flat_rate2));
					break;
				case 2:
					// Third Flat Rate
					postal.services_content.setText(context.getString(R.string.str_flat_rate3));
					break;
				case 3:
					// Fourth Flat Rate
					postal.services_content.setText(context.getString(R.string.str_flat_rate4));
					break;
				}
			} else {
				// set the title of the service
				postal.services_content.setText(postal.GetServiceTitle_dom(index_service - 1));
			}
			break;
		default:
			break;
		}
		// btn_d_s8 is enabled only for services 1, 5 and 8.
		if(index_service==1||index_service==5||index_service==8){
			postal.btn_d_s8.setEnabled(true);
		}else{
			postal.btn_d_s8.setEnabled(false);
		}
		
		// The limit is shown in ounces for First-class Letters, Flats or Parcels and in pounds
		// otherwise, e.g. 13 with flag_1sclass 2 becomes "13 oz".
		if(index_service==1){
			if(Postal_Constant.flag_1sclass!=4){//Letters, Flats or Parcels
			postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" oz");
			}else{//Priority
				postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" lbs");
			}
		}else{
			postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" lbs");
		}
		ResetSServiceStatus();
	}
	
	/**
	 * International counterpart. For service 1 with flag_1sclass outside 1 to 3, services_content
	 * is not rewritten, but the weight line still is.
	 */
	public void SetIntelContents(int index_service){
		
		if(index_service!=1){
			postal.services_content.setText(postal.GetServiceTitle_Intel(index_service-1));
		}else{
			if(Postal_Constant.flag_1sclass==1){
				postal.services_content.setText(postal.GetServiceTitle_Intel(0)+"-Letters");//Letters
			}else if(Postal_Constant.flag_1sclass==2){
				postal.services_content.setText(postal.GetServiceTitle_Intel(0)+"-Flats");//Flats
			}else if(Postal_Constant.flag_1sclass==3){
				postal.services_content.setText(postal.GetServiceTitle_Intel(0)+"-Parcels");//Parcels
			}
		}
		
		
		if(index_service==1){
			if(Postal_Constant.flag_1sclass!=4){//Letters, Flats or Parcels
				postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" oz");
			}else{//Priority
				postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" lbs");
			}
		}else{
			postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" lbs");
		}
		
		ResetSServiceStatus();
	}
	
	/***
	 * Set the content in special service view.
	 */
	public void SetSpecialContent(int index){
		
		// index picks one edit. There is no case 4, so 4 and values past 15 do nothing.
		switch (index) {
		case 1://Set the target zip (the leading digits) and zone.
		{
			String oldcontent=postal.services_content.getText().toString();
			String[] str_ary=oldcontent.split("\n");
			StringBuilder str=new StringBuilder();
			String strDestZIP;
			String strOrigZIP;
			
			// Pads destination_zip to three digits: 7 gives "007", 42 gives "042", 123 stays
			// "123".
			if(Postal_Constant.destination_zip<10){
				strDestZIP="00"+Postal_Constant.destination_zip;
			}else if(Postal_Constant.destination_zip<100){
				strDestZIP="0"+Postal_Constant.destination_zip;
			}else{
				strDestZIP=""+Postal_Constant.destination_zip;
			}
			
			strOrigZIP=""+Postal_Constant.zip_area;


			if(str_ary.length>=2){
				if(str_ary[1].contains("ZIP")){
					str_ary[1]="To ZIP: "+strDestZIP+"xx (Zone "+strOrigZIP+")";
				}else{
					str_ary[0]=str_ary[0]+"\n"+"To ZIP: "+strDestZIP+"xx (Zone "+strOrigZIP+")";
				}
				for (int i = 0; i < str_ary.length; i++) {
					if(i<str_ary.length-1){
						str.append(str_ary[i]+"\n");
					}else{
						str.append(str_ary[i]);
					}
				}
				postal.services_content.setText(str.toString());
			}else{
				// Single-line text just gets the ZIP line appended.
				postal.services_content.setText(postal.services_content.getText()+"\n"+"To ZIP: "+strDestZIP+"xx (Zone "+strOrigZIP+")");
			}
			
		}
			break;
		case 2://Switch Letters to Flats.
			str_oldservice=postal.services_content.getText().toString();
			// replace changes every occurrence of "Letters", not only the title; the weight stays
			// in ounces.
			postal.services_content.setText(str_oldservice.replace("Letters", "Flats"));
			postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" oz");
			break;
		case 3://Switch the service line to Priority.
		{
			str_oldservice=postal.services_content.getText().toString();
			String[] str_ary_2=str_oldservice.split("\n");
			StringBuilder str_2=new StringBuilder();
			str_ary_2[0]="Priority";
			for (int i = 0; i < str_ary_2.length; i++) {
				if(i<str_ary_2.length-1){
					str_2.append(str_ary_2[i]+"\n");
				}else{
					str_2.append(str_ary_2[i]);
				}
			}
			postal.services_content.setText(str_2.toString());
			postal.txt_maxweight.setText(Postal_Constant.allow_maxweight+" lbs");// change as long as Priority Mail
		}
		break;
		case 5:
			// An amount of "0" appends the title with no price. Otherwise the amount is parsed as
			// a float and printed with two decimals rounded half up, e.g. "2.5" gives "--$2.50". A
			// non-numeric amount throws NumberFormatException.
			str_amount=Postal_Constant.array_amount[0];
			if(str_amount.equals("0")){
				postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(0));
			}else{
				BigDecimal b=new BigDecimal(Float.parseFloat(str_amount));
				postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(0)+"--$"+b.setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			break;
		case 6:
			postal.services_content.setText(postal.services_content.getText()+"\n"+context.getString(R.string.sstr_chbox5));
			break;
		case 7:
			postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(1));
			break;
		case 8:
			postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(2));
			break;
		case 9:
		{
			str_amount=Postal_Constant.array_amount[1];
			// Unlike case 5 there is no "0" check, so a zero amount prints "--$0.00".
			BigDecimal b=new BigDecimal(Float.parseFloat(str_amount));
			postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(3)+"--$"+b.setScale(2, BigDecimal.ROUND_HALF_UP));
	
		}
			break;
		case 10:
		{
			str_amount=Postal_Constant.array_amount[2];
			BigDecimal b2=new BigDecimal(Float.parseFloat(str_amount));
			postal.services_content.setText(postal.services_content.getText()+"\n"+postal.GetSServiceTitle_dom(4)+"--$"+b2.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
			break;
		case 11://set the Target country.
		{
			str_oldservice=postal.services_content.getText().toString();
			String[] str_ary3=str_oldservice.split("\n");
			StringBuilder str3=new StringBuilder();
			
			// Same line-1 slot logic as case 1, keyed on "Country".
			if(str_ary3.length>=2){
				if(str_ary3[1].contains("Country")){
					str_ary3[1]="Country: "+Postal_Constant.name_country;
				}else{
					str_ary3[0]=str_ary3[0]+"\n"+"Country: "+Postal_Constant.name_country;
				}
				for (int i = 0; i < str_ary3.length; i++) {
					if(i<str_ary3.length-1){
						str3.append(str_ary3[i]+"\n");
					}else{
						str3.append(str_ary3[i]);
					}
				}
				postal.services_content.setText(str3.toString());
			}else{
				postal.services_content.setText(postal.services_content.getText()+"\n"+"Country: "+Postal_Constant.name_country);
			}
		}
			break;
		case 12://Registered
			postal.services_content.setText(postal.services_content.getText()+"\n"+"Registered");
			break;
		case 13://Insured
		{
			// Reads the same amount slot as case 10, array_amount[2].
			BigDecimal b4=new BigDecimal(Float.parseFloat(Postal_Constant.array_amount[2]));
			postal.services_content.setText(postal.services_content.getText()+"\n"+"Insured--$"+b4.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
			break;
		case 14://Return Receipt
			postal.services_content.setText(postal.services_content.getText()+"\n"+"Return Receipt");
			break;
		case 15://Set the destination ZIP.
		{
			String str_append = "";
			if(Postal_Constant.destination_zip<10){
				str_append="00"+Postal_Constant.destination_zip;
			}else if(Postal_Constant.destination_zip<100){
				str_append="0"+Postal_Constant.destination_zip;
			}else{
				str_append=""+Postal_Constant.destination_zip;
			}
			str_oldservice = postal.services_content.getText()
					.toString();
			String[] str_ary = str_oldservice.split("\n");
			StringBuilder str = new StringBuilder();
			if (str_ary.length >= 2) {
				if (str_ary[1].contains("ZIP")) {
					str_ary[1] = "Destination ZIP: " + str_append;
				}else{
					str_ary[0] = str_ary[0]+"\n"+"Destination ZIP: " + str_append;
				}
				for (int i = 0; i < str_ary.length; i++) {
					if (i < str_ary.length - 1) {
						str.append(str_ary[i] + "\n");
					} else {
						str.append(str_ary[i]);
					}
				}
				postal.services_content.setText(str.toString());
			} else {
				postal.services_content.setText(postal.services_content
						.getText() + "\n" + "Destination ZIP: " + str_append);
			}
		}
			break;
			
		default:
			break;
		}		
	}
	
	/***
	 * Set the information when filtering the service and weight.
	 */
	public void SetOtherContent(int index){
		
		// Each message case writes only when txt_message is empty, so a warning already shown
		// stays until case 2 clears it; a later warning does not overwrite it.
		switch (index) {
				
		case 1://show the Weight exceeds maximum limit.
			if(postal.txt_message.getText().toString().equals("")){
				postal.txt_message.setText("Weight exceeds maximum limit for the service selected.");
		    	postal.txt_message.setVisibility(View.VISIBLE);
			}
			break;
		case 2://Invisible the message
			// Clearing also sets GONE, so the empty view takes no layout space.
			if(!postal.txt_message.getText().toString().equals("")){
			postal.txt_message.setText("");
	    	postal.txt_message.setVisibility(View.GONE);
			}
			break;
		case 3://Please select destination country.
			if(postal.txt_message.getText().toString().equals("")){
				postal.txt_message.setText("Please select destination country.");
		    	postal.txt_message.setVisibility(View.VISIBLE);
			}
			break;
		case 4://Unavailable country.
			if(postal.txt_message.getText().toString().equals("")){
				postal.txt_message.setText(context.getString(R.string.unavailable_country));
		    	postal.txt_message.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}
	
}
