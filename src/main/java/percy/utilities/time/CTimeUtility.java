package percy.utilities.time;

import java.util.Calendar;
import java.util.Date;

public class CTimeUtility 
{
	
	/**
	 * This parses "H:m" or "H:m:s" onto today's date in the default time zone. The seconds end
	 * the time: milliseconds are 0.
	 */
	public static Date Build_date_by_time_string(String time_string)
	{		
		String [] tokens = time_string.split(":");
		
		Calendar now = Calendar.getInstance();
		 
		
		now.set(Calendar.HOUR_OF_DAY, Integer.valueOf(tokens[0])) ;
		now.set(Calendar.MINUTE, Integer.valueOf(tokens[1]));
		if (tokens.length >= 3)
			now.set(Calendar.SECOND, Integer.valueOf(tokens[2]));
		else
			now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		return now.getTime();
	}
}
