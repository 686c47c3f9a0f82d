package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.garsano.themagicturnfree.data.SingletonArray;

import org.junit.Test;

public class SplashTest extends AppTestBase {

	@Test
	public void noTurnsOnTheServerOpensTheMap() {
		Intent next = startFromSplash();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, SingletonArray.NumberOfTurns());
	}

	@Test
	public void aTurnOnTheServerIsShownOnTheTurnsScreen() throws Exception {
		server.takeTurn(DEVICE, "11");

		Intent next = startFromSplash();

		assertEquals(ShowMultiTicket.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra(_Global.SWITCH_OPTION, 0));
		ShowMultiTicket turns = launch(next);
		TextView number = (TextView) turns.findViewById(R.id.tv_NumberExpanded);
		assertNotNull(number);
		assertEquals("A013", number.getText().toString());
		assertEquals("Big Cafe", ((TextView) turns.findViewById(R.id.tv_BusinessNameExpanded)).getText().toString());
	}
}
