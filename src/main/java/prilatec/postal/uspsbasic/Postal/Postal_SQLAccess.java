/*
 * Reads postage data from the MAIN database through one SqlHelp helper and hands most results to
 * other code by writing static fields of Postal_Constant rather than returning them. Callers call
 * OpenDB before querying and then read weight_rate, rate_weight, the rate_* values, value_country
 * and area_country from Postal_Constant. GetCountry_Data fills value_country, and GetService_Rate
 * and GetService_Rate_2 read it to choose which group column of a rate table to load. AddZIPCode
 * replaces the ZIP-to-zone table inside one transaction, and GetDBVersion opens and closes the
 * connection on its own.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.database.Cursor;

import prilatec.postal.uspsbasic.SqlHelp;

import java.util.ArrayList;

public class Postal_SQLAccess {
	/**
	 * Every query and write goes through this helper, so its connection has to be opened with
	 * OpenDB first.
	 */
	SqlHelp sqlhelp;
	public  Postal_SQLAccess(Context context)
	{
        sqlhelp = new SqlHelp(context);
	}
	public boolean OpenDB()
	{
		return sqlhelp.OpenDatabase();
	}
	public void CloseDB()
	{
		sqlhelp.CloseConnect();
	}
	
	/**
	 * Takes the first row whose zip is at or above the destination, so each stored zip is the top
	 * of a range; with rows 12300 and 12399, destination 12345 gets the zone of 12399, and a
	 * destination above every row returns 0.
	 */
	public int GetZip_Area(int destination_zip)
	{	
       String sql="Select zone From MAIN.[tblZipZone] where zip>="+destination_zip+" order by zip asc  Limit 1";
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   int zip=0;
	   if(cursor.getCount()>0)
	   {
		   cursor.moveToFirst();
		   zip=cursor.getInt(0);
	   }
	   cursor.close();
	   return zip;
	}
	/**
	 * condition_field has to name at least two columns, weight then rate; both arrays are resized
	 * to the row count, and they keep their old contents when the table is empty.
	 */
	public void GetDataByZIP(String tablename,String condition_field)
	{
		String sql="Select "+condition_field+" From MAIN.["+tablename+"]";
		Cursor cursor=sqlhelp.RawQuery(sql, null);
		int data_count=cursor.getCount();
		if(data_count>0)
		{
			Postal_Constant.weight_rate=new float[data_count];
			Postal_Constant.rate_weight=new float[data_count];
			cursor.moveToFirst();
			int i=0;
			while (!cursor.isAfterLast())
			{
				Postal_Constant.weight_rate[i]=cursor.getFloat(0);
				Postal_Constant.rate_weight[i]=cursor.getFloat(1);
				i++;
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	
	/**
	 * Finds the row whose wt_from..to range holds amount; step chooses the target, where 1 is
	 * registered, 3 is COD and 4 is insured, and other steps drop the value. If no row matches, 0
	 * is stored.
	 */
	public void GetSS_Rate(String table_name,int step,float amount)
	{	
       String sql="Select rate From MAIN.["+table_name+"]  where wt_from<="+amount+" and [to]>="+amount;
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   float value=0.0F;
	   if(cursor.getCount()>0)
	   {
		   cursor.moveToFirst();
		   value=cursor.getFloat(0);
	   }
	   switch (step) {
		case 1:
			   Postal_Constant.rate_registered=value;
			   break;
		case 3:
			   Postal_Constant.rate_cod=value;
			   break;
		case 4:
			   Postal_Constant.rate_insured=value;
			   break;
		default:
			break;
		}
	}
	/**
	 * Uses the same range lookup as GetSS_Rate, but reads the rate_intl column and always writes
	 * to rate_insured.
	 */
	public void GetSS_IntlRate(String table_name,float amount)
	{	
       String sql="Select rate_intl From MAIN.["+table_name+"]  where wt_from<="+amount+" and [to]>="+amount;
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   float value=0.0F;
	   if(cursor.getCount()>0)
	   {
		   cursor.moveToFirst();
		   value=cursor.getFloat(0);
	   }
       Postal_Constant.rate_insured=value;
	}
	/**
	 * condition is pasted in after "where" as raw SQL; steps 2, 5, 6, 7 and 10 write certified,
	 * receipt1, receipt2, COD and registered, and 0 is stored when nothing matches.
	 */
	public void GetSS_Rate(String table_name,int step,String condition)
	{	
       String sql="Select rate From MAIN.["+table_name+"] where "+condition;
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   float value=0.0F;
	   if(cursor.getCount()>0)
	   {
		   cursor.moveToFirst();
		   value=cursor.getFloat(0);
	   }
	   switch (step) {
		case 2:
			   Postal_Constant.rate_certified=value;
			   break;
		case 5:
			   Postal_Constant.rate_receipt1=value;
			   break;
		case 6:
			   Postal_Constant.rate_receipt2=value;
			   break;
		case 7:
			   Postal_Constant.rate_cod=value;
			   break;
			   case 10:
				   Postal_Constant.rate_registered=value;
				   break;
		default:
			break;
		}
	}
	/**
	 * condition follows the table name directly, so it has to carry its own "where" to filter;
	 * without it the first row's [to] is used.
	 */
	public void GetMax_Amount(String table_name, int step,String condition)
	{
		 String sql="Select [to] From MAIN.["+table_name+"] "+condition;
		 Cursor cursor=sqlhelp.RawQuery(sql, null);
		 float value=0.0F;
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 value=cursor.getFloat(0);
		 }
		 switch (step) {
		case 3:
			Postal_Constant.max_CodAmount=value;
			break;
		case 4:
			Postal_Constant.max_InsuredAmount=value;
		default:
			break;
		}
	}
	/**
	 * Returns the first row's str_field as a float, or 0 when nothing matches; condition brings
	 * its own "where".
	 */
	public float GetSingleValue(String tablename,String condition,String str_field)
	{
	   String sql="Select ["+str_field+"] From MAIN.["+tablename+"] "+condition;
	   float value=0.0F;
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   if(cursor.getCount()>0)
	   {
		 cursor.moveToFirst();
		 value=cursor.getFloat(0);
	   }
	   return value;
	}
	/**
	 * Fills weight_rate and rate_weight the same way as GetDataByZIP.
	 */
	public void GetDataFromDB(String tablename,String condition_field)
	{
		String sql="Select "+condition_field+" From MAIN.["+tablename+"]";
		Cursor cursor=sqlhelp.RawQuery(sql, null);
		int data_count=cursor.getCount();
		if(data_count>0)
		{
			Postal_Constant.weight_rate=new float[data_count];
			Postal_Constant.rate_weight=new float[data_count];
			cursor.moveToFirst();
			int i=0;
			while (!cursor.isAfterLast())
			{
				Postal_Constant.weight_rate[i]=cursor.getFloat(0);
				Postal_Constant.rate_weight[i]=cursor.getFloat(1);
				i++;
				cursor.moveToNext();
			}
		}
	}
	/**
	 * Passes the caller's SQL and arguments straight through, and the caller owns the returned
	 * cursor.
	 */
	public Cursor GetCountry(String sql,String[] args)
	{
		return sqlhelp.RawQuery(sql, args);
	}
	/**
	 * Matches the English name without regard to case and copies the eight group columns in select
	 * order into value_country 0 to 7, so 0 is EMI, 1 PMI, 2 GXG, 5 FCMI and 7 ENV. If no row is
	 * found it returns false and leaves the array's earlier values in place.
	 */
	public boolean GetCountry_Data(String name)
	{
		 String sql="Select EMI_group,PMI_group,GXG_group,PMI_INSURE,PMI_MAX,FCMI_group,EXPR_MAX,ENV_group From MAIN.[tblCountries] where ENGLISH=? COLLATE NOCASE";
		 Cursor cursor=sqlhelp.RawQuery(sql, new String[]{name});
		 if(Postal_Constant.value_country==null)
		 Postal_Constant.value_country=new int[8];
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 for(int i=0;i<Postal_Constant.value_country.length;i++)
			 {
				 Postal_Constant.value_country[i]=cursor.getInt(i);
			 }
			 cursor.close();
			 return true;
		 }
		 cursor.close();
		 return false;
	}
	/**
	 * Does the same lookup as the name overload, but by the numeric NBR key.
	 */
	public boolean GetCountry_Data(int cityid)
	{
		 String sql="Select EMI_group,PMI_group,GXG_group,PMI_INSURE,PMI_MAX,FCMI_group,EXPR_MAX,ENV_group From MAIN.[tblCountries] where NBR="+cityid+" COLLATE NOCASE";
		 Cursor cursor=sqlhelp.RawQuery(sql, null);
		 if(Postal_Constant.value_country==null)
		 Postal_Constant.value_country=new int[8];
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 for(int i=0;i<Postal_Constant.value_country.length;i++)
			 {
				 Postal_Constant.value_country[i]=cursor.getInt(i);
			 }
			 return true;
		 }
		 return false;
	}
	/**
	 * rate_Flat slot 0 takes the envelope rate, and slots 1 to 3 take rate, rateregular and
	 * ratelarge from the first PriorityBox row.
	 */
	public void GetRate_FlatEnv()
	{
		 String sql="Select rate From MAIN.[PriorityEnv]";
		 Cursor cursor=sqlhelp.RawQuery(sql, null);
		 if(Postal_Constant.rate_Flat==null)
		 Postal_Constant.rate_Flat=new float[4];
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 Postal_Constant.rate_Flat[0]=cursor.getFloat(0);
		 }
		 cursor.close();
		 sql="Select rate,rateregular,ratelarge From MAIN.[PriorityBox]";
		 cursor=sqlhelp.RawQuery(sql, null);
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 Postal_Constant.rate_Flat[1]=cursor.getFloat(0);
			 Postal_Constant.rate_Flat[2]=cursor.getFloat(1);
			 Postal_Constant.rate_Flat[3]=cursor.getFloat(2);
		 }
		 cursor.close();
	}
	/**
	 * Stores the first ExpressMailEnv rate in rate_other and leaves it unchanged if the table is
	 * empty.
	 */
	public void GetRate_Other()
	{
		 String sql="Select rate From MAIN.[ExpressMailEnv]";
		 Cursor cursor=sqlhelp.RawQuery(sql, null);
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 Postal_Constant.rate_other=cursor.getFloat(0);
		 }
	}
	/**
	 * condition goes unquoted after "country=", so callers pass a group number as a string;
	 * rate_other keeps its old value when no row matches.
	 */
	public void GetIntlFlatRates(String tablename,String condition_field,String condition)
	{
       String sql="Select "+condition_field+" From MAIN.["+tablename+"] where country="+condition;
	   Cursor cursor=sqlhelp.RawQuery(sql, null);
	   if(cursor.getCount()>0)
	   {
		   cursor.moveToFirst();
		   Postal_Constant.rate_other=cursor.getFloat(0);
	   }
	}
	public void GetDataByCountry(String tablename,String condition_field)
	{
		String sql="Select "+condition_field+" From MAIN.["+tablename+"]";
		Cursor cursor=sqlhelp.RawQuery(sql, null);
		int data_count=cursor.getCount();
		if(data_count>0)
		{
			Postal_Constant.weight_rate=new float[data_count];
			Postal_Constant.rate_weight=new float[data_count];
			cursor.moveToFirst();
			int i=0;
			while (!cursor.isAfterLast())
			{
				Postal_Constant.weight_rate[i]=cursor.getFloat(0);
				Postal_Constant.rate_weight[i]=cursor.getFloat(1);
				i++;
				cursor.moveToNext();
			}
		}
	}
	/**
	 * The LIKE match is used only when the name is "Canada", in any case, and a row was found.
	 * Every other name, or Canada with no row, reads the "Others" row, so "Mexico" gets the Others
	 * rate even if a Mexico row exists.
	 */
	public void GetDataByCountry(String tablename,String table_field,String condition)
	{	
	   String sql="Select "+table_field+" From MAIN.["+tablename+"] where country like ? COLLATE NOCASE";
	   Cursor cursor=sqlhelp.RawQuery(sql, new String[]{"%"+condition+"%"});
	   int data_count=cursor.getCount();
	   if(condition.equalsIgnoreCase("Canada")&&data_count>0)
	   {
		   cursor.moveToFirst();
		   Postal_Constant.rate_other=cursor.getFloat(0);
	   }
	   else
	   {
		   sql="Select "+table_field+" From MAIN.["+tablename+"] where country='"+"Others"+"' COLLATE NOCASE";
		   cursor.close();
		   cursor=sqlhelp.RawQuery(sql, null);
		   if(cursor.getCount()>0)
		   {
			   cursor.moveToFirst();
			   Postal_Constant.rate_other=cursor.getFloat(0);
		   }
	   }
	   cursor.close();
	}
	
	/**
	 * Returns true when the ZIP appears at least once in tblInvalidZIP.
	 */
	public boolean ISInvalidZIP(int zip)
	{
		String sql="Select * From MAIN.[tblInvalidZIP] where zip="+zip;
		Cursor cursor=sqlhelp.RawQuery(sql, null);
		int count=cursor.getCount();
		cursor.close();
		if(count>0)
			return true;
		else
			return false;
	}
	public void DeleteZIP()
	{
		sqlhelp.Delete("tblInvalidZIP", null, null);
	}
	/**
	 * Inside one transaction this empties tblZipZone, sets the origin ZIP and inserts each list
	 * entry. Any exception skips setTransactionSuccessful, so endTransaction rolls everything back
	 * and the method returns false.
	 */
	public boolean AddZIPCode(ArrayList<ZIPCode> ZIPLists,int zip)
	{
		sqlhelp.database.beginTransaction();
		boolean isTrue=true;
		try
		{
			sqlhelp.database.execSQL("Delete From MAIN.[tblZipZone]");
			sqlhelp.database.execSQL("update MAIN.[tblOriginzip] set zip="+zip);
			for(int i=0;i<ZIPLists.size();i++)
			{
				ZIPCode zipcode=ZIPLists.get(i);
				sqlhelp.database.execSQL("insert into tblZipZone(zip,zone) values(?,?)", new Object[]{zipcode.GetZIP(),zipcode.GetZipArea()});
			}
			sqlhelp.database.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			isTrue=false;
		}finally
		{
			sqlhelp.database.endTransaction();
		}
		return isTrue;
	}
	/**
	 * Returns 0 when tblOriginzip has no row.
	 */
	public int GetOriginZip()
	{
		 String sql="Select zip From MAIN.[tblOriginzip] Limit 1";
		 Cursor cursor=sqlhelp.RawQuery(sql, null);
		 int zip=0;
		 if(cursor.getCount()>0)
		 {
			 cursor.moveToFirst();
			 zip=cursor.getInt(0);
		 }
		 return zip;
	}
	
	
	/**
	 * index picks a value_country group. Indexes 2, 3 and 6 read the flat rate and 4 reads
	 * ratelarge, by ENV_group, which they set as area_country before returning. Group 0, or an
	 * unlisted index, loads nothing and leaves the arrays as they were. The rate tables have one
	 * column per group, so group 3 selects "wt,[3]".
	 */
	public void GetService_Rate(String name,int index)
	{	
	   int area_country=0;
	   switch(index)
	   {
	   case 1:area_country=Postal_Constant.value_country[1];break;
	   case 2:
	   case 3:
	   case 6:
		   Postal_Constant.area_country=Postal_Constant.value_country[7];
		   GetIntlFlatRates(name,"rate",Integer.toString(Postal_Constant.value_country[7]));return;
	   case 4:
		 Postal_Constant.area_country=Postal_Constant.value_country[7];
		 GetIntlFlatRates(name,"ratelarge",Integer.toString(Postal_Constant.value_country[7]));return;
	   case 5:area_country=Postal_Constant.value_country[0];break;
	   case 7:area_country=Postal_Constant.value_country[2];break;
	   }
	   // Indexes 1, 5 and 7 reach this point with the PMI, EMI or GXG group; index 5 with group 3
	   // loads "wt,[3]".
	   Postal_Constant.area_country=area_country;
	   if(area_country!=0)
		   GetDataByCountry(name,"wt,["+area_country+"]");
	}
	/**
	 * Picks the table from Postal_Constant.service_selected instead of a parameter, and sets both
	 * areas_country and area_country to the chosen group.
	 */
	public void GetService_Rate_2(String name)
	{
		 int area_country=0;
		 String tablename=null;
		 switch(Postal_Constant.service_selected)
		 {
		    case 1:
		    	    // A flag_1sclass other than 1, 2 or 3 leaves tablename null.
		    	    if(Postal_Constant.flag_1sclass==1)
		    	    tablename="FCMILtr";
		    	    else if(Postal_Constant.flag_1sclass==2)
		    	    tablename="FCMIFlat";
		    	    else if(Postal_Constant.flag_1sclass==3)
		    	    tablename="FCMIPack";
		    	    area_country=Postal_Constant.value_country[5];break;
		    case 2:tablename="PriorityIntl";area_country=Postal_Constant.value_country[1];break;
		    // Services 3, 4 and 7 share the ENV group and load one flat "rate" into rate_other
		    // instead of a weight table.
		    case 3:
		    case 4:
		    case 7:
		    	     if(Postal_Constant.service_selected==3)
		    	     {
		    	    	 tablename="PriorityIntlEnv";
		    	    	 area_country=Postal_Constant.value_country[7];
		    	     }
		    	     else if(Postal_Constant.service_selected==4)
		    	     {
		    	    	 tablename="PriorityIntlBox";
		    	    	 area_country=Postal_Constant.value_country[7];
		    	     }
		    	     else if(Postal_Constant.service_selected==7)
		    	     {
		    	    	 tablename="EMIEnv";
		    	    	 area_country=Postal_Constant.value_country[7];
		    	     }
		    	     Postal_Constant.areas_country=area_country;
		    	     Postal_Constant.area_country=area_country;
		  	         if(area_country!=0)
		  	         GetIntlFlatRates(tablename,"rate",Integer.toString(area_country));
		  	         return;
		    // Service 5 reads the same box table as service 4, but takes the ratelarge column.
		    case 5:tablename="PriorityIntlBox";
		    	   area_country=Postal_Constant.value_country[7];
		    	   Postal_Constant.areas_country=area_country;
		    	   Postal_Constant.area_country=area_country;
		   	       if(area_country!=0)
		   	       GetIntlFlatRates(tablename,"ratelarge",Integer.toString(area_country));
		   	       return;
		    case 6:tablename="EMI";area_country=Postal_Constant.value_country[0];break;
		    case 8:tablename="GXG";area_country=Postal_Constant.value_country[2];break;
		 }
		 Postal_Constant.areas_country=area_country;
		 Postal_Constant.area_country=area_country;
		 if(area_country!=0)
		 {
			 // The First-Class tables keep weight in a wtoz column, while the others use wt.
			 if(Postal_Constant.service_selected==1)
				 GetDataByCountry(tablename,"wtoz,["+area_country+"]");
			 else
				 GetDataByCountry(tablename,"wt,["+area_country+"]");
	     }
	}
	/**
	 * Returns an empty string if the database fails to open or RateVersion has no row.
	 */
	public String GetDBVersion()
	{
		String version="";
		String sql="Select Description From MAIN.[RateVersion]";
		if(OpenDB())
		{
			Cursor cursor=sqlhelp.RawQuery(sql, null);
			if(cursor.getCount()>0)
			{
				cursor.moveToFirst();
				version=cursor.getString(0);
			}
			cursor.close();
			CloseDB();
		}
		return version;
	}
}
