package com.norbelio.pas.test;

import javax.microedition.rms.RecordFilter;

/** 
 * This example shows a simple implementation of the RecordFilter interface.
 */

final class IntRecordFilter implements RecordFilter {


	/**
	* Returns true if byte array starts with 'I', indicating integer.
	*/   
	public final boolean matches(byte[] candidate) {
		// Only the first byte is checked; an empty array throws instead of returning false.
		if (candidate[0] == 'I')
			return true;
		else
			return false;
	}

} //** end class **
