/*
 * Lists the settings entries from the seeting_item array resource and opens the screen that
 * matches the tapped position.
 */
package prilatec.postal.uspsbasic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Setting_lst extends ListActivity{
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this, R.array.seeting_item, R.layout.layout_lst);
		this.setListAdapter(adapter);
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// Position 1 opens Scale_Config and position 2 opens CalActivity; position 0 and any other
		// position do nothing.
		switch(pos){
		case 1:
			Intent myintent=new Intent();
			myintent.setClass(this, prilatec.postal.uspsbasic.Scale_Config.class);
			startActivity(myintent);
			break;
		case 2:
			Intent myintent2=new Intent();
			myintent2.setClass(this, CalActivity.class);
			startActivity(myintent2);
			break;
		
		}
	}

}
