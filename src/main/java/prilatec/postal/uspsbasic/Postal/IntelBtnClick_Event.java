/*
 * Handles clicks on the international service buttons. Tag 1 only chooses dialog 8 or 9 by weight.
 * Tags 2 to 8 set a rate table name and a weight cap in the switch, and the block after it does
 * the shared work. That work redraws the contents, records the service and toggles the buttons. It
 * then either opens CityActivity for a result, or shows content 11 and fetches the rate. The
 * constructor sets services_type to 2 and casts the context to PostalActivitys, so any other
 * context throws ClassCastException.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class IntelBtnClick_Event implements View.OnClickListener {
	Context context;
	PostalDialog dialog;
	PostalContent content;
	Postal_SQLAccess sqlhelp;
	PostalActivitys postal;
	
	public IntelBtnClick_Event(Context _context, Postal_SQLAccess _sqlhelp,PostalContent _content) {
		this.context=_context;
		this.dialog=new PostalDialog(_context,_sqlhelp,_content);
		this.content=_content;
		this.sqlhelp=_sqlhelp;
		Postal_Constant.services_type=2;
		this.postal=(PostalActivitys)_context;
	}

	@Override
	public final void onClick(View v) {
		 int tag=Integer.parseInt(v.getTag().toString());
		 String tbName=null;
		 switch (tag) {
			case 1:
				if (Postal_Constant.max_woz_letter==0)
					Postal_Constant.max_woz_letter=sqlhelp.GetSingleValue("FCMILtr", "order by wtoz desc  Limit 1", "wtoz");
				if (Postal_Constant.max_woz_firstclass==0)
					Postal_Constant.max_woz_firstclass=sqlhelp.GetSingleValue("FCMIFlat", "order by wtoz desc  Limit 1", "wtoz");
				// Only the letter limit decides between the two dialogs here.
				if (Postal_Constant.scaleweight_oz>Postal_Constant.max_woz_letter)
					dialog.ShowDialog(9);
				else 
					dialog.ShowDialog(8);
				break;
			case 2:
				tbName="PriorityIntl";
				Postal_Constant.type_weight=2;
				// When value_country is null or empty, allow_maxweight keeps whatever an earlier
				// selection left in it.
				if (Postal_Constant.value_country!=null&&Postal_Constant.value_country.length>0)
				Postal_Constant.allow_maxweight=Postal_Constant.value_country[4];
				break;
			case 3:
				tbName="PriorityIntlEnv";
				Postal_Constant.type_weight=2;
				Postal_Constant.allow_maxweight=4.0f;
				break;
			case 4:
				tbName="PriorityIntlBox";
				Postal_Constant.type_weight=2;
				Postal_Constant.allow_maxweight=20.0f;
				break;
			// Tags 4 and 5 share the table and the 20 cap; they differ only in the tag passed to
			// SetIntelContents and GetService_Rate.
			case 5:
				tbName="PriorityIntlBox";
				Postal_Constant.type_weight=2;
				Postal_Constant.allow_maxweight=20.0f;
				break;
			case 6:
				tbName="EMI";
				Postal_Constant.type_weight=2;
				Postal_Constant.rate_other=18.3f;
				if (Postal_Constant.value_country!=null&&Postal_Constant.value_country.length>0)
					Postal_Constant.allow_maxweight=Postal_Constant.value_country[6];
				break;
			case 7:
				tbName="EMIEnv";
				Postal_Constant.type_weight=2;
				Postal_Constant.allow_maxweight=20.0f;
				break;
			case 8:
				tbName="GXG";
				Postal_Constant.type_weight=2;
				// The null check comes first so a missing country name falls through to the 70 cap
				// instead of throwing.
				if(Postal_Constant.name_country!=null&&Postal_Constant.name_country.equalsIgnoreCase("ANDORRA"))
					Postal_Constant.allow_maxweight=4.0f;
				else
					Postal_Constant.allow_maxweight=70.0f;
				break;
			default:
				break;}
		// Tags outside 1 to 8 also enter this block, with tbName still null.
		if (tag!=1)
		{
		
				content.SetIntelContents(tag);
				Postal_Constant.service_selected=tag;
				if (tag==3)
					this.content.EnableOrDisableSSBtn(12);
				else
					this.content.EnableOrDisableSSBtn(13);
				
				// With no country data, or areas_country at 0, CityActivity is started with
				// request code 221 and no rate is fetched on this path.
				if(Postal_Constant.value_country==null)
				{
					Intent cityintent=new Intent(context, CityActivity.class);
					postal.startActivityForResult(cityintent, 221);
				}else{
					if(Postal_Constant.areas_country==0)
					{
					Intent cityintent=new Intent(context, CityActivity.class);
					postal.startActivityForResult(cityintent, 221);
					}else
					{
						content.SetSpecialContent(11);
						// The rate index is one below the tag, e.g. tag 6 passes 5 with table EMI.
						sqlhelp.GetService_Rate(tbName, tag-1);	
					}
				}		
       }
		
	}

	
}
