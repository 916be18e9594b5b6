/*
 * Runs the RecordStoreDemo MIDlet and reads both what it prints and the "constants" store it
 * leaves behind. The demo writes twelve records, deletes id 12 and adds one more, so the ids read
 * 1 to 11 and then 13.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreDemoTest {

	@Test
	public void writesTenIntsAndTwoStringsAndListsTheirIds() throws Exception {
		Phone.start("com.norbelio.pas.test.RecordStoreDemo", null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Twelve "Next Record ID" lines split the output into 13 pieces.
				return Phone.printed().split("Next Record ID").length == 13;
			}
		}, 10000);
		String printed = Phone.printed();
		assertTrue(printed.contains("deleting ID #12"));

		Set<Integer> listed = new TreeSet<Integer>();
		Matcher m = Pattern.compile("Next Record ID = (\\d+)").matcher(printed);
		while (m.find())
			listed.add(Integer.valueOf(m.group(1)));
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13]", listed.toString());

		// The store is opened on the test's thread only after the MIDlet has printed its last id.
		// Thirteen ids minus the deleted one leaves 12 records.
		RecordStore rs = RecordStore.openRecordStore("constants", false);
		assertEquals(12, rs.getNumRecords());
		byte[] seven = rs.getRecord(8);
		assertEquals('I', seven[0]);
		assertEquals(7, seven[4]);
		assertEquals("baz", new String(rs.getRecord(13), 1, 3));
		rs.closeRecordStore();
	}
}
