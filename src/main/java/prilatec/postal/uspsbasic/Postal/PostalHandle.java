/*
 * Turns weight readings into a postage price shown on the activity's screen. handleMessage drives
 * everything. Message 2 reads the typed pound and ounce fields, and message 4 decodes an 8-byte
 * scale frame held in real_Buf. Both fill scaleweight_oz and scaleweight_lb, then GetDomesticRate
 * or GetIntelRate, chosen by Postal_Constant.services_type, looks up a rate. The rate methods read
 * and update shared static state in Postal_Constant (service, brackets, limits, first-class flag)
 * and call PostalContent and PostalDialog to adjust the screen. Messages 1 and 5 set the public
 * step_thread, and message 5 also shows the battery level.
 */
package prilatec.postal.uspsbasic.Postal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import prilatec.postal.uspsbasic.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class PostalHandle extends Handler
{
	/**
	 * Public step value written by messages 1 (to 1 or 2) and 5 (to 6); this class never reads it.
	 */
	public int step_thread = 0;

	/**
	 * Scale frame filled from outside this class: byte 2 is the unit code, byte 3 the scaling
	 * code, and bytes 4 to 7 a big-endian reading.
	 */
	byte[] real_Buf = new byte[8];
	String show_weight;
	String show_weight_oz;
	int show_weight_lb;
	/**
	 * Last displayed scale string, so the weight fields are rewritten only when the reading
	 * changes.
	 */
	String last_weight = "";
	float scaleweight_oz, scaleweight_lb;
	boolean negative;
	int weight;

	/**
	 * Prices always show two decimals, e.g. 3.5 becomes "3.50".
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	PostalActivitys postal;
	PostalContent content;
	Context context;
	PostalDialog dialog;
	Postal_SQLAccess sqlhelp;

	public PostalHandle(Context _context, PostalContent _content,
			Postal_SQLAccess _sqlhelp)
	{
		context = _context;
		// The cast requires the Context to be the PostalActivitys screen whose fields are written
		// here.
		postal = (PostalActivitys) _context;
		content = _content;
		sqlhelp = _sqlhelp;
		dialog = new PostalDialog(context, sqlhelp, content);
	}

	@Override
	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		case 1:
			// Detect the scale to determine if the program needs to query weight
			if (Postal_Constant.flag_bluetooth)
				step_thread = 2;
			else
				step_thread = 1;
			break;
		case 2:
			// Weight entered manually
			ConvertWeight();
			if (scaleweight_oz == 0 && scaleweight_lb == 0)
				postal.txt_price.setText("$0.00");
			else
			{
				if (Postal_Constant.services_type == 1)
					GetDomesticRate();
				else
					GetIntelRate();
			}
			break;
		case 4:
			// Scaling factor of the raw reading
			float div = 0;
			// An unlisted code leaves div at 0, which gives a zero weight; e.g. 0xFE with a
			// reading of 1234 gives 12.34.
			switch (real_Buf[3] & 0xFF)
			{
			case 0:
				div = 1.0F;
				break;
			case 1:
				div = 10.0F;
				break;
			case 0xFE:
				div = .01F;
				break;
			case 0xFF:
				div = .1F;
				break;
			}
			// Assembles bytes 4 to 7 big-endian, e.g. 00 00 04 D2 gives 1234.
			long real_weight = ((real_Buf[4] & 0xFF) * 256 * 256 * 256)
					+ ((real_Buf[5] & 0xFF) * 256 * 256)
					+ ((real_Buf[6] & 0xFF) * 256)
					+ (real_Buf[7] & 0xFF);
			// A leading 0xFF byte marks a negative reading; its magnitude is the 16-bit two's
			// complement of bytes 6 and 7, e.g. FF F6 gives ~0xFFF6 & 0xFFFF = 9, plus 1 = 10.
			if ((real_Buf[4] & 0xFF) == 255)
			{
				real_weight = ((real_Buf[5] & 0xFF) * 256 * 256)
						+ ((real_Buf[6] & 0xFF) * 256) + (real_Buf[7] & 0xFF);
				real_weight = ~real_weight & 0xFFFF;
				real_weight++;
				negative = true; // negative weight
			}
			else
			{
				negative = false;
			}
			ConvertWeight(real_weight, div, real_Buf[2] & 0xFF);
			if (negative)
				show_weight = "- " + show_weight;
			else
				show_weight = show_weight + "";
			// The fields are only rewritten on change, but the price below is recomputed on every
			// frame, since service settings may have changed in between.
			if (!(last_weight.equals(show_weight)))
			{
				last_weight = show_weight;

				if (negative)
					postal.edt_weight_lb.setText("-" + show_weight_lb);
				else
					postal.edt_weight_lb.setText(show_weight_lb + "");
				postal.edt_weight_oz.setText(show_weight_oz);
				// A zero or negative reading always prices at $0.00 rather than calling a rate
				// lookup.
				if (scaleweight_oz == 0
						|| show_weight.equals("0 lb 0.0 oz"))
					postal.txt_price.setText("$0.00");
				else
				{
					if (negative)
						postal.txt_price.setText("$0.00");
					else
					{
						if (Postal_Constant.services_type == 1)
							GetDomesticRate();
						else
							GetIntelRate();
					}
				}
			}
			else
			{
				if (negative)
					postal.txt_price.setText("$0.00");
				else if (Postal_Constant.services_type == 1)
					GetDomesticRate();
				else
					GetIntelRate();
			}
			break;
		case 5:
			// Byte 7 of the frame carries the battery percentage.
			int battery = real_Buf[7] & 0xFF;
			Toast.makeText(
					context,
					context.getString(R.string.str_battery) + " " + battery
							+ "%", Toast.LENGTH_LONG).show();
			step_thread = 6;
			break;
		}
	}

	// Converting to numbers, lb<->oz, keyin,etc
	private void ConvertWeight()
	{
		String str_lb = postal.edt_weight_lb.getText().toString().trim();
		String str_oz = postal.edt_weight_oz.getText().toString().trim();

		// Accepts a comma as the decimal mark, and a leading dot gets a "0" prefixed, so ".5"
		// parses as 0.5.
		str_lb = str_lb.replaceAll(",", ".");
		str_oz = str_oz.replaceAll(",", ".");

		float temp_lb = 0.0F, temp_oz = 0.0F;
		try
		{
			if (str_oz.equals(""))
				temp_oz = 0;
			else
			{
				if (str_oz.substring(0, 1).equals("."))
					str_oz = "0" + str_oz;
				temp_oz = Float.parseFloat(str_oz);
			}
			if (str_lb.equals(""))
				temp_lb = 0;
			else
			{
				if (str_lb.substring(0, 1).equals("."))
					str_lb = "0" + str_lb;
				temp_lb = Float.parseFloat(str_lb);
			}
		}
		catch (Exception ex)
		{			
			// Any parse failure leaves both temp values at 0: ounces fail before pounds are
			// parsed, and a pound failure resets ounces. The result is a zero weight and a $0.00
			// price.
			temp_oz = 0;
		}

		// Both totals are rounded half-up to two decimals, e.g. 1 lb and 8 oz gives 24.00 oz and
		// 1.50 lb.
		BigDecimal weight_oz = new BigDecimal(temp_lb * 16 + temp_oz);
		scaleweight_oz = weight_oz.setScale(2, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		BigDecimal weight_lb = new BigDecimal(temp_oz / (16) + temp_lb);
		scaleweight_lb = weight_lb.setScale(2, BigDecimal.ROUND_HALF_UP)
				.floatValue();
		// Only the typed path publishes the ounce weight to Postal_Constant.
		Postal_Constant.scaleweight_oz = scaleweight_oz;
	}

	// Convert the raw scale reading to lb/oz display values
	private void ConvertWeight(long real_weight, float div, int unit_value)
	{
		String str_weightoz;
		float weight_db;

		switch (unit_value)
		{
		case 82:// grams
			// Grams divided by 453.592 per pound, times 16, gives ounces, e.g. 1000 g gives about
			// 35.27 oz.
			float weightoz = (float) real_weight * div / (453.592F) * 16;
			str_weightoz = String.valueOf(weightoz);
			// The fraction is cut, not rounded, to one digit taken from the float's text, so 35.27
			// oz shows as "2 lb 3.2 oz".
			show_weight = (int) weightoz / 16
					+ " lb "
					+ ((int) weightoz % 16)
					+ str_weightoz.substring(str_weightoz.indexOf("."),
							str_weightoz.indexOf(".") + 2) + " oz";

			show_weight_lb = ((int) weightoz / 16);
			show_weight_oz = ((int) weightoz % 16)
					+ str_weightoz.substring(str_weightoz.indexOf("."),
							str_weightoz.indexOf(".") + 2);

			BigDecimal weight_oz = new BigDecimal(weightoz);
			scaleweight_oz = weight_oz.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			BigDecimal weight_lb = new BigDecimal(weightoz / (16));
			scaleweight_lb = weight_lb.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			break;
		case 91:// ounces
			weight_db = (float) real_weight * div;
			str_weightoz = String.valueOf(weight_db);
			show_weight = (int) weight_db / 16
					+ " lb "
					+ ((int) weight_db % 16)
					+ str_weightoz.substring(str_weightoz.indexOf("."),
							str_weightoz.indexOf(".") + 2) + " oz";
			show_weight_lb = ((int) weight_db / 16);
			show_weight_oz = ((int) weight_db % 16)
					+ str_weightoz.substring(str_weightoz.indexOf("."),
							str_weightoz.indexOf(".") + 2);

			BigDecimal twt_weight = new BigDecimal(weight_db);
			scaleweight_oz = twt_weight.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			BigDecimal weight_lb2 = new BigDecimal(weight_db / (16));
			scaleweight_lb = weight_lb2.setScale(2, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			break;
		}
	}

	//************************Domestic*******************************

	public void GetDomesticRate()
	{
		float real_weight;
		// type_weight 2 prices by total pounds. Any other value prices by total ounces.
		if (Postal_Constant.type_weight == 2)
			real_weight = scaleweight_lb;
		else
			real_weight = scaleweight_oz;
		// A zero weight skips all service changes and shows $0.00.
		if (real_weight == 0)
			postal.txt_price.setText("$0.00");
		else
		{
			// Weight exceeds the first class limit, set it to priority mail
			if (Postal_Constant.service_selected == 1)
			{
				// first class flats
				if (Postal_Constant.flag_1sclass == 1
						&& scaleweight_oz > Postal_Constant.max_woz_letter
						&& scaleweight_oz <= Postal_Constant.max_woz_firstclass)
				{
					sqlhelp.GetDataFromDB("FirstClass", "wtoz,rateFlats");

					// Flag 2 stops the flats table from being reloaded on later readings.
					Postal_Constant.flag_1sclass = 2;
					Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
					content.SetSpecialContent(2);
				}
				// first class -> priority
				else if (Postal_Constant.flag_1sclass != 4
						&& scaleweight_oz > Postal_Constant.max_woz_firstclass)
				{
					Toast.makeText(
							context,
							context.getString(R.string.strPrompt_priority1)
									+ " " + Postal_Constant.max_woz_firstclass
									+ " " + context.getString(R.string.strPrompt_priority2),
									Toast.LENGTH_LONG).show();
					// Switches the service to priority, which is priced by pounds up to 70. Flag 4
					// keeps this toast and switch from repeating on every reading.
					Postal_Constant.isChanged_Service = true;
					Postal_Constant.flag_1sclass = 4;
					Postal_Constant.type_weight = 2;
					real_weight = scaleweight_lb;
					Postal_Constant.allow_maxweight = 70;
					content.SetSpecialContent(3);
					content.EnableOrDisableSSBtn(10);
					// With no destination ZIP yet, the user is asked for one; otherwise the zone
					// is looked up from the ZIP already given.
					if (Postal_Constant.destination_zip == 0)
					{
						dialog.ShowDialog(3);
					}
					else
					{
						dialog.GetZipArea();
					}
				}

			}
			// Over the limit
			if (real_weight > Postal_Constant.allow_maxweight
					&& Postal_Constant.allow_maxweight > 0)
			{
				// An allow_maxweight of 0 means no limit is checked.
				content.SetOtherContent(1);
				postal.txt_price.setText("$0.00");
			}
			else
			{
				content.SetOtherContent(2);
				float real_rate = 0;
				if (Postal_Constant.service_selected != 8)
				{
					// Picks the first bracket whose upper bound is at least the weight, e.g.
					// bounds {1, 2, 3} and 1.5 give rate_weight[1]. A weight above every bound
					// leaves the rate at 0, so only ss_rate is shown. weight_rate needs at least
					// as many entries as rate_weight.
					for (int i = 0; i < Postal_Constant.rate_weight.length; i++)
					{
						if (real_weight <= Postal_Constant.weight_rate[i])
						{
							real_rate = Postal_Constant.rate_weight[i];
							break;
						}
					}
				}
				// Flat rate
				else
				{
					// Service 8 is flat rate: with isselected_one, the sub-selection indexes
					// rate_Flat; otherwise rate_other is used.
					if (Postal_Constant.isselected_one)
						real_rate = Postal_Constant.rate_Flat[Postal_Constant.service_Sub_selected];
					else
						// e-flat.envelope 
						real_rate = Postal_Constant.rate_other;
				}
				// The shown price is the added-services cost plus the weight or flat rate.
				postal.txt_price.setText("$"
						+ df.format(Postal_Constant.ss_rate + real_rate));
			}

		}
	}

	//************************International*******************************

	public void GetIntelRate()
	{
		float real_weight;
		if (Postal_Constant.type_weight == 2)
			real_weight = scaleweight_lb;
		else
			real_weight = scaleweight_oz;
		if (real_weight == 0)
			postal.txt_price.setText("$0.00");
		else
		{
			//need to select country
			if (Postal_Constant.value_country == null
					|| Postal_Constant.areas_country == 0)
			{
				// Both the country data and its area count must be present before any rate is
				// looked up.
				content.SetOtherContent(3);
				postal.txt_price.setText("$0.00");
			}
			else
			{
				content.SetOtherContent(2);

				// A country without a distance area cannot be priced, so a different notice (4) is
				// shown.
				if (Postal_Constant.area_country == 0)
				{
					content.SetOtherContent(4);
					postal.txt_price.setText("$0.00");
				}
				else
				{
					content.SetOtherContent(2);
					// first class
					if (Postal_Constant.service_selected == 1)
					{
						// First Class flats
						if (Postal_Constant.flag_1sclass == 1
								&& scaleweight_oz > Postal_Constant.max_woz_letter
								&& scaleweight_oz <= Postal_Constant.max_woz_firstclass)
						{
							// The flats table column is named by the sixth entry of the selected
							// country's data.
							sqlhelp.GetDataByCountry("FCMIFlat",
									"wtoz,[" + Postal_Constant.value_country[5]
											+ "]");
							Postal_Constant.flag_1sclass = 2;
							Postal_Constant.allow_maxweight = Postal_Constant.max_woz_firstclass;
							content.SetSpecialContent(2);
						}
						// Over weight
						else if (scaleweight_oz > Postal_Constant.max_woz_firstclass)
						{
							content.SetOtherContent(1);
							postal.txt_price.setText("$0.00");
							// Returns early because, unlike the domestic path, international first
							// class has no priority fallback.
							return;
						}
					}
					if (real_weight > Postal_Constant.allow_maxweight
							&& Postal_Constant.allow_maxweight > 0)
					{
						content.SetOtherContent(1);
						postal.txt_price.setText("$0.00");
					}
					else
					{
						content.SetOtherContent(2);
						float real_rate = 0;
						// Services 3, 4, 5 and 7 cost the same at any weight, so they skip the
						// bracket search.
						if (Postal_Constant.service_selected == 3
								|| Postal_Constant.service_selected == 4
								|| Postal_Constant.service_selected == 5
								|| Postal_Constant.service_selected == 7)
						{
							// Fixed rate services
							real_rate = Postal_Constant.rate_other;
						}
						else
						{
							// Increased rate by weight
							for (int i = 0; i < Postal_Constant.rate_weight.length; i++)
							{
								if (real_weight <= Postal_Constant.weight_rate[i])
								{
									real_rate = Postal_Constant.rate_weight[i];
									break;
								}
							}
						}
						// Final price
						postal.txt_price.setText("$"
								+ df.format(Postal_Constant.ss_rate + real_rate));
					}
				}
			}
		}
	}

}
