/*
 * Checks the plain rules that the screens use. The recent-business list in shared preferences
 * keeps five ids, newest first. The text helpers cut, round and strip strings. SingletonArray
 * holds up to three turn slots, shifts them on removal and decides when the marker poll runs fast.
 * Each test builds its own state through _Utility or SingletonArray and then reads it back through
 * the same class.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.garsano.themagicturnfree.data.SingletonArray;

import org.junit.Test;

import java.util.Arrays;

/** The rules of _Utility and SingletonArray that the screens rest on. */
public class RulesTest extends AppTestBase {

	/**
	 * Fills every AddTurn argument with a fixed value except the queue id, the people in front
	 * (passed twice) and the state. The marker id is "m" plus the queue id, which is what
	 * GetPositionId matches later.
	 */
	private static void addTurn(String queueId, String peopleInFront, int state) {
		SingletonArray.AddTurn(queueId, "010", "", "queue " + queueId, "business", null, "m" + queueId, "001",
				"001", peopleInFront, peopleInFront, "1'", new String[] {"010"}, "d", null, state, -1, false);
	}

	@Test
	public void theRecentBusinessesKeepTheFiveLatestMostRecentFirst() {
		// E goes in first and A last, and each new id goes to the front, so the list reads A to E.
		for (String id : new String[] {"E", "D", "C", "B", "A"}) {
			_Utility.checkBusinessInArray(app, id);
		}
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), _Utility.getArrayBusinessFromShared(app));

		// Adding C again moves it to the front without a second copy, and a repeat while it is
		// already first changes nothing.
		_Utility.checkBusinessInArray(app, "C");
		assertEquals(Arrays.asList("C", "A", "B", "D", "E"), _Utility.getArrayBusinessFromShared(app));
		_Utility.checkBusinessInArray(app, "C");
		assertEquals(Arrays.asList("C", "A", "B", "D", "E"), _Utility.getArrayBusinessFromShared(app));

		// A sixth id goes to the front and pushes out E, the oldest, so the list stays at five.
		_Utility.checkBusinessInArray(app, "F");
		assertEquals(Arrays.asList("F", "C", "A", "B", "D"), _Utility.getArrayBusinessFromShared(app));
	}

	@Test
	public void theTextRulesCutRoundAndClean() {
		assertEquals("CDE", _Utility.getLastThreeChars("ABCDE"));
		// Only the last three characters are kept ("A012" gives "012"), and a shorter string comes
		// back whole.
		assertEquals("012", _Utility.getLastThreeChars("A012"));
		assertEquals("12", _Utility.getLastThreeChars("12"));

		assertEquals("2.5", _Utility.roundToOneDecimal("2.46"));
		// Rounding always leaves one decimal: 2.46 gives "2.5" and 0.04 gives "0.0", not "0".
		assertEquals("0.0", _Utility.roundToOneDecimal("0.04"));

		// Spaces and the newline are removed from the builder itself, which is why the builder's
		// own text is checked as well as the returned string.
		SpannableStringBuilder text = new SpannableStringBuilder(" big  cafe\n");
		assertEquals("bigcafe", _Utility.removeIllegalCharacters(text));
		assertEquals("bigcafe", text.toString());
	}

	@Test
	public void threeSlotsFillInOrderAndARemovalShiftsTheRest() {
		// After two turns the first free slot has index 2. The fourth AddTurn is dropped because
		// all three slots are full, so D never enters.
		addTurn("A", "1", 1);
		addTurn("B", "2", 1);
		assertEquals(2, SingletonArray.GetFirstEmptyPosition());
		addTurn("C", "3", 1);
		addTurn("D", "4", 1);
		assertEquals(3, SingletonArray.NumberOfTurns());
		assertFalse(SingletonArray.ExistIdInArray("D"));

		// Removing slot 1 (B) moves C down to 1 and leaves slot 2 empty, while the list keeps its
		// size of 3.
		SingletonArray.RemoveTurn(1);
		assertEquals(3, SingletonArray.ARRAY_TURNS.size());
		assertEquals("C", SingletonArray.ARRAY_TURNS.get(1).getQueueId());
		assertTrue(SingletonArray.ARRAY_TURNS.get(2).isEmpty());
		assertEquals(1, SingletonArray.GetPositionId("mC"));
		assertEquals(-1, SingletonArray.GetPositionId("mB"));
		// Updating the marker of a removed turn changes nothing: A stays and B does not come back.
		SingletonArray.UpdateMarkerValues("mB", "002", "1'", new String[] {"010"});
		assertTrue(SingletonArray.ExistIdInArray("A"));
		assertFalse(SingletonArray.ExistIdInArray("B"));

		SingletonArray.ResetAllItems();
		assertEquals(0, SingletonArray.NumberOfTurns());
	}

	@Test
	public void thePollIsFastOnlyForAnActiveTurnWithTenOrFewerInFrontAndAsksForActiveQueues() {
		// Fast polling needs an active (state 1) turn with ten or fewer in front, or "-". Here 11
		// fails, B fails because its state is 3 even with 4 in front, and 10 or "-" on A passes.
		// Only A counts as active, so the second entry of GetActiveQueuesId is null.
		addTurn("A", "11", 1);
		assertFalse(SingletonArray.ExistSmallestValueOfPeopleInFront());
		addTurn("B", "4", 3);
		assertFalse(SingletonArray.ExistSmallestValueOfPeopleInFront());
		assertArrayEquals(new String[] {"A", null}, SingletonArray.GetActiveQueuesId());

		SingletonArray.ARRAY_TURNS.get(0).setMarkerPeopleInFront("10");
		assertTrue(SingletonArray.ExistSmallestValueOfPeopleInFront());
		SingletonArray.ARRAY_TURNS.get(0).setMarkerPeopleInFront("-");
		assertTrue(SingletonArray.ExistSmallestValueOfPeopleInFront());
	}
}
