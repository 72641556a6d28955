/*
 * Holds a ZIP code and its zone as strings for AddZIPCode's inserts.
 */
package prilatec.postal.uspsbasic.Postal;

class ZIPCode
{
	public ZIPCode(String _zip,String _ziparea)
	{
		this.zip=_zip;
		this.ziparea=_ziparea;
	}
	String zip,ziparea;
	public String GetZIP()
	{
		return this.zip;
	}
	public String GetZipArea()
	{
		return this.ziparea;
	}
}
