package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvovel.crowdcall.app.core.Constant.PhoneNumber.Format;
import com.garvovel.crowdcall.app.core.vo.CallContactRecord;
import com.garvovel.crowdcall.app.core.vo.GroupCall;
import com.garvovel.crowdcall.app.core.vo.GroupRecord;
import com.garvovel.crowdcall.app.db.DBAdapter;
import com.garvovel.crowdcall.app.db.DBAdapterHelper;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.FileUtil;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Job 19, the local store; the name and number rules the jobs rest on.
 */
public class StoreAndRulesTest extends AppTestBase {

	@Test
	public void duplicateRulesRefuseSecondRows() {
		DBAdapter db = app.getDBAdapter();
		long group = db.addGroupRecord(new GroupRecord("Team", 3, true, 1000));
		long other = db.addGroupRecord(new GroupRecord("Team", 3, true, 1001));
		assertEquals(-1, db.addGroupRecord(new GroupRecord("Other", 3, true, 1000)));

		CallContactRecord person = new CallContactRecord(1, null, "", "", "", "", group, "2025550188", "", 1000);
		assertTrue(db.addPersonRecord(person) > 0);
		assertEquals(-1, db.addPersonRecord(person.copy()));
		person.setGroupId(other);
		assertTrue(db.addPersonRecord(person) > 0);

		assertTrue(db.addGroupCall(new GroupCall(group, 1000, "", 1, 1)) > 0);
		assertEquals(-1, db.addGroupCall(new GroupCall(other, 1000, "", 1, 1)));
	}

	@Test
	public void importedDatabaseReplacesTheStore() throws Exception {
		DBAdapter db = app.getDBAdapter();
		long group = db.addGroupRecord(new GroupRecord("Saved", 3, true, 1000));
		db.close();
		File saved = File.createTempFile("crowdcall", ".db");
		FileUtil.copyFile(new FileInputStream(DBAdapterHelper.DB_FILEPATH), new FileOutputStream(saved));
		db.open().deleteGroupRecord(group);
		db.close();

		assertTrue(new DBAdapterHelper(app).importDatabase(saved.getPath()));
		assertNotNull(db.open().getGroupRecord(group));
		assertFalse(new DBAdapterHelper(app).importDatabase(saved.getPath() + ".missing"));
	}

	@Test
	public void displayNamesFollowTheChosenOrder() {
		assertEquals("Ann B Smith", CallContactRecord.getDisplayName(1, "Ann", "Smith", "B", "Full"));
		assertEquals("Smith Ann B", CallContactRecord.getDisplayName(2, "Ann", "Smith", "B", "Full"));
		assertEquals("Ann Smith", CallContactRecord.getDisplayName(1, "", null, "", "Ann Smith"));
		assertEquals("", CallContactRecord.getDisplayName(2, null, null, null, null));
	}

	@Test
	public void numbersAreReadInTheOwnRegion() {
		registered(); // +1
		assertEquals("+12025550188", DeviceUtil.getFullPhoneNumberWithCountryCode(app, "(202) 555-0188", Format.E164));
		assertEquals("(202) 555-0188", DeviceUtil.getFullPhoneNumberWithCountryCode(app, "2025550188", Format.DISPLAY));
		assertEquals("+44 20 7946 0000", DeviceUtil.getFullPhoneNumberWithCountryCode(app, "+442079460000", Format.DISPLAY));
		assertEquals("202 555", DeviceUtil.getFullPhoneNumberWithCountryCode(app, "202 555", Format.RAW));
		assertEquals("none", DeviceUtil.getFullPhoneNumberWithCountryCode(app, "none", Format.E164));
		assertEquals("", DeviceUtil.getFullPhoneNumberWithCountryCode(app, null, Format.E164));

		assertTrue(DeviceUtil.isValidPhoneNumber(app, "2025550188"));
		assertFalse(DeviceUtil.isValidPhoneNumber(app, "55501"));
		assertTrue(DeviceUtil.isValidPhoneNumber("44", "442079460000"));
		assertTrue(DeviceUtil.isValidPhoneNumber("44", "02079460000"));
		assertFalse(DeviceUtil.isValidPhoneNumber("", "2025550188"));
		assertTrue(DeviceUtil.isValidInternationalNumberFormatAfterAddPlus(app, "442079460000"));
		assertFalse(DeviceUtil.isValidInternationalNumberFormatAfterAddPlus(app, "12"));

		assertEquals("cn", DeviceUtil.getVoiceLanguageFromCountryIsoCode("CN"));
		assertEquals("en", DeviceUtil.getVoiceLanguageFromCountryIsoCode("ZZ"));
	}
}
