package com.norbelio.pas.test;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** 
 * This example shows a simple way to declare a record store and read/write the record store.
 */

public class RecordStoreDemo extends MIDlet {

	protected void startApp() {
		RecordStore rs = null;
		int recId = 0;

		try {
			System.out.println("creating data base");
			// Passing true creates the "constants" store if it does not exist yet.
			rs = RecordStore.openRecordStore("constants", true);
		} catch (RecordStoreException rse) {
			System.err.println(rse.toString());
			return;
		}

		// Every record is 64 bytes whatever its payload: byte 0 is a type tag, the payload
		// follows, and unused bytes stay zero.
		byte[] byteData = new byte[64];

		// The same buffer is reused for every record; only bytes 0 to 4 are rewritten each time.
		for (int i = 0; i < 10; i++) {

			// integers encoded as bytes
			byteData[0] = (byte) 'I'; //byte 1: integer type indicator

			// int = 4 bytes
			byteData[1] = (byte) (i >>> 24); // 1 byte of int
			byteData[2] = (byte) (i >> 16); // 2nd byte of int
			byteData[3] = (byte) (i >> 8); // 3rd byte of int
			byteData[4] = (byte) i; // 4th byte of int

			System.out.println("writing I " + String.valueOf(i));

			try {
				// A failed add leaves no record, so the delete below must not name the last one.
				recId = 0;
				recId = rs.addRecord(byteData, 0, byteData.length);
			} catch (RecordStoreException rse) {
				System.err.println(rse.toString());
				try {
					rs.deleteRecord(recId);
				} catch (Exception e) {
					System.err.println(e.toString());
				}
			}
		}
		
		//write some strings
		recId = addStringRecord("foo", rs);
		// The id of "bar" is deleted next, so only the "foo" and "baz" string records remain.
		recId = addStringRecord("bar", rs);
		try {
			System.out.println("deleting ID #" + String.valueOf(recId));
			rs.deleteRecord(recId);
		} catch (RecordStoreException rse) {
			System.err.println(rse.toString());
		}
		recId = addStringRecord("baz", rs);

		RecordEnumeration re = null;
		try {
			// No filter and no comparator: every record is listed, in no defined order, and the
			// enumeration does not track later changes.
			re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.toString());
		}

		while (re.hasNextElement()) {
			try {
				System.out.println("Next Record ID = " + re.nextRecordId());
			} catch (InvalidRecordIDException iride) {
				System.err.println(iride.toString());
			}
		}
		re.destroy();

		re = null;
		// Limits the second pass to records tagged 'I', the ten integer records.
		RecordFilter irf = new IntRecordFilter();
		try {
			re = rs.enumerateRecords(irf, null, false);
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.toString());
		}

		// Walks the filtered records backward from the end.
		while (re.hasPreviousElement()) {
			try {
				System.out.println("Previous Record ID = " + re.previousRecordId());
			} catch (InvalidRecordIDException iride) {
				System.err.println(iride.toString());
			}
		}
		re.destroy();

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.err.println(rse.toString());
		}
	}
	
	/**
	 * Byte 0 tags the record as a string, and the bytes of sval follow from byte 1.
	 */
	private static int addStringRecord(String sval, RecordStore rs) {

		byte[] byteData = new byte[64];
		int recId = 0;
		byteData[0] = (byte) 'S'; //byte 1: string type indicator

		int idx = 1;
		byte[] data = sval.getBytes();
		for (int i = 0; i < sval.length(); i++)
			byteData[idx++] = data[i];

		sval.length();
		try {
			System.out.println("writing S " + sval);
			recId = rs.addRecord(byteData, 0, byteData.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse.toString());
			try {
				rs.deleteRecord(0);
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}

		// Stays 0 when addRecord fails.
		return recId;
	}

	protected void pauseApp() {}


	/**
	* The destroyApp method must perform all necessary clean-up when a MIDlet is being destroyed (i.e., while leaving application space).
	*/   
	protected void destroyApp(boolean unconditional) {}

}
