/*
 * Walks a connected scale through calibration over a Bluetooth socket. The save button checks the
 * capacity and builds a parameter command from it and three spinner choices. It then starts a
 * background thread that writes commands and counts one-second ticks through numbered steps. The
 * thread posts messages to a handler on the main thread, which shows dialogs and sets step to 10
 * to park the thread. Each dialog's OK button, chosen by type_diainfo, sends the next command and
 * sets the step that resumes the thread. The fields step, wait_number and flag_thread are shared
 * by both threads.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;

public class CalActivity extends Activity {
	
	String str_command, bt_address ;
	String strcmd_setparameter;
	byte[] send_command;
	EditText capacity;
	Spinner s1, s2, s3;
	/**
	 * dot is the number of decimal places (0-4), division the scale increment, cal_point the
	 * number of calibration weights, and calweight_eachpoint the grams added per point.
	 */
	int dot=0, step=0, division, cal_point, calweight_eachpoint;
	int cal_division=0;
	Button btnsave;
	ProgressDialog pro_dia;
	/**
	 * Cleared to end CalibrateThread's loop; a failed write, the final step and onDestroy each
	 * clear it.
	 */
	boolean flag_thread=true;
	AlertDialog.Builder dia_info;
	OutputStream outputstream;
	BluetoothAdapter btAdapt;
	/**
	 * 1-based index of the calibration weight being recorded; it goes past cal_point when
	 * calibration ends.
	 */
	int finish_point=1;
	TableLayout layout_1;
	TextView cal_mess, str_calstep;
	LinearLayout layout_2;
	
	/**
	 * Standard Bluetooth Serial Port Profile service UUID.
	 */
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_cal);
			
			//define layout 1 containing SPINNER and widgets
			layout_1 = (TableLayout) findViewById(R.id.calstep_1);
			layout_2 = (LinearLayout) findViewById(R.id.layout2);
			str_calstep = (TextView) findViewById(R.id.cal_lab3);
			cal_mess = (TextView) findViewById(R.id.cal_mess);
			
			//Spinner code for setting number of decimal
			s1=(Spinner) findViewById(R.id.spinner_dot);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cal_dot, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        s1.setAdapter(adapter);
	        
	        //Spinner code for setting weight division
	        s2=(Spinner) findViewById(R.id.spinner_division);
	        adapter = ArrayAdapter.createFromResource(this, R.array.cal_division, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        s2.setAdapter(adapter);
	        
	        //Spinner for setting number of calibration points
	        s3=(Spinner) findViewById(R.id.spinner_point);
	        adapter = ArrayAdapter.createFromResource(this, R.array.cal_point, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        s3.setAdapter(adapter);
	        
	         // get values
	        capacity=(EditText) findViewById(R.id.edit_capacity);
			
	        btnsave=(Button) findViewById(R.id.btn_save);
			btnsave.setOnClickListener(setCalParameters);
	                
		}
		
		// read the capacity and spinner settings, then start the calibration
	    View.OnClickListener setCalParameters = new View.OnClickListener()
	    {			
	    	
			@Override
			public void onClick(View v) {
				String weight = capacity.getText().toString().trim();
								
				// An empty capacity field does nothing and shows no dialog.
				if(!weight.equals(""))
				{
					// Only 1 to 9 digits pass, so the parseInt calls below get an unsigned number
					// that fits in an int.
					if(!weight.matches("^[0-9]{1,9}$"))
					{
						AlertDialog.Builder dia_error=new AlertDialog.Builder(CalActivity.this);
						dia_error.setTitle("Data Format Error");
						dia_error.setMessage("The capacity value must be a number of at most 9 digits.");
						dia_error.setPositiveButton("OK", null);
						dia_error.show();
					}
					else
					{
						//convert selected decimal places to integer format
						switch((int) s1.getSelectedItemId())
						{
						// Item ids outside 0-4 leave dot at its previous value.
						case 0:		dot=0;		break;
						case 1:		dot=1;		break;
						case 2:		dot=2;		break;
						case 3:		dot=3;		break;
						case 4:		dot=4;		break;
						}
						
						//convert selected division to integer format
						division = Integer.parseInt(s2.getSelectedItem().toString());
												
						//convert selected calibration points to integer format
						cal_point = Integer.parseInt(s3.getSelectedItem().toString());
											
						// Integer division drops the remainder: capacity 1000 with 3 points gives
						// 333 g per point.
						calweight_eachpoint= Integer.parseInt(weight)/cal_point;
						
						//convert the capacity weight to division wt scale
						switch(dot)
						{
						// Expresses capacity in divisions with dot implied decimals: capacity
						// 3000, dot 1, division 5 gives 30000/5 = 6000.
						case 0:		cal_division=Integer.parseInt(weight)/division;		break;
						case 1:		cal_division=(Integer.parseInt(weight)*10)/division;	break;
						case 2:		cal_division=(Integer.parseInt(weight)*100)/division;	break;
						case 3:		cal_division=(Integer.parseInt(weight)*1000)/division;	break;
						case 4:		cal_division=(Integer.parseInt(weight)*10000)/division;	break;
						}
						
						String str_cal_division=cal_division+"";
						
						//if the length of division weight greater than 6 digits, show info
						StringBuilder str_addzero = new StringBuilder();

						// A count longer than six digits cannot fit the fixed-width field, so no
						// command is sent and no thread starts.
						if(str_cal_division.length()>6)
						{
							dia_info=new AlertDialog.Builder(CalActivity.this);
					  		dia_info.setTitle("Parameter Error");
					  		dia_info.setMessage("There was an error in setting the calibration parameters.");
					  		dia_info.setPositiveButton("OK", null);
					  		dia_info.show();
							
						}
						else
						{
							int len=str_cal_division.length();
							if(len<6)
							{
								// Left-pads with zeros to six digits; the string is not reassigned
								// inside the loop, so exactly 6-len zeros are added.
								for(int a=0; a<(6-str_cal_division.length()); a++)
								{
									str_addzero.append(0);
								}
								str_cal_division = str_addzero.toString()+str_cal_division;
							}
							
							// Continuing the example, 6000 pads to 006000 and the command becomes
							// m00600051 (count, then division 5, then dot 1).
							strcmd_setparameter="m"+str_cal_division+division+dot;
							 
					      	pro_dia=new ProgressDialog(CalActivity.this);
					      	pro_dia.setTitle("Saving Calibration Data");
					      	pro_dia.setMessage("Now saving calibration parameters. Please wait...");
					      	pro_dia.show();
							
					      	// Both counters must be reset so the thread begins at step 0 and sends
					      	// on its first tick; a failed write has stopped the earlier thread.
					      	wait_number=0;
							step=0;
							flag_thread=true;
							new CalibrateThread().start();
							
						}
					}
				}
				
			}//end of onClick() method
	    }; ///end of setCalParameters
	    
	    /**
	     * Runs one pass per wait_time milliseconds. Steps 0 and 1 send the parameter and
	     * point-count commands and wait three ticks each, and step 3 waits three ticks before
	     * asking to clear the platform. Steps 5 and 6 wait at least four ticks; step 6 first sends
	     * c plus the current point. Steps 2, 4 and 10 have no case, so the thread only sleeps
	     * until a dialog button changes step.
	     */
	    class CalibrateThread extends Thread {
			public void run() {
				while(flag_thread) {
					switch(step)
					{
					case 0:
						// The command goes out only on the first tick of a step; later ticks just
						// count.
						if(wait_number==0){WriteCommand(strcmd_setparameter);}
						wait_number++;
						if(wait_number==3)
						{
							step=1;
							wait_number=0;
						}
						break;
					case 1:
						if(wait_number==0){WriteCommand("cn"+cal_point);}
						wait_number++;
						if(wait_number==3)
						{
							wait_number=0;
							step=2;
							// obtainMessage leaves what at 0, so the handler branches on step, now
							// 2.
							handler.sendMessage(handler.obtainMessage());
						}
						break;
					
					case 3:
						wait_number++;
						if(wait_number==3)
						{
							wait_number=0;
							step=4;
							handler.sendMessage(handler.obtainMessage());
						}
						break;
					case 5:
						wait_number++;
						// Unlike steps 0-3, this keeps posting on every tick until the handler
						// resets wait_number and parks the step.
						if(wait_number>=4)
						{
							handler.sendMessage(handler.obtainMessage());
						}
						break;
					case 6:
						if(wait_number==0){WriteCommand("c"+finish_point);}
						wait_number++;
						if(wait_number>=4)
						{
							handler.sendMessage(handler.obtainMessage());
						}
						break;
						
					}

					try {
						Thread.sleep(wait_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} //close while loop
			} //close run() method
		} //close the thread
		
		/**
		 * Tick length in milliseconds, and the tick count within the current step.
		 */
		int wait_time=1000,wait_number;
		/**
		 * Records which dialog is open so btnSave_ok knows which step follows its OK button.
		 */
		int type_diainfo=0;
		/**
		 * Created when the activity is constructed, so handleMessage runs on the main thread and
		 * may change views and show dialogs.
		 */
		Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
					// A what of -1 comes from a failed write, which has already cleared
					// flag_thread, so only the error dialog is needed.
					if(msg.what==-1)
					{
						pro_dia.dismiss();
						dia_info=new AlertDialog.Builder(CalActivity.this);
						dia_info.setTitle("Calibration Error");
						dia_info.setMessage("The scale did not take the calibration command. Please check the connection and try again.");
						dia_info.setPositiveButton("OK", null);
						dia_info.show();
						return;
					}
					switch(step)
					{
					case 2:
						pro_dia.closeOptionsMenu();
				      	pro_dia.dismiss();
				      	
						type_diainfo=1;
						dia_info=new AlertDialog.Builder(CalActivity.this);
						dia_info.setTitle("Success");
						dia_info.setMessage("Calibration parameters were successfully set.");
						dia_info.setCancelable(false);
				  		dia_info.setPositiveButton("OK", btnSave_ok);
				  		dia_info.show();
				  		// Step 10 matches no case in the thread, which parks it until OK is
				  		// pressed.
				  		step=10;
						break;
						
					case 4:
						type_diainfo=2;
						dia_info=new AlertDialog.Builder(CalActivity.this);
				  		dia_info.setTitle("Calibration");
				  		dia_info.setMessage("Remove any weight from the platform then click 'OK' to continue.");
				  		dia_info.setCancelable(false);
				  		dia_info.setPositiveButton("OK", btnSave_ok);
				  		dia_info.show();
				  		step=10;
						break;
					case 5:
						if(wait_number>=4)
						{
							type_diainfo=3;
							dia_info=new AlertDialog.Builder(CalActivity.this);
							dia_info.setTitle("Calibration");
							dia_info.setMessage("Put "+calweight_eachpoint*finish_point+" (g) weight on the platform. Then click 'OK' to continue.");
							dia_info.setCancelable(false);
							dia_info.setPositiveButton("OK", btnSave_ok);
							dia_info.show();
							wait_number=0;
							step=10;
						}
						break;
					case 6:
						if(wait_number>=4)
						{
							// Moves to the next weight: with cal_point 3, finish_point goes 1, 2,
							// 3 and calibration ends when it reaches 4.
							finish_point++;
							if(finish_point>cal_point)
							{
								str_mess.delete(0, str_mess.length());
								str_mess.append("Successful calibration!");
								cal_mess.setText(str_mess.toString());
								flag_thread=false;		
								type_diainfo=4;
								// Sends w once all points are recorded; the OK button then sends g
								// and closes the activity.
								WriteCommand("w");
								dia_info=new AlertDialog.Builder(CalActivity.this);
								dia_info.setTitle("Information");
								dia_info.setMessage("You have successfully calibrated your Prilatec weighing scale. Click 'OK' to continue.");
								dia_info.setPositiveButton("OK", btnSave_ok);
								dia_info.show();
							}
							else
							{
								str_mess.delete(0, str_mess.length());
								// Labels continue after 1 (empty platform) and 2 (first weight):
								// finish_point 2 shows 3 and asks for 2 × calweight_eachpoint
								// grams.
								str_mess.append(" "+(finish_point+2-1)+". Please put "+calweight_eachpoint*finish_point+" (g) weight on the platform and wait...");
								cal_mess.setText(str_mess.toString());
								wait_number=0;
								// Back to step 5, so after four ticks the put-weight dialog
								// appears for this point.
								step=5;
							}
							
						}
						break;
				}
			};
		};
		
		StringBuilder str_mess = new StringBuilder();
		 /**
		  * Each OK advances the flow picked by type_diainfo. Case 1 shows the second layout and
		  * arms step 3, and case 2 zeroes the scale with z and arms step 5. Case 3 arms step 6 to
		  * record the weight, and case 4 sends g and closes.
		  */
		 DialogInterface.OnClickListener btnSave_ok= new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch(type_diainfo)
				{
				case 1:
					layout_1.setVisibility(View.GONE);
					str_calstep.setText(getString(R.string.cal_step2));
					layout_2.setVisibility(View.VISIBLE);							
					str_mess.delete(0, str_mess.length());
					str_mess.append(" 1. Please remove any item on the scale platform...");						
					cal_mess.setText(str_mess.toString());
					step=3;
					break;
				case 2:
					WriteCommand("z");
					str_mess.delete(0, str_mess.length());
					str_mess.append(" 2. Please put "+calweight_eachpoint+" (g) weight on the platform and wait...");
					cal_mess.setText(str_mess.toString());
					step=5;
					break;
				case 3:
					step=6;
					// Step 6 sends its command only while wait_number is 0, so this reset makes
					// the c command go out on the next tick.
					wait_number=0;
					break;
				case 4:
					WriteCommand("g");
					CalActivity.this.finish();
					break;
				}
			}
		 };
		 
		 
		/**
		 * The socket's output stream is fetched once and reused. A failed write stops the
		 * calibration steps and tells the user.
		 */
		private void WriteCommand(String cmd){
			
			try {
				if(outputstream==null){
					outputstream= FunctionActivity.btSocket.getOutputStream();
				}
				send_command=cmd.getBytes();
				outputstream.write(send_command);
				outputstream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				flag_thread=false;
				// Tells the handler of the failure; it dismisses the progress dialog and shows the
				// error.
				handler.sendEmptyMessage(-1);
			}
			
		}
		
		/**
		 * Byte-array form with the same stream lookup and failure handling as the string form.
		 */
		private void WriteCommand(byte[] cmd){
			
			try {
				if(outputstream==null){
					outputstream= FunctionActivity.btSocket.getOutputStream();
				}
				outputstream.write(cmd);
				outputstream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				flag_thread=false;
				handler.sendEmptyMessage(-1);
			}
			
		}

		@Override
		public void onDestroy()
		{
			// Ends the thread's loop once its current sleep finishes, so it stops writing after
			// the activity is gone.
			flag_thread=false;
			super.onDestroy();
			
		}

}
