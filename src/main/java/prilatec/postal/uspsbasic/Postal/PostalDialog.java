/*
 * Builds and shows the postal-rate screen's modal dialogs: sub-service lists, ZIP entry, amount
 * entry and error prompts. It turns the user's answers into shared state in Postal_Constant,
 * database lookups through Postal_SQLAccess, and screen updates through PostalContent. ShowDialog
 * stores the dialog index in step_dialog, and the shared OK and Sub_Services_Click listeners
 * branch on that field when a button or item is tapped. An error prompt stores its type in
 * prompt_step so that its OK button can reopen the dialog whose input was rejected. When an origin
 * ZIP value differs from the stored one and sqlhelp.ISInvalidZIP returns false, an HttpDownloader
 * thread fetches a comma-separated list, stores it through sqlhelp, and reports back through
 * DialogHandle, which on success continues with GetZipArea.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PostalDialog
{
	/**
	 * Rebuilt on every ShowDialog call, so buttons, items and views from a previous dialog never
	 * carry over.
	 */
	AlertDialog.Builder  dialog;
	/**
	 * step_dialog is the index of the dialog last shown and is read at click time by OK and
	 * Sub_Services_Click; prompt_step is the type of the last error prompt and is read by that
	 * prompt's OK button.
	 */
	int step_dialog,prompt_step;
	/**
	 * Rows parsed from a downloaded file; created on the first download and cleared before each
	 * later one.
	 */
	private ArrayList<ZIPCode> ZIPLists = null;
	PostalContent   content;
	/**
	 * Message object filled and sent by the download thread to report its outcome.
	 */
	Message msg1;
	Postal_SQLAccess sqlhelp;
    /**
     * Set by CheckZIP just before the download thread starts, and read by that thread.
     */
    public String urlStr;
    /**
     * pro_dia and handler are created anew for each download in CheckZIP; DialogHandle reads
     * pro_dia to dismiss it.
     */
    ProgressDialog pro_dia;
    DialogHandle handler;
    Context context;
    /**
     * Name of the private SharedPreferences file where the accepted origin ZIP value is kept under
     * the key "origin_zip".
     */
    String str_config="App_config";
    /**
     * Message codes posted by HttpDownloader and switched on in DialogHandle: 1001 success, 1000
     * network or I/O exception, 1003 bad file content or failed store.
     */
    final int code_success_load=1001;
    final int code_failed_load=1000;
    final int code_failed_loadfile =1003;
	/**
	 * Only stores the collaborators; nothing is shown until ShowDialog is called.
	 */
	public PostalDialog(Context _context,Postal_SQLAccess _sqlhelp,PostalContent _content)
	{
		context = _context;
		content = _content;
		sqlhelp = _sqlhelp;
	}
	/**
	 * Each index picks a layout, title and buttons. Indexes not listed still reach dialog.show()
	 * with an empty builder.
	 */
	public void ShowDialog(int index)
	{
		
		dialog =  new AlertDialog.Builder(context);
		// Must be set before show, because the listeners read it when the user taps. Any later
		// ShowDialog call, including one made from a prompt, replaces it.
		step_dialog = index;
		switch(index)
		{
		// Cases 1, 2, 4, 8 and 9 show item lists whose taps go to Sub_Services_Click, where
		// 'which' is the position in the named array.
		case 1://first-class sub
			{
				dialog.setTitle(R.string.fun_1st_class);
				dialog.setItems(R.array.first_class1,Sub_Services_Click);
			}
			break;
		case 2://first-class sub (flats/parcels)
			{
				dialog.setTitle(R.string.fun_1st_class);
				dialog.setItems(R.array.first_class2,Sub_Services_Click);
			}
			break;
		case 3://enter zip
			{
				LayoutInflater factory = LayoutInflater.from(context); 
		        View textEntryView = factory.inflate(R.layout.lay_zip, null);
		        EditText tv=(EditText)textEntryView.findViewById(R.id.txt_originzip);
		        EditText tv2=(EditText)textEntryView.findViewById(R.id.txt_des_zip);
		        // Tapping either field empties it, so a pre-filled value can be replaced with a
		        // single tap.
		        tv.setOnClickListener(ClearText);
		        tv2.setOnClickListener(ClearText);
		        tv2.setFocusable(true);  
		        tv2.setFocusableInTouchMode(true);  
		        tv2.requestFocus();   
		        
		        // Pre-fills the stored origin padded to three digits: 7 becomes "007", 42 becomes
		        // "042" and 123 stays "123". A stored 0 is treated as no value, and the field is
		        // left empty.
		        if(Postal_Constant.origin_zip!=0)
		        {
		        	if(Postal_Constant.origin_zip<10)
		        	{
		        		tv.setText("00"+Postal_Constant.origin_zip);
		        	}
		        	else if(Postal_Constant.origin_zip<100)
		        	{
		        		tv.setText("0"+Postal_Constant.origin_zip);
		        	}
		        	else
		        	{
		        		tv.setText(""+Postal_Constant.origin_zip);
		        	}
		        }
		        // The destination field is pre-filled with the same three-digit padding.
		        if(Postal_Constant.destination_zip!=0)
		        {
		        	if(Postal_Constant.destination_zip<10)
		        	{
		        		tv2.setText("00"+Postal_Constant.destination_zip);
		        	}
		        	else if(Postal_Constant.destination_zip<100)
		        	{
		        		tv2.setText("0"+Postal_Constant.destination_zip);
		        	}
		        	else
		        	{
		        		tv2.setText(""+Postal_Constant.destination_zip);
		        	}
		        }
				dialog.setTitle(R.string.str_enterzip);
				dialog.setView(textEntryView);
				// With step_dialog at 3, OK sends the entered values to CheckZIP.
				dialog.setPositiveButton("OK",OK);
				dialog.setNegativeButton("Cancel", Cancel);
			}
			break;
		case 4://flat rate sub
			{
				dialog.setTitle(R.string.strtitle_flat_rate);
				dialog.setItems(R.array.ary_Flat_rate,Sub_Services_Click);
			}
			break;
		// Cases 5, 6 and 7 share one layout and differ only in the label text, which states the
		// allowed maximum.
		case 5://registered enter amount
		case 6://cod enter amount
		case 7://insured enter amount
			{
				LayoutInflater factory = LayoutInflater.from(context); 
		        View Entryamount = factory.inflate(R.layout.enter_amount, null); 
		        TextView tv=(TextView)Entryamount.findViewById(R.id.txt_amount);
		        
		        switch(index)
		        {
		        case 5:
		        	{
		        		tv.setText(R.string.amount_register);
		        	}
		        	break;
		        case 6:
		    		{
		    			// A COD maximum of 0 is treated as not yet loaded, so
		    			// sqlhelp.GetMax_Amount runs with a suffix that picks the COD row with the
		    			// largest [to] before the value is read.
		    			if(Postal_Constant.max_CodAmount==0)
		    			{
		    				sqlhelp.GetMax_Amount("COD", 3," order by [to] desc Limit 1");
		    			}
		    			// Formats the limit with two decimals, rounding half up; for example a
		    			// maximum of 500 shows as "500.00".
		    			BigDecimal b = new BigDecimal(Postal_Constant.max_CodAmount);  
		    			String mess_content=context.getString(R.string.amount_cod)+b.setScale(2, BigDecimal.ROUND_HALF_UP)+" )"; 
		    		       
		    			tv.setText(mess_content);
		    		}
		    		break;
		        case 7:
		        	{
		        		// The insured limit depends on whether COD was already chosen (flag index
		        		// 3, set by the COD OK path): 1000 if it was, otherwise 5000.
		        		if(Postal_Constant.state_repeatclick[3])
		        		{
		        			Postal_Constant.max_InsuredAmount = 1000;
		        		}
		        		else
		        		{
		        			Postal_Constant.max_InsuredAmount = 5000;
		        		}
		        		
		    			BigDecimal b = new BigDecimal(Postal_Constant.max_InsuredAmount);  
		    			String mess_content=context.getString(R.string.amount_insured)+b.setScale(2, BigDecimal.ROUND_HALF_UP)+" )"; 
		    		       
		    			tv.setText(mess_content);
		        	}
		        	break;
		        }
		        
				dialog.setTitle(R.string.title_Enteramount);
	
				dialog.setView(Entryamount);
				dialog.setPositiveButton("OK",OK);
				dialog.setNegativeButton("Cancel", Cancel);
			}
			break;
		case 8://Intl-First-class sub
			{
				dialog.setTitle(R.string.fun_1st_class);
				dialog.setItems(R.array.intl_first_class1,Sub_Services_Click);
			}
			break;
		case 9://Intl-First-class sub
			{
				dialog.setTitle(R.string.fun_1st_class);
				dialog.setItems(R.array.intl_first_class2,Sub_Services_Click);
			}
			break;
		case 10://Intl-insured amount
			{
				LayoutInflater factory = LayoutInflater.from(context); 
		        View Entryamount = factory.inflate(R.layout.enter_amount, null); 
		        TextView tv=(TextView)Entryamount.findViewById(R.id.txt_amount);
		        // The international insured limit defaults to 5000. For services 2, 4 and 5 it
		        // comes from value_country[3] instead.
		        float maxweight_insured = 5000;
		        if(Postal_Constant.service_selected==2||
		        		Postal_Constant.service_selected==4||
		        		Postal_Constant.service_selected==5	)
		        {
		        	maxweight_insured = Postal_Constant.value_country[3];
		        }
    			BigDecimal b = new BigDecimal(maxweight_insured);  
    			String mess_content=context.getString(R.string.amount_intl)+b.setScale(2, BigDecimal.ROUND_HALF_UP)+" )"; 
    		       
    			tv.setText(mess_content);
    			// Stored so that the OK handler for step 10 and OpenPrompt(5) check and report the
    			// same limit that is shown here.
    			Postal_Constant.max_InsuredAmount = maxweight_insured;
    			dialog.setTitle(R.string.title_Enteramount);
    			
    			dialog.setView(Entryamount);
    			dialog.setPositiveButton("OK",OK);
    			dialog.setNegativeButton("Cancel", Cancel);
			}
			break;
		// This dialog has an OK button only. The OK listener has no case 11, so tapping it just
		// closes the dialog.
		case 11://insured service unavailable prompt
			{
				dialog.setTitle("Service Not Available");
				dialog.setMessage(context.getString(R.string.unavailable_insured));
				dialog.setPositiveButton("OK",OK);
			}
			break;
		}
		dialog.show();
	}
	
	/**
	 * Does nothing; AlertDialog dismisses itself on any button, so cancelling leaves all shared
	 * state as it was.
	 */
	private DialogInterface.OnClickListener Cancel = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	};
	
	/**
	 * Dispatches on step_dialog and looks up the inflated input views through the AlertDialog.
	 * Empty input leaves everything unchanged.
	 */
	private DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog , int which)
		{
			AlertDialog alertDialog = (AlertDialog) dialog;            		    
			switch(step_dialog)
			{
			case 3:////check zip_code
			{
					CheckZIP(alertDialog);
			}
			break;
			case 5:////registered enter amount
			{
				EditText tv_amount=(EditText)alertDialog.findViewById(R.id.exittxt_amount);
				String txt_amount=tv_amount.getText().toString();
				if(!txt_amount.equals("")){
					float amount=Float.parseFloat(txt_amount);
					// Registered amounts above 25000 open prompt 2, whose OK reopens this amount
					// dialog.
					if(amount <= 25000){
						// Flag index 0 marks registered as chosen. The COD path reads it to pick a
						// different fee source.
						Postal_Constant.state_repeatclick[0] = true;
						sqlhelp.GetSS_Rate("Registered", 1, amount);
						content.EnableOrDisableSSBtn(6);	
						Postal_Constant.array_amount[0] = txt_amount;
						// The registered fee, read after GetSS_Rate, is added to the running
						// special-service total ss_rate.
						Postal_Constant.ss_rate =Postal_Constant.ss_rate + Postal_Constant.rate_registered  ; 
						
					    content.SetSpecialContent(5);
					}else{
						OpenPrompt(2);//can't be over 25000
					}
				}
			}
			break;
			case 6:////cod enter amount
			{
				EditText tv_amount=(EditText)alertDialog.findViewById(R.id.exittxt_amount);
				String txt_amount=tv_amount.getText().toString();
				
				// An empty field or the exact text "0" is ignored. Text such as "0.0" passes this
				// check.
				if((!txt_amount.equals(""))&&(!txt_amount.equals("0"))){
					float amount=Float.parseFloat(txt_amount);
					
					if(amount <= Postal_Constant.max_CodAmount)
					{
						// When registered was already chosen, the COD fee comes from the
						// tblSpecialServices row where specialnumber=3 instead of the amount-based
						// COD table.
						if(Postal_Constant.state_repeatclick[0])
						{
							sqlhelp.GetSS_Rate("tblSpecialServices",7,"specialnumber=3");
						}
						else
						{
							sqlhelp.GetSS_Rate("COD", 3, amount);
						}
						// Flag index 3 marks COD as chosen. The insured dialog reads it to lower
						// its limit to 1000 and to take the repeat branch.
						Postal_Constant.state_repeatclick[3] = true;
						content.EnableOrDisableSSBtn(7);	
						
						Postal_Constant.array_amount[1] = txt_amount;
						Postal_Constant.ss_rate =  Postal_Constant.ss_rate + Postal_Constant.rate_cod  ;  
					
						content.SetSpecialContent(9);
					}else{
						OpenPrompt(3);//can't be over max_CodAmount
					}
				}
			}
			break;
			case 7://insured
			{
				EditText tv_amount=(EditText)alertDialog.findViewById(R.id.exittxt_amount);
				String txt_amount=tv_amount.getText().toString();
				if((!txt_amount.equals(""))&&(!txt_amount.equals("0"))){
					float amount=Float.parseFloat(txt_amount);
					
					if(amount <= Postal_Constant.max_InsuredAmount)
					{
							// With COD already chosen, no insurance fee is added. If the insured
							// amount exceeds the saved COD amount, the COD fee is looked up again
							// for the larger amount and ss_rate is adjusted by the difference; for
							// example an old fee of 5, a new fee of 7 and ss_rate 12 give 14.
							if(Postal_Constant.state_repeatclick[3]){//repeat select
								if(amount > Float.parseFloat(Postal_Constant.array_amount[1]))
								{	
									float old_rate_cod = Postal_Constant.rate_cod;
									sqlhelp.GetSS_Rate("COD", 3, amount);
									Postal_Constant.ss_rate=Postal_Constant.ss_rate+ Postal_Constant.rate_cod-old_rate_cod;
								}
							}else{
								// The insurance table depends on the service: 5 uses InsuredEMS, 8
								// with isselected_one uses InsdOthers, and any other service uses
								// InsuredMail.
								if(Postal_Constant.service_selected == 5)
								{
									sqlhelp.GetSS_Rate("InsuredEMS", 4, amount);
								}
								else if(Postal_Constant.service_selected == 8&&Postal_Constant.isselected_one)
								{
									sqlhelp.GetSS_Rate("InsdOthers", 4, amount);
								}
								else
								{
									sqlhelp.GetSS_Rate("InsuredMail", 4, amount);
								}
								
								Postal_Constant.ss_rate = Postal_Constant.ss_rate + Postal_Constant.rate_insured ;  
							}
							// Flag index 4 marks insurance as chosen, and array_amount[2] keeps
							// the typed text for display.
							Postal_Constant.state_repeatclick[4] = true;
							content.EnableOrDisableSSBtn(8);	
							Postal_Constant.array_amount[2] = txt_amount;
							content.SetSpecialContent(10);
						
					}else{
						OpenPrompt(4);//can't be over max_InsuredAmount
					}
				}
			}
			break;
			case 10://intl-insured 
			{
				EditText tv_amount=(EditText)alertDialog.findViewById(R.id.exittxt_amount);
				String txt_amount=tv_amount.getText().toString();
				
				if((!txt_amount.equals(""))&&(!txt_amount.equals("0"))){
					float amount=Float.parseFloat(txt_amount);
					
					if(amount <= Postal_Constant.max_InsuredAmount)
					{
							String tab_name;
							
						    // Services 6 and 7 look up the fee with GetSS_IntlRate on InsuredEMS.
						    // Service 8 uses InsuredGXG and every other service uses InsdOthers
						    // through GetSS_Rate.
						    if(Postal_Constant.service_selected == 6 || 
						       Postal_Constant.service_selected == 7)
						    {
						    	sqlhelp.GetSS_IntlRate("InsuredEMS", amount);
						    }
							else 
							{	
								if(Postal_Constant.service_selected == 8){
									tab_name = "InsuredGXG";
								}else{
									tab_name="InsdOthers";
								}
								sqlhelp.GetSS_Rate(tab_name, 4, amount);
							}
						    // Button set 14 is enabled only for services other than 6 and 7.
						    if(Postal_Constant.service_selected != 6 && 
						       Postal_Constant.service_selected != 7)
						    {
						    	content.EnableOrDisableSSBtn(14);	
						    }
							// Stores the parsed float, so input "100" is saved as "100.0".
							Postal_Constant.array_amount[2] = ""+amount;
							// Unlike the domestic cases, this assigns the insurance fee to ss_rate
							// instead of adding it to the running total.
							Postal_Constant.ss_rate = Postal_Constant.rate_insured ;
							Postal_Constant.state_repeatclick[1] = true;
							content.SetSpecialContent(13);
						
					}else{
						OpenPrompt(5);//can't be over max_InsuredAmount
					}
				}
			}
			break;
			}
		}
	};

	/**
	 * Shared by both ZIP fields: any tap empties the tapped field.
	 */
	private View.OnClickListener ClearText = new View.OnClickListener() {
        public void onClick(View v) {
        	EditText txt= (EditText)v;
            txt.setText("");
        }
    };
    
	/**
	 * Handles a tap on a list item. step_dialog tells which array was shown, and 'which' is the
	 * position of the tapped item.
	 */
	private DialogInterface.OnClickListener Sub_Services_Click=new DialogInterface.OnClickListener()
	{
			@Override
            public void onClick(DialogInterface dialog, int which) 
			{            	
            	switch(step_dialog){
				case 1://first-class sub-------------------------
				{
					switch(which){
            		case 0:
            		{//selected is letter...
            			// Each subtype loads its own rate column from FirstClass. flag_1sclass is
            			// set to 1, 2 or 3 and allow_maxweight to the matching weight cap.
            			sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateLetters");
            			Postal_Constant.flag_1sclass =1;
            			Postal_Constant.allow_maxweight = Postal_Constant.max_woz_letter;
            		}
            			break;
            		case 1:
            		{//selected is flats...
            			sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateFlats");
            			Postal_Constant.flag_1sclass =2;
            			Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
            		}
            			break;
            		case 2://parcels
        			{
            		    sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateParcels");
        			    Postal_Constant.flag_1sclass =3;
        			    Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
        			}
					break;
        					
            		}
					// Set after any subtype: weight type 1, service 1, isselected_one true, then
					// the domestic content is refreshed for service 1.
					content.EnableOrDisableSSBtn(1);
            		Postal_Constant.type_weight = 1;
                    Postal_Constant.service_selected =1;
                    Postal_Constant.isselected_one = true;

                    content.SetDomContents(1);
					
				}
            	break;
				case 2://first-class sub (flats/parcels)---------------------
	                    {
	        				// This list starts at flats, so position 0 maps to flags value 2 and
	        				// position 1 to value 3, the same values as in case 1.
	        				switch(which){
	                		case 0:
	                		{//selected is flats...
	                			sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateFlats");
	                			Postal_Constant.flag_1sclass =2;
	                		}
	                			break;
	                		case 1:
	                		{//selected is parcels...
	                			sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateParcels");
	                			Postal_Constant.flag_1sclass =3;
	                		}
	                			break;
 
	                	           
	            					
		            		}
	        				Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
	        				content.EnableOrDisableSSBtn(1);
		            		
		            		Postal_Constant.type_weight = 1;
		                    Postal_Constant.service_selected =1;
		                    Postal_Constant.isselected_one = true;
		                    content.SetDomContents(1);
	            			
	            		}
	            	break;
				case 4://flat-rate sub
				{
					// The flat-rate table is loaded on first use, when rate_Flat is still null.
					if(Postal_Constant.rate_Flat==null)
					{
						sqlhelp.GetRate_FlatEnv();
					}
					// Flat-rate type is the item position plus 2, so the first item gives 2. The
					// service becomes 8 with flag_1sclass 4 and a weight cap of 70.
					Postal_Constant.type_flat_rate = which+2;
					Postal_Constant.service_Sub_selected = which;
					Postal_Constant.allow_maxweight =70;
					Postal_Constant.flag_1sclass =4;
					Postal_Constant.type_weight = 2;
					content.EnableOrDisableSSBtn(4);
					Postal_Constant.service_selected =8;
					   
					content.SetDomContents(8);
				}
            	break;
            	
				case 8:////intl-first-class sub---------------------
	            {
					// Each item picks a country rate table. The rates can only be read once a
					// country is known.
					String table_name=null;
					content.EnableOrDisableSSBtn(12);
					Postal_Constant.type_weight = 1;
	                Postal_Constant.service_selected =1;
					switch(which){
	        		case 0://letter-----------
	        		{
	        			Postal_Constant.allow_maxweight = Postal_Constant.max_woz_letter;
	        			Postal_Constant.flag_1sclass =1;
	        			table_name="FCMILtr";
	        		}
	        			break;
	        		case 1://flats-------------
	        		{//selected is flats...
	        			Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
	        			Postal_Constant.flag_1sclass =2;
	        			table_name="FCMIFlat";
	        			
	        		}
	        			break;
	        		case 2://parcels----------------------
	    			{
	    				Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
	    			    Postal_Constant.flag_1sclass =3;
	    			    table_name="FCMIPack";
	    			}
					break;
				            	           
				
	        		}
					content.SetIntelContents(1);
					// With no country chosen yet, CityActivity is started with request code 221.
					// The cast requires the context to be a PostalActivitys.
					if(Postal_Constant.value_country==null)
					{
						Intent intent=new Intent(context,CityActivity.class);
				    	((PostalActivitys)context).startActivityForResult(intent,221);
					}
					else
					{
						// A zero in value_country[5] is treated as unavailable: a toast is shown
						// and the country picker opens again.
						if(Postal_Constant.value_country[5]==0)
						{
							Toast.makeText(context, context.getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
							Intent intent=new Intent(context,CityActivity.class);
					    	((PostalActivitys)context).startActivityForResult(intent,221);
						}
						else
						{
							content.SetSpecialContent(11);
							// Builds the column list from the country's column number; for example
							// 12 gives "wtoz,[12]".
							sqlhelp.GetDataByCountry(table_name, "wtoz,["+Postal_Constant.value_country[5]+"]");
						}
					}

	            }
            	break;
				case 9:////intl-first-class sub---------------------
	            {
					// Same flow as case 8, but this list starts at flats, so positions 0 and 1
					// select flats and parcels.
					String table_name=null;
					content.EnableOrDisableSSBtn(12);
					Postal_Constant.type_weight = 1;
	                Postal_Constant.service_selected =1;
					switch(which){
	        		case 0://flats-------------
	        		{//selected is flats...
	        			Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
	        			Postal_Constant.flag_1sclass =2;
	        			table_name="FCMIFlat";
	        			
	        		}
	        			break;
	        		case 1://parcels----------------------
	    			{
	    				Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
	    			    Postal_Constant.flag_1sclass =3;
	    			    table_name="FCMIPack";
	    			}
					break;
				            	           
				
	        		}
					content.SetIntelContents(1);
					if(Postal_Constant.value_country==null)
					{
						Intent intent=new Intent(context,CityActivity.class);
				    	((PostalActivitys)context).startActivityForResult(intent,221);
					}
					else
					{
						if(Postal_Constant.value_country[5]==0)
						{
							Toast.makeText(context, context.getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
							Intent intent=new Intent(context,CityActivity.class);
					    	((PostalActivitys)context).startActivityForResult(intent,221);
						}
						else
						{
							content.SetSpecialContent(11);
							sqlhelp.GetDataByCountry(table_name, "wtoz,["+Postal_Constant.value_country[5]+"]");
						}
					}

	            }
            	break;
            }
		}
	};
	
	/**
	 * Reads the origin field as a zone number. Values outside 1 to 9, or an empty field, open
	 * prompt 1, which reopens the ZIP dialog.
	 */
	private void CheckZone(AlertDialog alertDialog){
		
		EditText tv=(EditText)alertDialog.findViewById(R.id.txt_originzip);
		String zip1 = tv.getText().toString().trim();
		if(zip1.equals(""))
		{			
			OpenPrompt(1);
		}
		else 
		{
			if(Integer.parseInt(zip1)>9||Integer.parseInt(zip1)<1)
			{
				OpenPrompt(1);
			}
			else
			{
				Postal_Constant.zip_area = Integer.parseInt(zip1);
				GetZoneArea();
				content.SetSpecialContent(1);
			}
		}
	}
	
	/**
	 * Validates both ZIP fields and stores them as snapshot values, then either downloads origin
	 * data or goes straight to GetZipArea.
	 */
	private void CheckZIP(AlertDialog alertDialog)
	{
		EditText tv=(EditText)alertDialog.findViewById(R.id.txt_originzip);
		EditText tv2=(EditText)alertDialog.findViewById(R.id.txt_des_zip);
        tv.setOnClickListener(ClearText);
        tv2.setOnClickListener(ClearText);
		String zip1 = tv.getText().toString().trim();
		String zip2 = tv2.getText().toString();
		
		// If either field is blank, nothing happens and the dialog simply closes.
		if((!zip1.equals(""))&&(!zip2.equals("")))
		{
			// The origin is cut or padded to three characters: "12345" becomes "123" and "7"
			// becomes "007". The destination below is only cut, never padded.
			if(zip1.length()>3)
				zip1 = zip1.substring(0, 3);
			else if(zip1.length()==1)
				zip1 = "00"+zip1;
			else if(zip1.length()==2)
				zip1 = "0"+zip1;
			
			if(zip2.length()>3)
				zip2 = zip2.substring(0, 3);
		
			// Both values must parse to a number from 5 to 999. For example "004" parses to 4 and
			// opens prompt 6, which reopens the ZIP dialog.
			if(Integer.parseInt(zip1)>999||Integer.parseInt(zip1)<5)
			{
				OpenPrompt(6);
				return;
			}
			if(Integer.parseInt(zip2)>999||Integer.parseInt(zip2)<5)
			{
				OpenPrompt(6);			
				return;
			}
			// The snapshot values hold the new pair until GetZipArea accepts it, so a rejected
			// entry does not overwrite origin_zip or destination_zip.
			Postal_Constant.origin_zip_snap=Integer.parseInt(zip1);
			Postal_Constant.destination_zip_snap=Integer.parseInt(zip2);
			// If the origin is unchanged, no download is needed and the destination is checked
			// right away.
			if(Postal_Constant.origin_zip!=Integer.parseInt(zip1))
			{
					
					boolean invalidZIP = sqlhelp.ISInvalidZIP(Integer.parseInt(zip1));
					if(invalidZIP)
					{
						Toast.makeText(context, "Origin "+context.getString(R.string.zip_error2), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean flag=false;
						// getActiveNetworkInfo can return null, in which case flag stays false and
						// the no-network toast is shown.
						ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
						NetworkInfo info = cwjManager.getActiveNetworkInfo();
						if (info != null) 
						{ 
						flag= info.isAvailable(); 
						} 
						if(!flag)
						{
							Toast.makeText(context, context.getString(R.string.str_no_network), Toast.LENGTH_LONG).show();
						}
						else if(!info.isConnected())
						{
							Toast.makeText(context,context.getString(R.string.no_connect_network) , Toast.LENGTH_LONG).show();
						}
						else
						{
							// The file to download is named after the normalized three-digit
							// origin value.
							urlStr="http://www.zipdata.example/documents/zip/"+zip1+".txt";

							pro_dia = new ProgressDialog(context);
							// The handler is created here on the calling thread, so handleMessage
							// runs on that thread while the download runs on a background thread.
							handler = new DialogHandle(context);
							pro_dia.setMessage(context.getText(R.string.prostr_httpDown));
						    pro_dia.show();
						    new HttpDownloader().start();
						}
					}
			}
			else{
				GetZipArea();
			}
		}
		
		
	}
	
	/**
	 * Maps the service number to a rate table and uses zip_area as the column name, for example
	 * "wt,[4]". Other services run no query.
	 */
	public void GetZoneArea()
	{
		Postal_Constant.isChanged_Service=false;
		int zip_area=Postal_Constant.zip_area;
		switch(Postal_Constant.service_selected){
		case 1:
			sqlhelp.GetDataByZIP("Priority", "wt,["+zip_area+"]");
		break;
		case 2:
			sqlhelp.GetDataByZIP("Packages", "wt,["+zip_area+"]");
		break;
		case 5:
			sqlhelp.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
		break;
		case 6:
			sqlhelp.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
		break;
		case 7:
			sqlhelp.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
		break;
		}
	}
	
	/**
	 * Checks the destination snapshot, sets zip_area from it and loads the rates for the chosen
	 * service. On success it accepts both snapshots and refreshes the content.
	 */
	public void GetZipArea()
	{
		boolean invalidZIP = sqlhelp.ISInvalidZIP(Postal_Constant.destination_zip_snap);
		if(invalidZIP)
		{
			// Even when the destination is rejected, a changed origin is still accepted and saved,
			// because its data has already been processed.
			if(Postal_Constant.origin_zip!=Postal_Constant.origin_zip_snap)
			{
				Postal_Constant.origin_zip=Postal_Constant.origin_zip_snap;
				SharedPreferences share= context.getSharedPreferences(str_config, Context.MODE_PRIVATE);
				SharedPreferences.Editor config=share.edit();
				config.putInt("origin_zip", Postal_Constant.origin_zip_snap);
				config.commit();
			}
			Toast.makeText(context, "Destination "+context.getString(R.string.zip_error2), Toast.LENGTH_LONG).show();
		}
		else
		{
			int zip_area=sqlhelp.GetZip_Area(Postal_Constant.destination_zip_snap);
			// A zone of 0 is treated as not found, and prompt 6 reopens the ZIP dialog.
			if(zip_area==0)
			{
				OpenPrompt(6);
			}
			else
			{
				Postal_Constant.zip_area = zip_area;
				switch(Postal_Constant.service_selected){
				case 1:
					// For service 1, the Priority table is queried only when flag_1sclass is 4.
					if(Postal_Constant.flag_1sclass==4)
					{
						sqlhelp.GetDataByZIP("Priority", "wt,["+zip_area+"]");
					}
				break;
				case 2:
					sqlhelp.GetDataByZIP("Packages", "wt,["+zip_area+"]");
				break;
				case 5:
					sqlhelp.GetDataByZIP("ExpressMail", "wt,["+zip_area+"]");
				break;
				case 6:
					sqlhelp.GetDataByZIP("BoundFlats", "wt,["+zip_area+"]");
				break;
				case 7:
					sqlhelp.GetDataByZIP("BoundParcels", "wt,["+zip_area+"]");
				break;
				}
				// The origin is written to preferences only when it changed; both snapshots then
				// become the current values.
				if(Postal_Constant.origin_zip!=Postal_Constant.origin_zip_snap)
				{
					SharedPreferences share= context.getSharedPreferences(str_config, Context.MODE_PRIVATE);
					SharedPreferences.Editor config=share.edit();
					config.putInt("origin_zip", Postal_Constant.origin_zip_snap);
					config.commit();
				}
				Postal_Constant.origin_zip=Postal_Constant.origin_zip_snap;
				Postal_Constant.destination_zip=Postal_Constant.destination_zip_snap;
			    content.SetSpecialContent(1);
			}
		}
	}

	/**
	 * Shows an error for the given type. Its OK button reopens the dialog whose input failed:
	 * types 1 and 6 reopen the ZIP dialog (3), 2 reopens 5, 3 reopens 6, 4 reopens 7 and 5 reopens
	 * 10.
	 */
	private void OpenPrompt(int type)
	{
		
		AlertDialog.Builder dia=new AlertDialog.Builder(context);
		switch(type)
		{
		case 1:
		{
			dia.setTitle("Invalid Zone");
			dia.setIcon(R.drawable.alert_dialog_icon);
			dia.setMessage(R.string.zone_error);
		}
		break;
		case 2:
		{
			dia.setTitle(context.getString(R.string.strPrompt_title));
			dia.setMessage(context.getString(R.string.strPrompt_register));
		}
		break;
		case 3:
		{
			dia.setTitle(context.getString(R.string.strPrompt_title));
			BigDecimal b = new BigDecimal(Postal_Constant.max_CodAmount);   
			dia.setMessage(context.getString(R.string.strPrompt_code)+" $"+b.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		break;
		case 4:
		{
			dia.setTitle(context.getString(R.string.strPrompt_title));
			BigDecimal b = new BigDecimal(Postal_Constant.max_InsuredAmount);  
			dia.setMessage(context.getString(R.string.strPrompt_insured)+" $"+b.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		break;
		case 5:
		{
			dia.setTitle(context.getString(R.string.strPrompt_title));
			BigDecimal b4 = new BigDecimal(Postal_Constant.max_InsuredAmount); 
			// The international insured message includes the country name and the limit set by
			// ShowDialog(10).
			dia.setMessage(context.getString(R.string.strPrompt_insured2)+" "+Postal_Constant.name_country+" is $"+b4.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		break;
		case 6:
		{
			dia.setTitle("Invalid Zone");
			dia.setIcon(R.drawable.alert_dialog_icon);
			dia.setMessage(R.string.zone_error);
		}
		break;
		}
		
		// Kept in a field that the OK listener reads when tapped, so a newer prompt overwrites the
		// type of an older one.
		prompt_step=type;
		dia.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
            {
				switch(prompt_step)
				{
				case 1:
				{
					ShowDialog(3);
				}
					break;
				case 2:
				{
					 ShowDialog(5);
				}
					break;
				case 3:
				{
					ShowDialog(6);
				}
				    break;
				case 4:
				{
					ShowDialog(7);
				}
				    break;
				case 5:
				{
					ShowDialog(10);
				}
				    break;
				case 6:
				{
					ShowDialog(3);
				}
					break;
				}
			}
		});
		dia.show();
	}
    /**
     * Receives the download result on the thread of its Looper, dismisses the progress dialog,
     * then shows an error toast or continues with GetZipArea.
     */
    class DialogHandle extends Handler
    {
    	Context mycontext;
    	public DialogHandle(Context _context)
    	{
    		mycontext =_context;
    	}
    	public final void handleMessage(Message msg) 
    	{
    		super.handleMessage(msg);
    		switch (msg.what)
    	      {
    	      case code_failed_load:
    	    	  
    	    	  pro_dia.closeOptionsMenu();
    	    	  pro_dia.dismiss();
    	    	  Toast.makeText(mycontext, mycontext.getString(R.string.error_Network), Toast.LENGTH_LONG).show();
    	    	  break;
    	      case code_success_load:
    	    	  pro_dia.closeOptionsMenu();
      	    	  pro_dia.dismiss();
      	    	  // On success the origin data has just been stored, so checking the destination
      	    	  // can go on from here.
      	    	  GetZipArea();
      	    	  break;
    	      case code_failed_loadfile:
    	    	  pro_dia.closeOptionsMenu();
    	    	  pro_dia.dismiss();
    	    	  Toast.makeText(mycontext,mycontext.getString(R.string.error_httpDown_file), Toast.LENGTH_LONG).show();
      	    	  break;
    	      }
    	}
    }
    
    /**
     * Reads the file line by line into ZIPLists, stores the list with sqlhelp.AddZIPCode for
     * origin_zip_snap, and posts exactly one result code to the handler.
     */
    class HttpDownloader extends Thread {
       private URL url = null;
        
       @Override
       public void run()
       {
           StringBuffer sb = new StringBuffer();
           
           BufferedReader buffer = null;
           try
           {
              url = new URL(urlStr);
              HttpURLConnection urlConn =
                      (HttpURLConnection) url.openConnection();
              buffer =
                      new BufferedReader(
                              new InputStreamReader(urlConn.getInputStream()));
              
              // The list is reused between downloads and cleared first, so rows from an earlier
              // file never mix in.
              if(ZIPLists==null)
              {
            	  ZIPLists=new ArrayList<ZIPCode>();
              }
              else
              {
            	  ZIPLists.clear();
              }
              while(true)
              {
            	  String lineContent=buffer.readLine();
            	  if(lineContent==null)
            	  {
            		  break;
            	  }
            	  sb.append(lineContent+" | ");
            	  // Each line must split into exactly two fields: "a,b" is accepted, while
            	  // "a,b,c", or a blank line that splits into one field, stops the read with code
            	  // 1003 before anything is stored.
            	  String line[]=lineContent.split(",");
            	  if(line.length==2)
            	  {
            		  ZIPCode item = new ZIPCode(line[0], line[1]);
            		  ZIPLists.add(item);
            	  }
            	  else
            	  {
            		  msg1 = handler.obtainMessage();
  	    		      msg1.what = code_failed_loadfile;
  	    		      handler.sendMessage(msg1);
            		  return;
            	  }
              }
              // The rows are stored only after the whole file has parsed. A false result from
              // AddZIPCode is reported with the same code as bad content.
              boolean flag2 = sqlhelp.AddZIPCode(ZIPLists, Postal_Constant.origin_zip_snap);
              if(!flag2)
	    	  {
		    	  msg1 = handler.obtainMessage();
		          msg1.what = code_failed_loadfile;
		          handler.sendMessage(msg1);
		          return;
	    	  }
              else
              {
	    		  msg1 = handler.obtainMessage();
	    		  msg1.what = code_success_load;
	    		  handler.sendMessage(msg1);
	    		  return;
              }
              
           }
           catch (Exception e) 
           {
		    	  // Any exception, such as a failed connection or read, reports code 1000.
		    	  msg1 = handler.obtainMessage();
		          msg1.what = code_failed_load;
		          handler.sendMessage(msg1);
		
           }
           finally 
           {
               // Runs on every exit, including the early returns, so the reader is always closed
               // once it was opened.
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
}
