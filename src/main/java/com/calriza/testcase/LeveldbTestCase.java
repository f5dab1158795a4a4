/*
 * Opens a LevelInnerDB, runs its put-and-delete test with 100000 as the count, and closes the
 * database.
 */
package com.calriza.testcase;

import com.calriza.httpmq.core.LevelInnerDB;

import java.io.IOException;

public class LeveldbTestCase {
	public static void main(String[] args) throws IOException {
		LevelInnerDB levelDB = null;
		try {
			levelDB = new LevelInnerDB("f:/leveldb", "utf-8", true);
			levelDB.putAndDeleteTest(100000);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The null check covers a constructor that throws before levelDB is assigned.
			if (levelDB != null) {
				levelDB.close();
			}
		}

	}
}
