/*
 * Named bound variable whose value is read from an IntValueStore on every getValue call, so it
 * reflects the store's current integer as a decimal string.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.IntValueStore;

public class FileID 
	extends BoundVariable 
{
	private IntValueStore valueStore;

	public FileID(String name, IntValueStore valueStore) {
		super(name);
		this.valueStore = valueStore;
	}


	public String getValue() {
		
		return Integer.toString(valueStore.getValue());
	}

}
