/*
 * Lets the user type a country name with autocomplete and, on submit, loads that country's rates
 * into Postal_Constant for the service chosen earlier. The text watcher swaps in a new suggestion
 * adapter after each edit. Submit validates the name, picks a rate table and a value_country index
 * from item_selected, queries it, and finishes with result 54324. It finishes only when the area
 * is non-zero; otherwise it stays open with a toast.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

/**
 * Free-text country entry with autocomplete. Submit picks a rate table and area from
 * Postal_Constant.item_selected and finishes with result 54324.
 */
public class CountryActivity extends Activity implements TextWatcher {
	Postal_SQLAccess sql_access;
	boolean error_db;
	AutoCompleteTextView tv;
	Button btnsubmit,btn_cancel;
	private View.OnClickListener Cancel=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finishing without setResult leaves the caller's result as RESULT_CANCELED.
			CountryActivity.this.finish();
		}
	};
	private View.OnClickListener Submit=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The text is trimmed, and an empty box makes Submit do nothing.
			String Country=tv.getText().toString().trim();
			String name_table = null;
			int _temp_area=0;
			if(!Country.equals(""))
			{				
				if(!sql_access.GetCountry_Data(Country))
				{
					Toast.makeText(CountryActivity.this,getString(R.string.error_country), Toast.LENGTH_LONG).show();
					return;
				}
				// The change flag and the name are set before the area checks, so they stay set
				// even when the country turns out to be unavailable.
				if(Country.equalsIgnoreCase(Postal_Constant.name_country)){
					Postal_Constant.blnCountryChanged=false;
				}else
					Postal_Constant.blnCountryChanged=true;
				
				Postal_Constant.name_country=Country;
				
				// Cases 2, 3, 4 and 6 finish inside the switch. Cases 0, 1, 5 and 7 break out to
				// the weight-based path below. Any other value leaves _temp_area at 0 and ends
				// with the unavailable toast.
				switch(Postal_Constant.item_selected)
				{
					
				case 0:
					
					// flag_1sclass values 1 to 3 choose one of three tables; any other value
					// leaves name_table null.
					if(Postal_Constant.flag_1sclass==1)
					name_table="FCMILtr";
					else if(Postal_Constant.flag_1sclass==2)
						name_table="FCMIFlat";
					else if(Postal_Constant.flag_1sclass==3)
						name_table="FCMIPack";
					_temp_area=Postal_Constant.value_country[5];
					break;
				case 1:
					name_table="PriorityIntl";
					_temp_area=Postal_Constant.value_country[1];
					break;
				case 2:
				case 3:
				case 6:
					// The shared case checks item_selected again to pick the table, and all three
					// branches read value_country[7].
					if(Postal_Constant.item_selected==2)
					{
						name_table="PriorityIntlEnv";
						_temp_area=Postal_Constant.value_country[7];
					}
					else if(Postal_Constant.item_selected==3)
					{
						name_table="PriorityIntlBox";
						_temp_area=Postal_Constant.value_country[7];
					}
					else if(Postal_Constant.item_selected==6)
					{
						name_table="EMIEnv";
						_temp_area=Postal_Constant.value_country[7];
					}
					Postal_Constant.areas_country=_temp_area;
					if(_temp_area==0)
					{
						Toast.makeText(CountryActivity.this,getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
						return;
					}
					
					// This flat-rate lookup by area uses the "rate" column; the result is read
					// back from Postal_Constant.rate_other.
					sql_access.GetIntlFlatRates(name_table, "rate", Integer.toString(_temp_area));
					Log.d("Rate_Other",""+Postal_Constant.rate_other);
					CountryActivity.this.setResult(54324);
					CountryActivity.this.finish();
					return;
					
				case 4:
					name_table="PriorityIntlBox";
					_temp_area=Postal_Constant.value_country[7];
					Postal_Constant.areas_country=_temp_area;
					if(_temp_area==0)
					{
						Toast.makeText(CountryActivity.this,getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
						return;
					}
					
					// This uses the same table as case 3 but the "ratelarge" column.
					sql_access.GetIntlFlatRates(name_table, "ratelarge", Integer.toString(_temp_area));
					Log.d("Rate_Other",""+Postal_Constant.rate_other);
					CountryActivity.this.setResult(54324);
					CountryActivity.this.finish();
					return;
					
				case 5:
					name_table="EMI";
					_temp_area=Postal_Constant.value_country[0];
					break;
				case 7:
					name_table="GXG";
					_temp_area=Postal_Constant.value_country[2];
					break;
				}
				
				Postal_Constant.areas_country=_temp_area;
				if(_temp_area!=0)
				{
					// The column spec puts the area in brackets: area 4 gives "wtoz,[4]" for case
					// 0 and "wt,[4]" for the others.
					if(Postal_Constant.item_selected==0)
						sql_access.GetDataByCountry(name_table, "wtoz," + "["+_temp_area+"]");
					else
						sql_access.GetDataByCountry(name_table, "wt," + "["+_temp_area+"]");
					StringBuilder str_country=new StringBuilder();
					for(int i=0;i<Postal_Constant.value_country.length;i++)
					{
						str_country.append(Postal_Constant.value_country[i]+",");
					}
					Log.d("Data_Country",""+str_country.toString());
					StringBuilder str_weight=new StringBuilder();
					StringBuilder str_rate_weight=new StringBuilder();
					if(Postal_Constant.weight_rate!=null)
					{
						// The loop uses weight_rate's length to index rate_weight as well, so the
						// two arrays must be the same length.
						for(int i=0;i<Postal_Constant.weight_rate.length;i++)
						{		
							str_weight.append(""+Postal_Constant.weight_rate[i]+" | ");
							str_rate_weight.append(""+Postal_Constant.rate_weight[i]+" | ");
						}
						
						Log.d("weight",str_weight.toString());
						Log.d("weight_rate",str_rate_weight.toString());
						
					}
					
					CountryActivity.this.setResult(54324);
					CountryActivity.this.finish();
					
				}
				else
				{
					
					Toast.makeText(CountryActivity.this,getString(R.string.unavailable_country), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_country);
		tv=(AutoCompleteTextView)findViewById(R.id.actv_country);
		btnsubmit=(Button)findViewById(R.id.btn_submit);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		tv.addTextChangedListener(this);
		
		sql_access= new Postal_SQLAccess(this);
		error_db = !sql_access.OpenDB();
		
		if(error_db){
			Toast.makeText(this, "Error accessing data, please check your package.", Toast.LENGTH_LONG).show();
		}
		
		btnsubmit.setOnClickListener(Submit);
		btn_cancel.setOnClickListener(Cancel);
	}

	@Override
	public void afterTextChanged(Editable s) {
		Cursor cursor;
		
		// ENGLISH is aliased as _id so the cursor has the _id column that Android cursor adapters
		// expect. Unlike CityActivity, the typed text is not lowercased before the prefix match.
		String sql="select ENGLISH as _id from tblCountries where ENGLISH like ?";
		cursor = sql_access.GetCountry(sql, new String[] { s.toString()+"%"});
		// Each edit creates a new adapter over a fresh cursor.
		DictionaryAdapter dictionary =new DictionaryAdapter(this, cursor, true);
		tv.setAdapter(dictionary);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
	}
	
	@Override
	public void onDestroy() {
		// Closes the database that onCreate opened.
		sql_access.CloseDB();
		super.onDestroy();
	}

}
