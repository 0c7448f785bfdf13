package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.List;

/**
 * Reads typed values from one fixed-width record string using the column layout given by
 * fieldInfos.
 */
public class SapNWBIFieldReader implements FieldReader {
    String fieldsValue;
    private List<SapNWBIFieldInfo> fieldInfos;
	
	public SapNWBIFieldReader(String fieldsValue, List<SapNWBIFieldInfo> pFieldInfos){
		this.fieldsValue = fieldsValue;
		fieldInfos=pFieldInfos;
	}
	/**
	* Returns the <code>String</code> value of the field corresponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
	* @param fieldName 
	 * @return The field value
	 */
	@Override
	public String getString(String fieldName) throws WrapperException{
		return doGetString(fieldName);
	}

	/**
	* Returns the <code>BigDecimal</code> value of the field corresponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
	* @param fieldName 
	 * @return The field value
	 */
	@Override
	public BigDecimal getBigDecimal(String fieldName) throws WrapperException{
		String s=doGetString(fieldName).trim();
		if (s.length() == 0) {
			String msg="Empty decimal in field "+fieldName+". Return 0 instead";
			TraceLog.S(msg);
			return new BigDecimal(0);
		} else {
			// a trailing minus sign marks a negative value
			if (s.charAt(s.length() - 1) == '-') {
				s = s.substring(0, s.length() - 1);
				BigDecimal b = new BigDecimal(s);
				b = b.negate();
				return b;
			} else {
				return new BigDecimal(s);
			}
		}
	}

	/**
	* Returns the <code>double</code> value of the field corresponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
	* @param fieldName 
	 * @return The field value
	 */
	@Override
	public double getDouble(String fieldName) throws WrapperException{
		String s=doGetString(fieldName).trim();
		if (s.length() == 0) {
			String msg="Empty double in field "+fieldName+". Return 0 instead";
			TraceLog.S(msg);
			return 0;
		}else{
			return Double.parseDouble(s);
		}
	}
	/**
	* Returns the <code>Date</code> value of the field correwsponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
    * @param fieldName 
	 * @return The field value
	 */
	@Override
	public Date getDate(String fieldName) throws WrapperException{
		StringBuffer sb=new StringBuffer(doGetString(fieldName).trim());
		
		if (sb.length() == 0){
			String msg = "Empty date in field " + fieldName + ". Return "
					+ "null instead";
			TraceLog.S(msg);
			return null;
		}
		if(sb.length()<8){
			String msg="Date field not enough long for field "+fieldName+". "
				+"String value is "+sb+". Return null instead";
			TraceLog.Warning(msg);
			return null;
		}
		// An all-zero date is read as "no date" and maps to null rather than being parsed.
		if("00000000".equals(sb.toString())) {return null;}
		// Date.valueOf expects the yyyy-mm-dd form
		sb.insert(4, '-');
		sb.insert(7, '-');
		return Date.valueOf(sb.toString());
	}

	/**
	* Returns the <code>int</code> value of the field correwsponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
    * @param fieldName 
	 * @return The field value
	 */
	@Override
	public int getInt(String fieldName) throws WrapperException{
		String sValue=doGetString(fieldName).trim();
		if(sValue.length()==0) {
			String msg="Empty int in field "+fieldName+". Return 0 instead";
			TraceLog.S(msg);
			return 0;
		}else{
			// a trailing minus sign marks a negative value
			if (sValue.charAt(sValue.length() - 1) == '-') {
				return Integer.parseInt("-" + sValue.substring(0, sValue.length() - 1));
			}
			return Integer.parseInt(sValue);
		}
	}
	/**
	* Returns the <code>Time</code> value of the field correwsponding to <code>fieldName</code>
	* This can be a column name in a table or a field an info struct
    * @param fieldName 
	 * @return The field value
	 */
	@Override
	public Time getTime(String fieldName) throws WrapperException{
		StringBuffer sb=new StringBuffer(doGetString(fieldName).trim());
		if (sb.length() == 0){
			String msg = "Empty time in field " + fieldName + ". Return "
					+ "00:00:00 instead";
			TraceLog.S(msg);
			return Time.valueOf("00:00:00");
		}
		if(sb.length()<6){
			String msg="Time field not enough long for field "+fieldName+". "
				+"String value is "+sb+". Return 00:00:00 instead";
			TraceLog.Warning(msg);
			return Time.valueOf("00:00:00");
		}
		// Time.valueOf expects the hh:mm:ss form
		sb.insert(2, ':');
		sb.insert(5, ':');
		return Time.valueOf(sb.toString());
	}
	
	/**
	 * Fields are laid out back to back in fieldsValue in fieldInfos order, each taking getSize()
	 * characters, so a field's offset is the sum of the sizes before it. For example, sizes 4 and
	 * 8 put the second field at characters 4 to 11.
	 */
	private String doGetString(String fieldName) throws WrapperException{
		
		int start=0;
		
		for(int i=0;i<fieldInfos.size();i++){
			SapNWBIFieldInfo fi=fieldInfos.get(i);
			String columnName=fi.getName();
			
		    if(columnName.equals(fieldName)){
		    	int end = start+fi.getSize();
		    	
		    	// A record shorter than the declared layout is cut off at its end instead of
		    	// failing, so a missing tail reads as an empty or partial value.
		    	if(end>fieldsValue.length()) {
					end=fieldsValue.length();
		    	}
		    	if(start>=end) {return "";}
		    	// Only trailing spaces are dropped; leading spaces stay and are removed by the
		    	// typed getters through trim().
		    	while(fieldsValue.charAt(end-1)==' '){
					end--;
					if(start>=end) {return "";}
				}
				 return fieldsValue.substring(start,end) ;
		    }
			 start+=fi.getSize();
		}
		
		// A name that no entry matches is an internal error. With duplicate names, only the first
		// match is ever read.
		throw SapNWBIWrapperExceptionHelper.internalError("FIELD_NAME_NOT_FOUND: " + fieldName);
	}
	
	
}
