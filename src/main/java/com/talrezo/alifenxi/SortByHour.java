/*
 * Orders FenxiEvent objects by the timestamp held in their event name. Names are first parsed as
 * days, and a later day sorts first. Within the same day, the names are parsed again with hours
 * and minutes, and the earlier time sorts first.
 */
package com.talrezo.alifenxi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

class SortByHour implements Comparator {  
	public int compare(Object o1, Object o2) {  
		int value = 1;
		FenxiEvent event1 = (FenxiEvent) o1;    
		FenxiEvent event2 = (FenxiEvent) o2;   
		SimpleDateFormat sdf1 = new SimpleDateFormat (  
					"yyyy-MM-dd" ) ;  
		try {
			Date date1 = sdf1.parse(event1.getEnentName());
			Date date2 = sdf1.parse(event2.getEnentName());
			if(date1.compareTo(date2)<0)  
				return value ;  
			if(date1.compareTo(date2)>0){ 
				value =-1;
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat (  
						"yyyy-MM-dd HH:mm" ) ;  
				Date datetime1 = sdf.parse(event1.getEnentName());
				Date datetime2 = sdf.parse(event2.getEnentName());
	    		if(datetime1.compareTo(datetime2)<0){
	    			value =-1;
	    		}else if(datetime1.compareTo(datetime2)>0){
	    			value =1;
	    		}else{
	    			value =0;
	    		}
			}
		} catch (ParseException e) {
			// A name that fails either pattern makes the pair compare equal, so sorting goes on.
			// One case is two same-day names with no HH:mm part.
			e.printStackTrace();
			value = 0;
		}   
	
		return value ;  
		}  
}
