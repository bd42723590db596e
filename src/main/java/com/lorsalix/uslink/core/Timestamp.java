/*
 * Holds a calendar timestamp as public primitive fields from year down to millisecond and converts
 * to and from the fixed text layout yyyy-MM-dd_HH:mm:ss_SSS and from clock time in the GMT+8 zone.
 * compareTo, compareWith and TimestampComparator.compare all order through the shared static
 * comparator, which compares fields from most to least significant. Copies come from Object.clone,
 * which is enough because every field is a primitive.
 */
package com.lorsalix.uslink.core;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

import com.lorsalix.uslink.util.bytes.StringUtils;

/**
 * 时间戳数据类型，包括年、月、日、时、分、秒等字段
 */
public class Timestamp implements    Copyable  ,Cloneable,Comparable {
	
	public short    year;           	//  年
	public byte    month;          	//  月
	public byte    day;            	//  日
	public byte    hour;           	//  时
	public byte    minute;         	//  分
	public byte    second;         	//  秒
	public short   millisecond;    	//  毫秒

    /**
     * Public and not final, so assigning another TimestampComparator here changes compareWith and
     * compareTo for every instance.
     */
    public static TimestampComparator    comparator;
    
    static {
    	comparator = new TimestampComparator(); 
    }
	/**
	 * 深拷贝当前组件信息
	 */    
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns null rather than throwing if cloning fails.
		return copy();
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((Timestamp)o);
	}
	
	public static class TimestampComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			// The casts throw ClassCastException for arguments that are not Timestamp.
			return compareFields((Timestamp) o1,(Timestamp) o2);
		}
		/**
		 * The result is 1 when lhs is later. Fields are compared from year down to millisecond, so
		 * a later month wins whatever the day.
		 */
		public int compareFields(final  Timestamp lhs, final Timestamp rhs)
		{
			if ( lhs.year > rhs.year )
				return 1;
			if ( lhs.year < rhs.year )
				return -1;
			if ( lhs.month > rhs.month )
				return 1;
			if ( lhs.month < rhs.month )
				return -1;
			if ( lhs.day > rhs.day )
				return 1;
			if ( lhs.day < rhs.day )
				return -1;
			if ( lhs.hour > rhs.hour )
				return 1;
			if ( lhs.hour < rhs.hour )
				return -1;
			if ( lhs.minute > rhs.minute )
				return 1;
			if ( lhs.minute < rhs.minute )
				return -1;
			if ( lhs.second > rhs.second )
				return 1;
			if ( lhs.second < rhs.second )
				return -1;
			if ( lhs.millisecond > rhs.millisecond )
				return 1;
			if ( lhs.millisecond < rhs.millisecond )
				return -1;
			return 0;
		}
		
	}
	/**
	 * 时间戳的范围是否合法。.
	 * 
	 * @return 合法返回true，不合法返回false
	 */
	public boolean
	isValid()
	{
	    // Each field is checked only against its own fixed range, so day 31 passes in any month,
	    // and an all-zero timestamp from reset is invalid because month and day must be at least
	    // 1.
	    if ( year < 0 )
	        return false;
	    if ( month <= 0 || month > 12 )
	        return false;
	    if ( day <= 0 || day > 31 )
	        return false;
	    if ( hour < 0 || hour >= 24 )
	        return false;
	    if ( minute < 0 || minute >= 60 )
	        return false;
	    if ( second < 0 || second >= 60 )
	        return false;
	    if ( millisecond < 0 || millisecond >= 1000 )
	        return false;
	    return true;
	}

	/**
	 * 将时间戳数据置零。.
	 * <p/>
	 */
	public void    reset()
	{
	    year        = 0;
	    month       = 0;
	    day         = 0;
	    hour        = 0;
	    minute      = 0;
	    second      = 0;
	    millisecond = 0;
	}

	/**
	 * 将时间戳数据设置到系统的当前时间（GMT+8）。.
	 * <p/>
	 */ 
	public void    setToNow() {
		Calendar calendar = Calendar.getInstance();   
		// The zone is fixed to GMT+8 whatever the JVM default is, so the fields hold that zone's
		// wall-clock time.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		year = (short)calendar.get(Calendar.YEAR);   
		month = (byte)(calendar.get(Calendar.MONTH) + 1);   //  Java月份计算从0开始，系统从1开始，+1
		day = (byte)calendar.get(Calendar.DATE);   
		hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);   
		minute = (byte)calendar.get(Calendar.MINUTE);   
		second = (byte)calendar.get(Calendar.SECOND);  
		millisecond = (short)calendar.get(Calendar.MILLISECOND);
		
	}
	
	/**
	 * Treats millis as milliseconds since the Unix epoch and fills the fields in GMT+8, so a value
	 * of 0 yields hour 8, minute 0.
	 */
	public void setMillis(long millis){  
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		calendar.setTimeInMillis(millis); 
		year = (short)calendar.get(Calendar.YEAR);   
		month = (byte)(calendar.get(Calendar.MONTH) + 1);   //  Java月份计算从0开始，系统从1开始，+1
		day = (byte)calendar.get(Calendar.DATE);   
		hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);   
		minute = (byte)calendar.get(Calendar.MINUTE);   
		second = (byte)calendar.get(Calendar.SECOND);  
		millisecond = (short)calendar.get(Calendar.MILLISECOND);
		
	}
	
	/**
	 * 从格式化字符串中转换并设置时间戳。.
	 * 
	 * @param   str 标准格式的时间戳字符串
	 * @return	成功返回true，反之失败
	 *          字符串格式必须与toString的格式相同
	 */
	public boolean parse( final String str )
	{
	    // Only the length is checked, not the separators: numbers are taken from fixed positions
	    // 0-3, 5-6, 8-9, 11-12, 14-15, 17-18 and 20-22. Any 23-character text with digits there
	    // parses, and non-numeric text makes Integer.valueOf throw NumberFormatException.
	    if ( StringUtils.isNullOrEmpty( str) )
	        return false;
	    if ( str.length() != 23 )
	        return false;
	    
	    // Values are cast without range checks, and fields already set stay changed if a later
	    // substring fails to parse.
	    year = (short)Integer.valueOf(str.substring(0, 4)).intValue();
	    month = (byte)Integer.valueOf(str.substring(5, 7)).intValue();
	    day = (byte)Integer.valueOf(str.substring(8, 10)).intValue();
	    hour = (byte)Integer.valueOf(str.substring(11, 13)).intValue();
	    minute = (byte)Integer.valueOf(str.substring(14, 16)).intValue();
	    second = (byte)Integer.valueOf(str.substring(17, 19)).intValue();
	    millisecond = (short)Integer.valueOf(str.substring(20)).intValue();
	
	    return true;
	}

	/**
	 * 获取时间戳的字符串表达形式。.
	 * <p/>
	 */
	@Override
	public String    toString()
	{	
	    // yyyy-MM-dd_HH:mm:ss_SSS
	    return "".concat(StringUtils.padLeft( String.valueOf(year), 4 , "0"))
	    			.concat("-")
	    			.concat(StringUtils.padLeft( String.valueOf(month), 2 , "0"))
	    			.concat("-")
	    			.concat(StringUtils.padLeft( String.valueOf(day), 2 , "0"))
	    			.concat("_")
	    			.concat(StringUtils.padLeft( String.valueOf(hour), 2 , "0"))
	    			.concat(":")
	    			.concat(StringUtils.padLeft( String.valueOf(minute), 2 , "0"))
	    			.concat(":")
	    			.concat(StringUtils.padLeft( String.valueOf(second), 2 , "0"))
	    			.concat("_")
	    			.concat(StringUtils.padLeft( String.valueOf(millisecond), 3 , "0"))
	    			;	
	}

    /**
     * 深拷贝当前时间戳。.<p/>
     * 
     * @return 新的时间戳对象，失败返回null
     */
    public Timestamp    copy()
    {
        // super.clone copies every primitive field; the catch only turns an unexpected failure
        // into a null result.
        Timestamp t = null;
        try {
			t= (Timestamp)super.clone();
		} catch (Exception e) {
		}
        return t;
    }

    /**
     * 按时间顺序比较大小。.<p/>
     * year,month,day,hour,minute,second,millisecond的越晚越大<br/>
     * 
     * @param rhs 比较的另一个数
     * @return
     *            大于rhs返回1，小于rhs返回-1，等于rhs返回0
     */
    public int  compareWith( final Timestamp  rhs )
    {
        // Asserts.check only reports a null rhs and does not stop the call, so a null still
        // reaches compareFields and throws NullPointerException.
        Asserts.check( null != rhs );
        return comparator.compareFields( this , rhs );
    }
    @Override
    public boolean copyFrom( final Copyable other)
	{
	    // A null source clears this timestamp to zeros and returns false; a source of another
	    // Copyable type throws ClassCastException at the cast below.
	    if ( null == other )
	    {
	        reset();
	        return false;
	    }
	
	    Timestamp  rhs = (Timestamp)other;
	
	    year        = rhs.year;
	    month       = rhs.month;
	    day         = rhs.day;
	    hour        = rhs.hour;
	    minute      = rhs.minute;
	    second      = rhs.second;
	    millisecond = rhs.millisecond;
	
	    return true;
	}

}
