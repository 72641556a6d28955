/*
 * Handles clicks on the special-service buttons, using a numeric tag to pick the service.
 * Postal_Constant.state_repeatclick holds one flag per service, and each branch runs only while
 * its flag is false. Direct branches fetch their fee only while the cached rate field is still 0,
 * add it to the running ss_rate, set the flag and have PostalContent show the result. Tags 1, 4, 5
 * and 7 open dialogs instead. Tags 6, 7 and 8 check the same flags as tags 1, 2 and 3.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.view.View;

final class DomSSBtnClick_Event implements View.OnClickListener {
	Context context;
	PostalDialog dialog;
	PostalContent content;
	Postal_SQLAccess sqlhelp;
	
	public DomSSBtnClick_Event(Context _context,Postal_SQLAccess _sqlhelp,
			PostalContent _content) {
		this.context=_context;
		this.dialog=new PostalDialog(_context,_sqlhelp,_content);
		this.content=_content;
		this.sqlhelp=_sqlhelp;
	}

	@Override
	public final void onClick(View v) {
		 // As in the domestic listener, a missing or non-numeric tag throws here.
		 int tag=Integer.parseInt(v.getTag().toString());
		 switch (tag) {
			case 1:			
				if (!Postal_Constant.state_repeatclick[0])
					dialog.ShowDialog(5);
				break;				
			case 2:
				if (!Postal_Constant.state_repeatclick[1]){
				// Which receipt fee applies depends on whether any of flags 0, 2, 3 or 4 is
				// already set. If so, rate_receipt2 and content 7 are used; otherwise
				// rate_receipt1, button code 9 and content 6.
				if (Postal_Constant.state_repeatclick[0]||Postal_Constant.state_repeatclick[2]||Postal_Constant.state_repeatclick[3]||Postal_Constant.state_repeatclick[4])
				{
					if (Postal_Constant.rate_receipt2==0)
						sqlhelp.GetSS_Rate("tblSpecialServices", 6, "specialnumber=5");
					Postal_Constant.ss_rate+=Postal_Constant.rate_receipt2;
					content.SetSpecialContent(7);
				}else
				{
					
					if (Postal_Constant.rate_receipt1==0)
						sqlhelp.GetSS_Rate("tblSpecialServices", 5, "specialnumber=4");
					this.content.EnableOrDisableSSBtn(9);
					Postal_Constant.ss_rate+=Postal_Constant.rate_receipt1;
					content.SetSpecialContent(6);
				}
				// Setting the flag after the fee is added makes the button add only once: a 3.0
				// fee takes ss_rate from 0 to 3.0, and a second click leaves it at 3.0.
				Postal_Constant.state_repeatclick[1]=true;
				}
				break;
			case 3:
				if (!Postal_Constant.state_repeatclick[2]){
					if (Postal_Constant.rate_certified==0)
						sqlhelp.GetSS_Rate("tblSpecialServices", 2, "specialservice='Certified'");
					this.content.EnableOrDisableSSBtn(5);
					Postal_Constant.ss_rate+=Postal_Constant.rate_certified;
					content.SetSpecialContent(8);
					Postal_Constant.state_repeatclick[2]=true;
				}
				break;
			case 4:
				if (!Postal_Constant.state_repeatclick[3])				
					dialog.ShowDialog(6);
				break;
			case 5:	
				if (!Postal_Constant.state_repeatclick[4])
					dialog.ShowDialog(7);
				break;
				
			case 6:
				// Flag 0 is the one tag 1 checks, so once this runs, tag 1 no longer opens dialog
				// 5.
				if (!Postal_Constant.state_repeatclick[0]){//registered
					if (Postal_Constant.rate_registered==0)
						sqlhelp.GetSS_Rate("tblSpecialServices", 10, "specialnumber=1");
					Postal_Constant.ss_rate+=Postal_Constant.rate_registered;
					this.content.EnableOrDisableSSBtn(14);
					Postal_Constant.state_repeatclick[0]=true;
					content.SetSpecialContent(12);
				}
				break;
			case 7:				
				if (!Postal_Constant.state_repeatclick[1]){//insured
					// This branch changes neither ss_rate nor flag 1 itself; it only chooses
					// between dialogs.
					if (Postal_Constant.service_selected==2||Postal_Constant.service_selected==4||Postal_Constant.service_selected==5)
					{
						// For services 2, 4 and 5, a value_country[3] of 0 opens dialog 11 instead
						// of 10.
						int maxweight_insured=Postal_Constant.value_country[3];
						if (maxweight_insured==0)
							dialog.ShowDialog(11);
						else 
							dialog.ShowDialog(10);
						
					}else
					 dialog.ShowDialog(10);
				}
				break;
				
			case 8:
				// Fills the same rate_receipt2 cache as tag 2, so the fee loaded first is reused
				// by both.
				if (!Postal_Constant.state_repeatclick[2]){//receipt
					if (Postal_Constant.rate_receipt2==0)
						sqlhelp.GetSS_Rate("tblSpecialServices", 6, "specialnumber=6");
					Postal_Constant.ss_rate+=Postal_Constant.rate_receipt2;
					Postal_Constant.state_repeatclick[2]=true;
					content.SetSpecialContent(14);
				}
				break;				
			default:
				break;}
		
	}
	

}
