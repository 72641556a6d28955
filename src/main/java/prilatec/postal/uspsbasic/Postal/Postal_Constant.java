package prilatec.postal.uspsbasic.Postal;

import android.os.Environment;

//Basic variable definitions
public class Postal_Constant
{
	/**
	 * The total weight in ounces, written by PostalHandle after each manual entry.
	 */
	public static float scaleweight_oz;

	static int origin_zip = 5;
	/**
	 * A value of 0 opens the zip dialog when a domestic item is moved to priority.
	 */
	static int destination_zip = 5;
	static int origin_zip_snap = 5;
	static int destination_zip_snap = 5;

	static int zip_area = 0;
	// Basic price of various business
	static float rate_registered = 0f;
	static float rate_certified = 0f;
	static float rate_cod = 0f;
	static float rate_insured = 0f;
	static float rate_receipt1 = 0f;
	static float rate_receipt2 = 0f;
	static float rate_other = 0;

	static int services_type;// 1:domestic, otherwise international
	static int type_flat_rate = 0;// 1:Flat Rate Envelope-Other 2:Rate
									// boxes/envlops

	static float weight_rate[];// Specify the weight range of each rate
	static float rate_weight[];// Ordinary letter / parcel increased rate
	/**
	 * 1 is first class, 8 is domestic flat rate, and 3, 4, 5 and 7 are fixed-rate international
	 * services.
	 */
	static int service_selected = -1;// Select option
	static int service_Sub_selected = -1;// Select Flat Rate
	static boolean state_repeatclick[] = new boolean[5];// Choose to repeat while clicking true

	static boolean isselected_one;// Choose one or two
	public static boolean isChanged_Service = false;// Update Rate
	static float max_CodAmount = 0;// Maximum cod
	static float max_InsuredAmount = 0;// Max Insurance
	/**
	 * 4 means the item was moved to priority.
	 */
	static int flag_1sclass = 1;// first class 1:normal,2:Flat envelop
	static int type_weight = 0;// 1:oz  2:lb
	static float ss_rate = 0;// Additional services cost
	static String[] array_amount = new String[3];
	static float max_woz_letter = 0;// Letter maximum weight
	static float max_woz_firstclass = 0; // Maximum weight handling first class package
	/**
	 * 0 disables the limit. The switch to priority sets it to 70.
	 */
	static float allow_maxweight = 0;// Maximum weight allowed for the current service
	static float rate_Flat[];

	// International geographic value
	static int item_selected = 0;// AlertDialog Selected item
	/**
	 * 0 means no area is chosen, and the price stays at $0.00.
	 */
	static int area_country = 0;// Influencing distance index
	static int areas_country = 0;// Area number
	static boolean blnCountryChanged = false;// Country changed
	static int[] value_country;// Country data
	static String name_country;


	public static final String strServerDBPath = "http://www.scalevendor.example/android/DBDownload/postal_usa.db";
	public static final String strDBFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PostalScale";
	public static final String strServerZIPFolder = "http://www.scalevendor.example/documents/zip/";
	public static final String strServerVersions = "http://www.scalevendor.example/android/Versions/usa.txt";
	public static final String strDBFileName = "postal_usa.db";
	
	public static int intDBFileSize = 0;
	public static String strDBVersion = "April 2016";
	public static String strAPKVersion = "V9.0";
	/**
	 * Chooses step_thread 2 (true) or 1 (false) when message 1 arrives.
	 */
	public static boolean flag_bluetooth = false;// Scale connected over bluetooth

}
