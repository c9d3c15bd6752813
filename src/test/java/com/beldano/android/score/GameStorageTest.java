/*
 * Checks two Android stores under Robolectric with a plain Application: GameStorage, whose game
 * records are added, counted, listed, updated, read back as PGN and deleted, and PersonalScoreDb,
 * whose score triple for a pair of logins is read after two wins and a draw and again after
 * deletion.
 */
package com.beldano.android.score;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.SparseArray;

import com.beldano.net.GameResult;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameStorageTest {

	@Test
	public void addLoadUpdateDelete() {
		GameStorage storage = GameStorage.getInstance(RuntimeEnvironment.getApplication());
		long first = storage.addGame("A %s B", new Date(), GameResult.DRAW, true, true, false, "1. e4 *");
		long second = storage.addGame("C %s D", new Date(), GameResult.ABORT, false, true, false, "1. d4 *");
		assertEquals(2, storage.countGames());
		SparseArray<GameRecord> records = new SparseArray<>();
		// With arguments 0 and 1 the array gets keys 0 and 1, and the later-added game is expected
		// at key 0, so the listing runs newest first.
		storage.loadGames(records, 0, 1);
		assertEquals(second, records.get(0).getId());
		assertEquals(first, records.get(1).getId());
		// updateGame takes an int id, so addGame's long is cast; the expected 1 counts the records
		// changed, like deleteGame's 1 below.
		assertEquals(1, storage.updateGame((int) first, new Date(), GameResult.WHITEMATE, true, false, false, "1. c4 *"));
		assertEquals("1. c4 *", storage.getGamePgn(first));
		assertEquals(1, storage.deleteGame(first));
		assertNull(storage.getGamePgn(first));
		assertEquals(1, storage.countGames());
	}

	@Test
	public void personalScore() {
		PersonalScoreDb db = PersonalScoreDb.getInstance(RuntimeEnvironment.getApplication());
		db.addWin("me", "you");
		db.addWin("me", "you");
		db.addDraw("me", "you");
		assertArrayEquals(new int[] { 2, 0, 1 }, db.getScores("me", "you"));
		db.deleteScore("me", "you");
		assertArrayEquals(new int[] { 0, 0, 0 }, db.getScores("me", "you"));
	}
}
