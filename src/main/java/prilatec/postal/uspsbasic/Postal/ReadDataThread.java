/*
 * Runs a polling loop on a background thread, driven by handle.step_thread, which this loop and
 * the PostalHandle side both change. Every wait milliseconds it acts on the current step: it sends
 * 3-byte commands to the Bluetooth socket in FunctionActivity.btSocket, copies recognised reply
 * frames into handle.real_Buf and posts message codes to the handler. Clearing isRecording stops
 * the loop, and any exception ends the thread.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.os.Message;

import prilatec.postal.uspsbasic.FunctionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadDataThread extends Thread{
	public boolean isRecording;
	InputStream btInput;
	OutputStream outputstream;
	byte[] btBuf;
	Message handmsg;
	/**
	 * Sleep between passes in milliseconds; step 2 lowers it to 10, step 6 sets 30 and step 9
	 * restores 100.
	 */
	public int wait=100;
	public int waitnum=0;
	/**
	 * Only byte 2 changes from one command to the next.
	 */
	byte[] cmd_send=new byte[]{0x07,0x00,0x00};
	PostalHandle handle;
	Context context;
	boolean need_sendcmd;
	
	public ReadDataThread(Context _context,PostalHandle _handle)
	{
		this.context=_context;
		this.handle=_handle;
		this.isRecording=true;
	}
	public void run()
	{
		try
		{
			while (isRecording) 
			{
				switch(handle.step_thread)
				{
				    	// The first pass only counts; each later pass posts message 0x01.
				    	case 0:
				    		if(waitnum>=1)
				    		{
				    			handmsg=handle.obtainMessage();
				    			handmsg.what=0x01;
				    			handle.sendMessage(handmsg);
				    		}
				    		waitnum++;
				    		break;
				    	case 1:
				    		handmsg=handle.obtainMessage();
				    		handmsg.what=0x02;
				    		handle.sendMessage(handmsg);
				    		break;
				    	// Counting on from waitnum as earlier steps left it, a reply is sent on
				    	// each pass once the count reaches 10. After it passes 13, polling speeds
				    	// to 10 ms in step 3; starting from 0, that is five replies.
				    	case 2:
				    		waitnum++;
				    		if(waitnum>=10)
				    		{
							   cmd_send[2]=0x01;
							   WriteCommand(cmd_send);//Reply to mobile
				    		}
				    		if(waitnum>13)
				    		{
				    			wait=10;
				    			handle.step_thread=3;
				    		    waitnum=0;
				    		}
				    		break;
				    	// Reads everything available and looks for a frame that starts with 0x03
				    	// and has 0x52 or 0x5b two bytes later. It checks offset 0 first and then
				    	// scans each offset, and posts 0x04 whenever bytes arrived, even if no
				    	// frame matched.
				    	case 3:
				    		if(btInput!=null)
				    		{
					    		 int len=btInput.available();
					    		 if(len!=0)
					    		 {
									 btBuf=new byte[len];
									 btInput.read(btBuf);
									 if(len>=8)
									 {
										if(btBuf[0]==0x03&&((btBuf[2]&0xff)==0x52||(btBuf[2]&0xff)==0x5b))
											System.arraycopy(btBuf, 0, handle.real_Buf, 0, handle.real_Buf.length);
										else
										{
											for(int i=0;i<len;i++)
											{
												if((i+7)<=len&&btBuf[i]==0x03&&((btBuf[i+2]&0xff)==0x52||(btBuf[i+2]&0xff)==0x5b))
												{
													System.arraycopy(btBuf, i, handle.real_Buf, 0, handle.real_Buf.length);
													break;
												}
											}
										}
									 }

									 handmsg=handle.obtainMessage();
						   		     handmsg.what=0x04;
						   		     handle.sendMessage(handmsg);
					    		 }
				    		}
				    		else 
							{
			                   // The input stream is fetched on the first pass, and reading begins
			                   // on the next one.
			                   btInput=FunctionActivity.btSocket.getInputStream();	                   
							}
				    		break;
				    	// Sends 0x0f on two passes, then moves to step 5.
				    	case 4:
				    		cmd_send[2]=0x0f;
				    		WriteCommand(cmd_send);//battery query
				    		waitnum++;
				    		if(waitnum>=2)
				    		{
				    			waitnum=0;
				    			handle.step_thread=5;
				    		}
				    		break;
				    	// Sends 0x7d on each pass until a frame with 0xff at byte 2 arrives, then
				    	// posts 0x05 and leaves the next step to the handler; it uses the stream
				    	// obtained in step 3.
				    	case 5:
				    		cmd_send[2]=0x7d;
				    		WriteCommand(cmd_send);//battery query
				    		 int len=btInput.available();
							 if(len!=0)
							 {
								 btBuf=new byte[len];
								 btInput.read(btBuf);//Receive feedback
								 if(len>=8&&btBuf[0]==0x03&&(btBuf[2]&0xff)==0xff)
								 {
									 System.arraycopy(btBuf, 0, handle.real_Buf, 0, handle.real_Buf.length);//Correct feedback
									 waitnum=0;
									 handmsg=handle.obtainMessage();
						    		 handmsg.what=0x05;
									 handle.sendMessage(handmsg);
								 }
							 }
				    		break;
				    	case 6:
				    		cmd_send[2]=0x01;
							WriteCommand(cmd_send);//Reply to mobile
							wait=30;
							handle.step_thread=3;
				    		break;
				    	// Steps 7 and 8 send tare 0x72 or zero 0x71, then step 6 replies 0x01 and
				    	// goes back to reading at 30 ms.
				    	case 7:
				    		cmd_send[2]=0x72;
							WriteCommand(cmd_send);//tare
							handle.step_thread=6;
				    		break;
				    	case 8:
				    		cmd_send[2]=0x71;
							WriteCommand(cmd_send);//zero
							handle.step_thread=6;
				    		break;
				    	case 9:
							waitnum=0;
							wait=100;
							handle.step_thread=4;
							break;
				}
				Thread.sleep(wait);
			} 
		} 
		catch(Exception e) 
		{ 
			e.printStackTrace();
		} 
	}
	/**
	 * Fetches the output stream once, the first time it is needed; IO errors are printed and
	 * swallowed so the loop keeps running.
	 */
	private void WriteCommand(byte[] cmd)
	{
		try {
			if (outputstream == null) 
		           {
		        	   outputstream = FunctionActivity.btSocket.getOutputStream();
		           }
			outputstream.write(cmd);
			outputstream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
