/*
 * Chains several InputStreamLists into one sequence, walking them in case-insensitive order of
 * their paths. Only the current sub-list is kept open while reading; when it runs dry,
 * getNextStream closes it and opens following ones until one yields a stream. hasMoreStreams looks
 * ahead by opening and closing later lists without moving current.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.InputStream;

public class GenericInputStreamListImpl implements InputStreamList {
	
	private InputStreamList[] sls;
	private int current;

	public GenericInputStreamListImpl(InputStreamList[] sl){
		this.sls = sl;
		current = 0;
		// Sorts the passed array in place, so the caller's array order changes too; every element
		// needs a non-null getPath when there are two or more.
		alphabeticallySortStreamLists(sls);
	}
	
	private void alphabeticallySortStreamLists(InputStreamList[] fl){
		InputStreamList temp;
	    for(int i = 0; i < fl.length; i++){
	        for(int j = fl.length - 1; j > i; j--){
	                if(fl[j-1].getPath().compareToIgnoreCase(fl[j].getPath())>0){
	                    temp = fl[j-1];
	                    fl[j-1]=fl[j];
	                    fl[j] = temp;
	                }    
	        }    
	    }
	}	

	public void open() throws XMLException {
		// An empty array opens nothing, after which hasMoreStreams is false and getNextStream
		// returns null.
		if(sls.length > 0){
			current=0;
			sls[current].open();
		}
	}

	public boolean hasMoreStreams() throws XMLException {
		if(current<sls.length){
			if(sls[current].hasMoreStreams())
				return true;
			else{
				for(int i = current+1; i < sls.length; i++ ){
					InputStreamList temp = sls[i];
					temp.open();
					if(temp.hasMoreStreams()){
						temp.close();
						return true;
					}
				}
		
			}
		}
		return false;
	}

	public InputStream getNextStream() throws XMLException {
		if(current < sls.length){
			if(sls[current].hasMoreStreams())
				return sls[current].getNextStream();
			else{
				sls[current].close();
				current++;
				while(current<sls.length){
					InputStreamList temp = sls[current];
					temp.open();
					if(temp.hasMoreStreams()){
						return temp.getNextStream();
					}
					current++;
				}	
			}
		}
		return null;
	}

	
	public String getCurrentDescription() {return null;}

	public long getTotalLength() throws XMLException {
		throw XMLExceptionFactory.errorNotImplementedMethod("getTotalLength");
	}

	public void close() {
		// Only marks the list finished; getCurrentStreamName then returns null because of the -1.
		current = -1;
	}

	public String getPath() {return null;}

	public String getCurrentStreamName() {
		int lcurrent = current;
		if (lcurrent > -1 && lcurrent < sls.length) {
			return sls[lcurrent].getCurrentStreamName();
		} else {
			return null;
		}
	}

}
