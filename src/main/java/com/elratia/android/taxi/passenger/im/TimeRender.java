/*
 * Builds clock strings with Android Time format patterns: the current time, either as "%H:%M:%S"
 * or in a pattern the caller gives, or a given Time as "%H:%M:%S". formatDate turns an
 * epoch-millisecond string into hour and minute text whose prefix depends on how many days it lies
 * from today.
 */
package com.elratia.android.taxi.passenger.im;

import android.text.format.Time;

public class TimeRender {

	public static String getDate(String format)
	{ 
	  Time t=new Time(); 
	  t.setToNow(); 
	  return t.format(format);
	}
	public static String getDate()
	{ 
		return getDate("%H:%M:%S"); 
	}
	public static String getDate(Time t)
	{  
	  return t.format("%H:%M:%S");
	}

	/**
	 * Picks the pattern from t.yearDay minus now.yearDay. For example, yearDay 100 against today's
	 * 101 gives -1 and takes the second branch. Differences outside -2..2 fall to the month and
	 * day pattern. Long.parseLong throws NumberFormatException on non-numeric input.
	 */
	public static String formatDate(String strLongTime){ 
		
		Time t = new Time();
		t.set(Long.parseLong(strLongTime));
		Time now = new Time();
		now.setToNow();
		
		if( t.yearDay - now.yearDay == 0 )
		{
			return t.format("\ufffd\ufffd\ufffd\ufffd %H:%M");
		}else if(t.yearDay - now.yearDay == -1 )
		{
			return t.format("\ufffd\ufffd\ufffd\ufffd %H:%M");
		}else if(t.yearDay - now.yearDay == -2 )
		{
			return t.format("\u01f0\ufffd\ufffd %H:%M");
		}else if(t.yearDay - now.yearDay == 1 )
		{
			return t.format("\ufffd\ufffd\ufffd\ufffd %H:%M");
		}else if(t.yearDay - now.yearDay == 2 )
		{
			return t.format("\ufffd\ufffd\ufffd\ufffd %H:%M");
		}	
		else
		{
			return t.format("%m\ufffd\ufffd%d\ufffd\ufffd %H:%M");
		}
	     
	}
}
