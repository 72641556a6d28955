package prilatec.postal.uspsbasic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one SQLiteDatabase in the public field. Every query and write method calls it directly, so
 * OpenDatabase must have returned true first.
 */
public class SqlHelp {
	public SQLiteDatabase database;
	Context context;
	private final String str_config="App_config";
	
	public SqlHelp(Context _context)
	{
		this.context=_context;
	}
	
	/**
	 * Makes sure postal_usa.db exists and its length equals Postal_Constant.intDBFileSize,
	 * rebuilding it from the _postal_usa.db copy or the raw resource. It then opens it and
	 * refreshes the copy. Returns true only when the open succeeded; a failed rebuild from the
	 * copy returns false and keeps the copy.
	 */
	public boolean OpenDatabase(){
		boolean flag = false;
		String DBFilename = Postal_Constant.strDBFolder + "/postal_usa.db";
		String DBFilenameBackup = Postal_Constant.strDBFolder + "/_postal_usa.db";
		File fileDB = new File(DBFilename);
		File fileDBBU = new File(DBFilenameBackup);
		try {
			File dirFolder = new File(Postal_Constant.strDBFolder);
			if (!dirFolder.exists()) {
				// Create the folder
				dirFolder.mkdir();
			}
			// With no main file, the copy is preferred and the raw resource is used only when
			// neither file exists.
			if (!fileDB.exists()) {
				if (!fileDBBU.exists()) {
					// Create the main database
					InputStream oInputStream = this.context.getResources().openRawResource(R.raw.postal_usa);
					FileOutputStream oOutputStream = new FileOutputStream(DBFilename);
					byte[] buffer = new byte[8192];
					int bytesRead;
					// Reset before counting, so the stored "dbsize" equals the bytes actually
					// written.
					Postal_Constant.intDBFileSize = 0;
					while ((bytesRead = oInputStream.read(buffer)) > 0) {
						oOutputStream.write(buffer, 0, bytesRead);
						Postal_Constant.intDBFileSize = Postal_Constant.intDBFileSize + bytesRead;
					}
					oOutputStream.close();
					oInputStream.close();
					// Store database size
					SharedPreferences oConfig=this.context.getSharedPreferences( str_config, Context.MODE_PRIVATE);
					SharedPreferences.Editor oEditor = oConfig.edit();
					oEditor.putInt("dbsize", Postal_Constant.intDBFileSize);
					oEditor.commit();
				} else {
					// Create main database from its backup
					if (FileCopy(fileDBBU,fileDB)) {
						Postal_Constant.intDBFileSize = (int)fileDB.length();
						// Store database size
						SharedPreferences oConfig=this.context.getSharedPreferences( str_config, Context.MODE_PRIVATE);
						SharedPreferences.Editor oEditor = oConfig.edit();
						oEditor.putInt("dbsize", Postal_Constant.intDBFileSize);
						oEditor.commit();
					} else {
						throw new IOException("postal_usa.db not restored from its copy");
					}
				}
			} else {
				// Main database exists, but does its size match the stored one?
				if (fileDB.length() != Postal_Constant.intDBFileSize) {
					if (!fileDBBU.exists()) {
						// File size in databbase doesn't exist or is different 
						// Create the main database
						InputStream oInputStream = this.context.getResources().openRawResource(R.raw.postal_usa);
						FileOutputStream oOutputStream = new FileOutputStream(
								DBFilename);
						byte[] buffer = new byte[8192];
						int bytesRead;
						Postal_Constant.intDBFileSize = 0;
						while ((bytesRead = oInputStream.read(buffer)) > 0) {
							oOutputStream.write(buffer, 0, bytesRead);
							Postal_Constant.intDBFileSize = Postal_Constant.intDBFileSize + bytesRead;
						}
						oOutputStream.close();
						oInputStream.close();
						// Store database size
						SharedPreferences oConfig=this.context.getSharedPreferences( str_config, Context.MODE_PRIVATE);
						SharedPreferences.Editor oEditor = oConfig.edit();
						oEditor.putInt("dbsize", Postal_Constant.intDBFileSize);
						oEditor.commit();
					} else {
						// If the delete fails, the existing main file is opened as it is.
						if (fileDB.delete()) {
							// Main database deleted, now restore from its backup
							if (FileCopy(fileDBBU,fileDB)) {
								// Main database was restored from its backup
								Postal_Constant.intDBFileSize = (int)fileDB.length();
								// Store database size
								SharedPreferences oConfig=this.context.getSharedPreferences( str_config, Context.MODE_PRIVATE);
								SharedPreferences.Editor oEditor = oConfig.edit();
								oEditor.putInt("dbsize", Postal_Constant.intDBFileSize);
								oEditor.commit();								
							} else {
								throw new IOException("postal_usa.db not restored from its copy");
							}
						}						
					}
				}
			}
			// A failed open deletes the main file, so the next call rebuilds it; flag stays false.
			try {
				// Open the database
				database=SQLiteDatabase.openOrCreateDatabase(DBFilename, null);
				flag = true;
				// Check out database backup and make a new one (open database triggers database backup copyting).
				if (fileDBBU.exists()) {
					fileDBBU.delete();
				}
				this.FileCopy(fileDB,fileDBBU);
			} catch (Exception e) {
				//Something bad
				fileDB.delete();
			}
		} catch (Exception e) {
			flag = false;
			//Operation with data file system failed, let suppose something bad happened
			fileDB.delete();
			Postal_Constant.intDBFileSize = 0;
			// Store database size
			SharedPreferences oConfig=this.context.getSharedPreferences( str_config, Context.MODE_PRIVATE);
			SharedPreferences.Editor oEditor = oConfig.edit();
			oEditor.putInt("dbsize", Postal_Constant.intDBFileSize);
			oEditor.commit();
		}		
		return flag;
	}
	
	/**
	 * Overwrites DestinationFile. Returns true only when both lengths match after copying; an
	 * IOException returns false and may leave a partial destination.
	 */
	public boolean FileCopy(File SourceFile, File DestinationFile) {
		boolean blnResult = false;
		try (InputStream oInputStream = new FileInputStream(SourceFile);
				OutputStream oOutputStream = new FileOutputStream(DestinationFile)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = oInputStream.read(buffer)) > 0) {
				oOutputStream.write(buffer, 0, length);
			}
			blnResult = (SourceFile.length()==DestinationFile.length());
		} catch (IOException e) {
			blnResult = false;
		}
		return blnResult;
	}
	
	//-----------------------Các hàm truy vấn CSDL---------------------------------------------------
	public Cursor RawQuery(String sql, String[] selectionArgs){
		Cursor curReturn;
		curReturn = database.rawQuery(sql, selectionArgs);
		return curReturn;
	}
	
	public Cursor Query(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy){
		Cursor curReturn;
		curReturn=database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		return curReturn;
	}
	
	public Cursor Query(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy,String limit){
		Cursor curReturn;
		curReturn=database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,limit);
		return curReturn;
	}	
		
	public long Insert(String table, String nullColumnHack,ContentValues values){
		return database.insert(table, nullColumnHack, values);
	}
	
	public int Update(String table, ContentValues values, String whereClause,String[] whereArgs){
		int iResult;
		iResult=database.update(table, values, whereClause, whereArgs);
		return iResult;
	}
	
	public int Delete(String table, String whereClause, String[] whereArgs){
		int iResult;
		iResult=database.delete(table, whereClause, whereArgs);
		return iResult;
	}
	
	/**
	 * Close is skipped when already closed, so repeat calls do nothing.
	 */
	public void CloseConnect(){
		if(database.isOpen())
			database.close();
	}
	
	public boolean Flag_Contect(){
		return database.isOpen();
	}
}
