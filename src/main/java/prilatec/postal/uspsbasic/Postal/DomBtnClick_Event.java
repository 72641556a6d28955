/*
 * Handles clicks on the domestic service buttons. The zone button opens dialog 3. Every other
 * button carries a numeric tag from 1 to 8 that picks a service. Each service branch writes shared
 * static state in Postal_Constant (selected service, weight cap, weight type) and has
 * PostalContent redraw and toggle the special-service buttons. It then either asks for a zone
 * through PostalDialog, calls GetZipArea, or loads rates through Postal_SQLAccess. Constructing
 * the listener already sets services_type to 1, whether or not a button is ever clicked.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.view.View;

import prilatec.postal.uspsbasic.R;

final class DomBtnClick_Event implements View.OnClickListener {
	Context context;
	PostalDialog dialog;
	PostalContent content;
	Postal_SQLAccess sqlhelp;
	public DomBtnClick_Event(Context _context, Postal_SQLAccess _sqlhelp,PostalContent _content) {
		this.context=_context;
		this.dialog=new PostalDialog(_context,_sqlhelp,_content);
		this.content=_content;
		this.sqlhelp=_sqlhelp;
		Postal_Constant.services_type=1;
		
	}
	public final void onClick(View v) {
		if (v.getId()==R.id.btn_select_zone)
			dialog.ShowDialog(3);
		else{
		 // A view without a tag throws NullPointerException here, and a non-numeric tag throws
		 // NumberFormatException; numeric tags outside 1 to 8 reach default and change nothing.
		 int id=Integer.parseInt(v.getTag().toString());
		 switch (id) {
			case 1:
			{	
				Postal_Constant.service_selected=1;
				// Both maximum weights are cached in static fields and queried only while still 0,
				// so a query returning 0 is simply repeated on each click; the letter limit only
				// considers rows with rateletters above 0.
				if (Postal_Constant.max_woz_letter==0)
					Postal_Constant.max_woz_letter=sqlhelp.GetSingleValue(
							"FirstClass", "where rateletters>0 order by wtoz desc  Limit 1",
							"wtoz");
				if (Postal_Constant.max_woz_firstclass==0)
					Postal_Constant.max_woz_firstclass=sqlhelp.GetSingleValue(
							"FirstClass", "order by wtoz desc  Limit 1",
							"wtoz");
				// Three-way split on the scale weight: e.g. with limits of 3.5 letter and 13 first
				// class, 14 oz takes this branch, 5 oz opens dialog 2, and 3 oz opens dialog 1.
				if (Postal_Constant.scaleweight_oz>Postal_Constant.max_woz_firstclass)
				{
					this.content.EnableOrDisableSSBtn(11);
					Postal_Constant.allow_maxweight=70.0f;
					// Case 8 reads this flag and shows dialog 4 instead of loading its own rate;
					// cases 2 to 7 clear it again.
					Postal_Constant.isselected_one=true;
					Postal_Constant.flag_1sclass=4;
					Postal_Constant.type_weight=2;
					this.content.SetDomContents(1);
					// A destination_zip of 0 opens dialog 3; any other value goes straight to
					// GetZipArea.
					if(Postal_Constant.destination_zip==0)
					{
						dialog.ShowDialog(3);//choose zone when enter dialog 
						
					}else
					{
						dialog.GetZipArea();
					}
					
				}else 
					if (Postal_Constant.scaleweight_oz>Postal_Constant.max_woz_letter)
					{
						dialog.ShowDialog(2);
					}else
					{
						dialog.ShowDialog(1);
					}
				break;}
			case 2:
			{  
				Postal_Constant.allow_maxweight=70.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.service_selected=2;
				Postal_Constant.type_weight=2;
				content.SetDomContents(2);
				this.content.EnableOrDisableSSBtn(2);
				if(Postal_Constant.destination_zip==0)
				{
					dialog.ShowDialog(3);//choose zone when enter dialog 
					
				}else
				{
					dialog.GetZipArea();
				}
				break;}
			case 3:
			{     
				Postal_Constant.allow_maxweight=70.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.type_weight=2;
				// Cases 3 and 4 load their whole weight and rate table and never ask for a zone or
				// call GetZipArea.
				sqlhelp.GetDataFromDB("MediaMail", "wt,rate");
				Postal_Constant.service_selected=3;
				content.SetDomContents(3);	
				this.content.EnableOrDisableSSBtn(2);
				break;
				}
			case 4:
			{
				Postal_Constant.allow_maxweight=70.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.type_weight=2;
				sqlhelp.GetDataFromDB("LibraryMail", "wt,rate");
				this.content.EnableOrDisableSSBtn(2);
				Postal_Constant.service_selected=4;
				content.SetDomContents(4);	
				break;
				}
			case 5:
			{
				Postal_Constant.allow_maxweight=70.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.type_weight=2;
				this.content.EnableOrDisableSSBtn(3);
				Postal_Constant.service_selected=5;
				content.SetDomContents(5);		
				if (Postal_Constant.destination_zip==0)
				{
					dialog.ShowDialog(3);//choose zone when enter dialog 
				}else
				{
					dialog.GetZipArea();
				}
				break;
				}
			case 6:
			{	
				// Cases 6 and 7 cap the weight at 15 instead of the 70 used by the other services.
				Postal_Constant.allow_maxweight=15.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.type_weight=2;
				this.content.EnableOrDisableSSBtn(2);
				Postal_Constant.service_selected=6;
				content.SetDomContents(6);	
				if (Postal_Constant.destination_zip==0)
				{
					dialog.ShowDialog(3);//choose zone when enter dialog 
				}else
				{
					dialog.GetZipArea();
				}
				break;
				}
			case 7:
			{
				Postal_Constant.allow_maxweight=15.0f;
				Postal_Constant.isselected_one=false;
				Postal_Constant.type_weight=2;
				this.content.EnableOrDisableSSBtn(2);
				Postal_Constant.service_selected=7;
				content.SetDomContents(7);		
				if (Postal_Constant.destination_zip==0)
				{
					dialog.ShowDialog(3);//choose zone when enter dialog 
				}else
				{
					dialog.GetZipArea();
				}
				break;
				}
			case 8:{
					if (Postal_Constant.isselected_one)//点击之后弹出的对话框
						{
							dialog.ShowDialog(4);
						}else
						{
							Postal_Constant.allow_maxweight=70.0f;
							Postal_Constant.type_weight=2;
							this.content.EnableOrDisableSSBtn(3);
							Postal_Constant.service_selected=8;
							content.SetDomContents(8);		
							// Only this path calls GetRate_Other, and it runs only when
							// isselected_one is false.
							sqlhelp.GetRate_Other();
						}
						break;
				
						}
			default:
				break;
			}
	  }		
	}
}
