package percy.utilities.sqlite;

import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Reads a cursor's rows as maps of column name to value, and closes the cursor.
 */
public class CSqliteUtility
{
	public static LinkedList<HashMap<String, String>> Fetch_results(Cursor cursor)
	{
		LinkedList<HashMap<String, String>> results = new LinkedList<HashMap<String, String>>();
		while(cursor.moveToNext())
		{
			HashMap<String, String> row = new HashMap<String, String>();
			for(int i = 0; i < cursor.getColumnCount(); i++)
			{
				row.put(cursor.getColumnName(i), cursor.getString(i));
			}
			results.add(row);
		}
		cursor.close();
		return results;
	}
	
	/**
	 * Returns null when there is no row.
	 */
	public static HashMap<String, String> Fetch_one_row(Cursor cursor)
	{
		LinkedList<HashMap<String, String>> results = Fetch_results(cursor);
		return results.isEmpty() ? null : results.getFirst();
	}
	
	/**
	 * The first column of the first row, or null when there is no row.
	 */
	public static String Fetch_one_field(Cursor cursor)
	{
		String field = null;
		if(cursor.moveToFirst())
		{
			field = cursor.getString(0);
		}
		cursor.close();
		return field;
	}
}
