/*
 * Pins down how NVXPhoneUtils formats typed numbers, turns them into dialable strings, converts
 * them across the four convertType values for the default region, matches two entries, and tells
 * phone numbers from user names. It also covers the extern dial plan flag. The tests use both the
 * shared getDefault() instance and fresh instances. The extern dial plan set through one instance
 * is seen by the next one, so state carries across instances and tests unless it is cleared.
 */
package com.lanvalio.ixound.tools;

import com.lanvalio.ixound.tools.NVXPhoneUtils.convertType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NVXPhoneUtilsTest {

	/**
	 * Running both before and after each test clears the extern dial plan however the tests are
	 * ordered, so a test that sets it cannot change the results of another.
	 */
	@Before
	@After
	public void resetSharedInstance() {
		NVXPhoneUtils.getDefault().resetExternals();
	}

	@Test
	public void typedNumbersAreFormattedAndDialled() {
		NVXPhoneUtils utils = NVXPhoneUtils.getDefault();
		assertEquals("06 12 34 56 78", utils.format("0612345678"));
		assertEquals("06 12 34 56 78", utils.formatWithOptionalPrefix("06.12.34.56.78"));
		assertEquals("alice", utils.format("alice"));
		// Spaces go and a leading star/hash code such as "*31#" stays in front. Under E164 the "+"
		// of a foreign number becomes "00".
		assertEquals("0612345678", utils.dialableNumber("06 12 34 56 78", convertType.NATIONAL));
		assertEquals("00442079460958", utils.dialableNumber("+44 20 7946 0958", convertType.E164));
		assertEquals("*31#0612345678", utils.dialableNumber("*31# 06 12 34 56 78", convertType.NATIONAL));
	}

	@Test
	public void convertInFourTypesKeepsShortCodesAndStarHash() {
		NVXPhoneUtils utils = new NVXPhoneUtils();
		// In these asserts the boolean picks compact output (true) or grouped output (false). A
		// number of the starting region comes out in national form for NATIONAL, E164 and
		// LANDLINE, but E164STRICT gives the "+33" form. A foreign number keeps its international
		// form, written with "00" instead of "+" under LANDLINE.
		assertEquals("06 12 34 56 78", utils.convert("+33612345678", convertType.NATIONAL, false));
		assertEquals("0612345678", utils.convert("+33 6 12 34 56 78", convertType.E164, true));
		assertEquals("+442079460958", utils.convert("00 44 20 7946 0958", convertType.NATIONAL, true));
		assertEquals("+33 6 12 34 56 78", utils.convert("0612345678", convertType.E164STRICT, false));
		assertEquals("0612345678", utils.convert("+33 6 12 34 56 78", convertType.LANDLINE, true));
		assertEquals("00 44 20 7946 0958", utils.convert("+442079460958", convertType.LANDLINE, false));
		// short codes come back stripped, numbers with * or # as given
		assertEquals("3665", utils.convert("36 65", convertType.E164STRICT, false));
		assertEquals("*43#", utils.convert("*43#", convertType.LANDLINE, true));
		assertEquals("#31# 06 12", utils.convert("#31# 06 12", convertType.E164, false));
		// A null number gives an empty string, not null.
		assertEquals("", utils.convert(null, convertType.NATIONAL, true));
		// the region follows setDefaultRegion
		utils.setDefaultRegion("GB");
		assertEquals("020 7946 0958", utils.convert("+442079460958", convertType.NATIONAL, false));
		assertEquals("+33 6 12 34 56 78", utils.convert("+33612345678", convertType.NATIONAL, false));
		assertEquals("02079460958", utils.dialableNumber("+44 20 7946 0958", convertType.LANDLINE));
	}

	@Test
	public void matchAndIsPhoneNumber() {
		NVXPhoneUtils utils = new NVXPhoneUtils();
		// Numbers match across forms, user names only as equal text, and a null entry matches
		// nothing.
		assertTrue(utils.match("0612345678", "+33 6 12 34 56 78"));
		assertTrue(utils.match("carol.s", "carol.s"));
		assertFalse(utils.match("0612345678", "0698765432"));
		assertFalse(utils.match("carol.s", "dave.x"));
		assertFalse(utils.match(null, "0612345678"));

		// Brackets, dots, dashes, commas and semicolons count as part of a phone number, and so do
		// star/hash codes. isPhoneRegularNumber, however, rejects "*43#".
		assertTrue(NVXPhoneUtils.isPhoneNumber("+33 (6) 12.34-56,78;9"));
		assertTrue(NVXPhoneUtils.isPhoneNumber("*43#"));
		assertFalse(NVXPhoneUtils.isPhoneNumber("carol.s"));
		assertFalse(NVXPhoneUtils.isPhoneNumber(""));
		assertFalse(NVXPhoneUtils.isPhoneNumber(null));
		assertFalse(NVXPhoneUtils.isPhoneRegularNumber("*43#"));
	}

	@Test
	public void externDialPlanIsKeptAndReplussesNumbers() {
		NVXPhoneUtils utils = new NVXPhoneUtils();
		// Without the extern dial plan, bare "44..." digits are not read as "+44", and stripPrefix
		// leaves "0 " as it is.
		assertFalse(utils.match("442079460958", "+44 20 7946 0958"));
		assertEquals("0 612345678", utils.stripPrefix("0 612345678"));

		utils.setExternDialPlan(true);
		// The new instance still reports the flag set through the old one, so the setting outlives
		// the instance that set it.
		utils = new NVXPhoneUtils();
		assertTrue(utils.isExternDialPlan());
		assertEquals("+442079460958", utils.e164replussed("44 20 7946 0958"));
		assertEquals("0612345678", utils.e164replussed("0612345678"));
		assertEquals("+44 20", utils.e164replussed("+44 20"));
		// In these cases 11 digits without "+" count as unplussed E.164, while 10 digits, or a
		// leading "+", do not.
		assertTrue(utils.e164Unplussed("33612345678"));
		assertFalse(utils.e164Unplussed("3361234567"));
		assertFalse(utils.e164Unplussed("+33612345678"));
		assertTrue(utils.match("442079460958", "+44 20 7946 0958"));
		assertEquals("+442079460958", utils.convert("442079460958", convertType.E164STRICT, true));
		// the prefix: national numbers keep it apart, international ones lose the +
		assertEquals("44 20 7946 0958", utils.formatWithOptionalPrefix("442079460958"));
		assertEquals("0 612345678", utils.formatWithOptionalPrefix("0612345678"));
		assertEquals("612345678", utils.stripPrefix("0 612345678"));
		// With the extern dial plan, NATIONAL dialling keeps the "+" form instead of giving
		// national digits.
		assertEquals("+442079460958", utils.dialableNumber("+44 20 7946 0958", convertType.NATIONAL));

		utils.resetExternals();
		assertFalse(new NVXPhoneUtils().isExternDialPlan());
	}
}
