/*
 * Round-trips massager addresses through MassagersManager on a MySQLiteHelper database under
 * Robolectric. It inserts two addresses, queries one, lists them all in insertion order, counts
 * them, then deletes one by its row id.
 */
package com.peldelix.massager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MassagersManagerTest {

	@Test
	public void savesQueriesCountsAndDeletesMassagers() {
		MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
		MassagersManager manager = new MassagersManager(helper);
		manager.insertMassager("00:11:22:33:44:55");
		manager.insertMassager("AA:BB:CC:DD:EE:FF");

		assertTrue(manager.queryMassager("00:11:22:33:44:55"));
		assertFalse(manager.queryMassager("00:00:00:00:00:00"));
		// A string carrying quotes and an OR clause must match no row.
		assertFalse(manager.queryMassager("x' or '1'='1"));
		assertEquals(Arrays.asList("00:11:22:33:44:55", "AA:BB:CC:DD:EE:FF"),
				manager.queryAllMassager());
		assertEquals(2, manager.queryCount());

		// deletedMassager takes the row's _id as a string, so the id is read straight from the
		// table with a bound parameter.
		Cursor first = helper.getReadableDatabase().rawQuery("select _id from "
				+ MassagersManager.TABLE_NAME + " where address=?", new String[] { "00:11:22:33:44:55" });
		first.moveToNext();
		manager.deletedMassager(first.getString(0));
		first.close();
		assertEquals(1, manager.queryCount());
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:FF"), manager.queryAllMassager());
		manager.close();
	}
}
