/*
 * Shows a searchable, one-column grid of countries and hands the chosen one back to the caller.
 * onCreate opens the database through Postal_SQLAccess and loads every country. Each edit of the
 * search box re-runs GetDataFormDB, which fills the parallel arrays str_city_id and str_city_name
 * and then builds cityList from them for CityAdapter. A tap reads those arrays by position, loads
 * the country's data and rates into Postal_Constant, and finishes only when the country has a
 * service area.
 */
package prilatec.postal.uspsbasic.Postal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a country from tblCountries by prefix search. The choice goes back as
 * "cityCode" and "cityName" with result 225.
 */
public class CityActivity extends Activity{

	/**
	 * Rows are added in the same order as str_city_id and str_city_name, so one grid position
	 * indexes all three; the click handler depends on that order.
	 */
	List<Map<String, String>> cityList;	
	EditText actv_city;
	GridView gv_city;
	String[] str_city_name,str_city_id;
	Postal_SQLAccess sql_access;
	boolean error_db,issearch;
	CityAdapter cityadapter;
	ImageButton btn_delete;
	/**
	 * type_data decides whether getView shows the name: 0 hides it, 1 shows it. The field starts
	 * at 0 and is set to 1 before every rebuild.
	 */
	int type_data,zonetype;
	TextView txtcurrent_zone,txt_nodata,txt_hotcity,txtzone_title;
	LinearLayout lay_currentzone;
	static final String str_config="App_config";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.laysel_country);
		
		actv_city=(EditText)findViewById(R.id.actv_city);
		
		txtzone_title=(TextView)findViewById(R.id.txtzone_title);
		txt_nodata=(TextView)findViewById(R.id.txt_nodata);
		txt_hotcity=(TextView)findViewById(R.id.txt_hotcity);
		txt_nodata.setVisibility(View.GONE);
		txtcurrent_zone=(TextView)findViewById(R.id.txtcurrent_zone);
		lay_currentzone=(LinearLayout)findViewById(R.id.lay_currentzone);
		
		btn_delete=(ImageButton)findViewById(R.id.btn_delete);
		btn_delete.setVisibility(View.GONE);
		btn_delete.setOnClickListener(RemoveKeyWords);
		
		
		txtzone_title.setText("Select Destination Country");
		
		actv_city.setHint("Search Country");
		
		lay_currentzone.setVisibility(View.GONE);
		//Mở kết nối đến CSDL
		
		sql_access= new Postal_SQLAccess(this);
		// OpenDB's result is inverted, so error_db is true when the open failed; after the toast
		// the screen still goes on to query.
		error_db = !sql_access.OpenDB();
		
		if(error_db){
			Toast.makeText(this, "Error accessing data, please check your package.", Toast.LENGTH_LONG).show();
		}
		
		cityList = new ArrayList<Map<String, String>>();
		
		gv_city=(GridView)findViewById(R.id.gv_city);
		
		cityadapter=new CityAdapter(this);
		gv_city.setAdapter(cityadapter);
		gv_city.setOnItemClickListener(Selected_City);
		actv_city.addTextChangedListener(watcher);	
		
		// An empty search loads every row of tblCountries, so the grid is filled before anything
		// is typed.
		this.GetDataFormDB("");
	}
	
	View.OnClickListener RemoveKeyWords=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Clearing the text fires the watcher's afterTextChanged, which reloads the full list.
			actv_city.setText("");
		}
	};
	
	TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
	
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Every edit re-runs the query, so the grid follows the box one keystroke at a time.
			GetDataFormDB(s.toString());
		}
	};
	
	private void GetDataFormDB(String actv_countryText){
		Cursor cursor = null;
		String sql="";
		// The text is lowercased and used as a prefix: "Can" becomes "can%", bound to both
		// placeholders so it matches ENGLISH or REFERENCE.
		actv_countryText=actv_countryText.toLowerCase();
		if(actv_countryText.equals("")){
			sql="select * from tblCountries";
		}else{
			sql="select * from tblCountries where ENGLISH like ? or REFERENCE like ?";
			cursor = sql_access.GetCountry(sql, new String[] { actv_countryText+"%",actv_countryText+"%"});
		}
		
		// Empty text runs the unfiltered query with no bind arguments.
		if(actv_countryText.equals(""))
			cursor = sql_access.GetCountry(sql, null);
		issearch=true;
		// The delete button becomes visible after every query, including the first, empty one.
		btn_delete.setVisibility(View.VISIBLE);
		if (cursor.getCount() > 0) {
			gv_city.setVisibility(View.VISIBLE);
			txt_nodata.setVisibility(View.GONE);
			txt_hotcity.setVisibility(View.GONE);
			cityList.clear();
			cursor.moveToFirst();
			int i = 0;	
			
			// Both arrays are sized from the row count; column 0 is read as the id and column 1 as
			// the name.
			str_city_id=new String[cursor.getCount()];
			str_city_name=new String[cursor.getCount()];
			while (!cursor.isAfterLast()) {
				str_city_id[i] =cursor.getString(0); 
				str_city_name[i] =cursor.getString(1);
				i++;
				cursor.moveToNext();
			}
			cursor.close();
			// change for model data
			type_data=1;
			// GetCity appends to cityList, which was cleared above, so the list again matches the
			// new arrays.
			GetCity();
			gv_city.setNumColumns(1);
			cityadapter.notifyDataSetChanged();
		}else{
			// With no match the grid is hidden and the no-data text is shown, while cityList and
			// the arrays keep their previous contents.
			cursor.close();
			txt_hotcity.setVisibility(View.GONE);
			gv_city.setVisibility(View.INVISIBLE);
			txt_nodata.setVisibility(View.VISIBLE);
		}
	}
	
	private void GetCity() {
		for (int i = 0; i < str_city_id.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			// The "cityName" key holds the id from column 0 and "provinceName" holds the name;
			// getView hides the view showing the id, so only the name appears.
			map.put("cityName", str_city_id[i]);
			if(type_data==1)
					map.put("provinceName", str_city_name[i]);
			cityList.add(map);
		}
	}
	
	AdapterView.OnItemClickListener Selected_City=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// city is the id string and must parse as an int for GetCountry_Data below.
			String city = str_city_id[pos];
			String cityName=str_city_name[pos];
			Intent intent = new Intent();
			intent.putExtra("cityCode", city);
			intent.putExtra("cityName", cityName);

			//Check change country
			if(cityName.equalsIgnoreCase(Postal_Constant.name_country)){
				Postal_Constant.blnCountryChanged=false;
			}else
				Postal_Constant.blnCountryChanged=true;
			
			Postal_Constant.name_country=cityName;
			// A false result shows an error toast and keeps the screen open.
			boolean flag= sql_access.GetCountry_Data(Integer.parseInt(city));
			if(!flag){
				Toast.makeText(CityActivity.this,getString(R.string.error_country), Toast.LENGTH_LONG).show();
				return;
			}else{
				sql_access.GetService_Rate_2(cityName);
				// After GetService_Rate_2, an area_country of 0 means there is no service, so the
				// screen stays open with a toast and returns no result.
				if(Postal_Constant.area_country==0){
					Toast t = Toast.makeText(CityActivity.this,getString(R.string.unavailable_country), Toast.LENGTH_LONG);
					t.show();
				}
				else{
					sql_access.CloseDB();
					// The database is closed here, just before finishing; onDestroy closes it on
					// every other way out.
					setResult(225, intent);
					CityActivity.this.finish();
				}
			}	
		}
	};
	
	class CityAdapter extends BaseAdapter{
		LayoutInflater layoutInflater;
		private Context mContext;  
	    
		  public CityAdapter(Context c) {  
		      mContext = c;  
		      layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		  }  
		  
		@Override
		public int getCount() {
			
			return cityList.size();
		}

		@Override
		public Object getItem(int pos) {
			
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup group) {
			// Each call inflates a new row and ignores the recycled view passed in.
			View rowView = layoutInflater.inflate(R.layout.lay_city, null);
			Map<String, String> item = cityList.get(pos);
			String cityName = item.get("cityName");
			
			TextView txt_city=(TextView)rowView.findViewById(R.id.txt_city);
			TextView txt_province=(TextView)rowView.findViewById(R.id.txt_province);
			txt_province.setTextColor(Color.WHITE);
			
			txt_city.setVisibility(View.GONE);
			
			// The province name is shown only for list data
			if(type_data==0){
				txt_province.setVisibility(View.INVISIBLE);
			}
			else{
				txt_province.setVisibility(View.VISIBLE);
				String provinceName = item.get("provinceName");
				txt_province.setText(provinceName);
			}
			
			txt_city.setText(cityName);
			return rowView;
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Closes the database opened in onCreate, whichever way the screen is left.
		sql_access.CloseDB();
		super.onDestroy();
	}
	
}
