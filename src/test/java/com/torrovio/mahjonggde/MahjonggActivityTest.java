/*
 * Robolectric tests that drive the real activity the way a player would. The welcome dialog starts
 * each game, taps go through the view's rect so they hit the tile drawn there, and menu items,
 * buttons and key events are fired at the activity. Helpers use the model's hint to find a legal
 * pair, and clearToLastPair removes every other tile by hand so that one last match ends the game.
 * Assertions read the model's fields and the toolbar texts.
 */
package com.torrovio.mahjonggde;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MahjonggActivityTest
{
	private MahjonggActivity m_activity;
	private MahjonggView m_view;
	private Menu m_menu;

	private Dialog launch()
	{
		m_activity = Robolectric.buildActivity(MahjonggActivity.class).setup().get();
		m_view = (MahjonggView) m_activity.findViewById(R.id.MainView);
		return ShadowDialog.getLatestDialog();
	}

	private MahjonggModel start(Dialog welcome, String seed)
	{
		((EditText) welcome.findViewById(R.id.editSeed)).setText(seed);
		welcome.findViewById(R.id.btStart).performClick();
		return m_view.m_model;
	}

	private String text(int id)
	{
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the centre of the tile's drawn square, which tileAt resolves to the tile painted last
	 * at that point.
	 */
	private void tap(MahjonggModel.Tile t)
	{
		RectF r = m_view.rect(t.m_x, t.m_y, t.m_z);
		m_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
	}

	private MahjonggModel.Tile[] removePair(MahjonggModel model)
	{
		model.hint();
		MahjonggModel.Tile[] pair = model.m_hint;
		tap(pair[0]);
		tap(pair[1]);
		return pair;
	}

	/**
	 * Builds the options menu once into a popup menu, then fires the item with id Menu.FIRST plus
	 * offset and returns it, so tests can read its title or enabled state.
	 */
	private MenuItem menu(int offset)
	{
		if (m_menu == null)
		{
			m_menu = new PopupMenu(m_activity, m_view).getMenu();
			m_activity.onCreateOptionsMenu(m_menu);
		}
		MenuItem item = m_menu.findItem(Menu.FIRST + offset);
		m_activity.onOptionsItemSelected(item);
		return item;
	}

	private ArrayList<Integer> faces(MahjonggModel model)
	{
		ArrayList<Integer> faces = new ArrayList<Integer>();
		for (MahjonggModel.Tile t : model.m_tiles)
			faces.add(t.m_face);
		return faces;
	}

	private MahjonggModel.Tile tile(MahjonggModel model, int x, int y, int z)
	{
		for (MahjonggModel.Tile t : model.m_tiles)
			if (t.m_x == x && t.m_y == y && t.m_z == z)
				return t;
		return null;
	}

	/**
	 * Marks all but the hint pair as removed directly, without a recount, so the first tap only
	 * selects and the second empties the board and must bring up the game-over dialog.
	 */
	private Dialog clearToLastPair(MahjonggModel model)
	{
		model.hint();
		for (MahjonggModel.Tile t : model.m_tiles)
			t.m_removed = t != model.m_hint[0] && t != model.m_hint[1];
		tap(model.m_hint[0]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(model.m_hint[1]);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startShowsWelcomeDialogWithToolbarHidden()
	{
		Dialog welcome = launch();
		assertTrue(welcome instanceof WelcomeDialog && welcome.isShowing());
		assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
		assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.ViewBanner).getVisibility());
	}

	@Test
	public void welcomeDialogStartsChosenMapAndSeed()
	{
		Dialog welcome = launch();
		Spinner maps = (Spinner) welcome.findViewById(R.id.spinnerMaps);
		assertEquals("Turtle", maps.getSelectedItem());
		maps.setSelection(0);
		MahjonggModel model = start(welcome, "7");
		assertFalse(welcome.isShowing());
		assertEquals("pyramid", model.m_currentMap);
		assertEquals("7", model.m_currentSeed);
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
		assertEquals("Tiles: 144", text(R.id.textTilesLeft));
	}

	@Test
	public void backOnWelcomeDialogFinishes()
	{
		launch().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void tapsSelectAndRemoveAPair()
	{
		MahjonggModel model = start(launch(), "1");
		model.hint();
		MahjonggModel.Tile a = model.m_hint[0];
		tap(a);
		assertSame(a, model.m_selected);
		tap(model.m_hint[1]);
		assertTrue(a.m_removed && model.m_hint[1].m_removed);
		assertEquals("Tiles: 142", text(R.id.textTilesLeft));
		int moves = 0;
		for (MahjonggModel.Tile t : model.m_tiles)
			for (MahjonggModel.Tile u : model.m_tiles)
				if (t != u && !t.m_removed && !u.m_removed && MahjonggModel.matches(t, u) && model.isFree(t) && model.isFree(u))
					moves++;
		// The loop counts ordered pairs, so each pair is seen twice; halving gives the toolbar's
		// count.
		assertEquals("Moves: " + moves / 2, text(R.id.textMovesLeft));
	}

	@Test
	public void trackballMovesCursorAndSelects()
	{
		Dialog welcome = launch();
		// A trackball event on the dialog makes the game start outside touch mode, so the view
		// takes trackball input.
		welcome.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		MahjonggModel model = start(welcome, "1");
		// Each move adds two units to the cursor row, so seven moves reach 14 units below the
		// first tile's row.
		for (int i = 0; i < 7; i++)
			m_activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		m_activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertSame(tile(model, 2, 14, 0), model.m_selected);
	}

	@Test
	public void hintBlinksAFreePairThenClears() throws Exception
	{
		MahjonggModel model = start(launch(), "1");
		m_activity.findViewById(R.id.btHint).performClick();
		assertTrue(MahjonggModel.matches(model.m_hint[0], model.m_hint[1]) && model.isFree(model.m_hint[0]));
		// Waits in real time for the hint blinking to end and clear the hint.
		Thread.sleep(2000);
		assertNull(model.m_hint);
		assertFalse(model.m_isHint);
	}

	@Test
	public void undoAndRedoByButtonAndKeys()
	{
		MahjonggModel model = start(launch(), "1");
		MahjonggModel.Tile[] pair = removePair(model);
		m_activity.findViewById(R.id.btUndo).performClick();
		assertFalse(pair[0].m_removed || pair[1].m_removed);
		assertEquals("Tiles: 144", text(R.id.textTilesLeft));
		m_activity.findViewById(R.id.btRedo).performClick();
		assertEquals("Tiles: 142", text(R.id.textTilesLeft));
		// Left acts as undo and right as redo.
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("Tiles: 144", text(R.id.textTilesLeft));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(pair[0].m_removed && pair[1].m_removed);
	}

	@Test
	public void zoomByButtonsAndKeysWithinBounds()
	{
		start(launch(), "1");
		View zoomPlus = m_activity.findViewById(R.id.btZoomPlus);
		zoomPlus.performClick();
		assertEquals(120, m_view.m_zoom);
		// Down changes the zoom by -5 and up by +5, giving 120, 115, then 120; the minus button's
		// -20 brings it to 100.
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(115, m_view.m_zoom);
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		m_activity.findViewById(R.id.btZoomMinus).performClick();
		assertEquals(100, m_view.m_zoom);
		// Twenty clicks would pass 300, so the zoom stops there and plus is disabled; one minus
		// click leaves 280 and enables it again.
		for (int i = 0; i < 20; i++)
			zoomPlus.performClick();
		assertFalse(zoomPlus.isEnabled());
		m_activity.findViewById(R.id.btZoomMinus).performClick();
		assertTrue(zoomPlus.isEnabled());
	}

	@Test
	public void menuNewGameShowsWelcomeDialog()
	{
		Dialog welcome = launch();
		start(welcome, "1");
		// Item 1 reopens the same welcome dialog and hides the toolbar.
		menu(1);
		assertTrue(welcome.isShowing());
		assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
	}

	@Test
	public void menuAgainDealsTheSameGame()
	{
		// An empty seed gets a random one, which Again must reuse to rebuild the identical full
		// deal on a new model.
		MahjonggModel model = start(launch(), "");
		removePair(model);
		menu(2);
		assertEquals(model.m_currentSeed, m_view.m_model.m_currentSeed);
		assertEquals(faces(model), faces(m_view.m_model));
		assertEquals("Tiles: 144", text(R.id.textTilesLeft));
	}

	@Test
	public void menuHidesAndShowsToolbar()
	{
		start(launch(), "1");
		// Item 3 toggles the toolbar, and its title names the next action.
		assertEquals("Show toolbar", menu(3).getTitle());
		assertEquals(View.GONE, m_activity.findViewById(R.id.HeadView).getVisibility());
		assertEquals("Hide toolbar", menu(3).getTitle());
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
	}

	@Test
	public void demoShufflesFourTimes()
	{
		MahjonggModel model = start(launch(), "1");
		MahjonggModel.Tile[] pair = removePair(model);
		// The demo allows four shuffles, each changing the faces but not the tile count; the fifth
		// is disabled and leaves the faces unchanged, with five toasts expected in all.
		for (int i = 0; i < 4; i++)
		{
			ArrayList<Integer> before = faces(model);
			assertTrue(menu(4).isEnabled());
			assertNotEquals(before, faces(model));
			assertEquals("Tiles: 142", text(R.id.textTilesLeft));
		}
		ArrayList<Integer> before = faces(model);
		assertFalse(menu(4).isEnabled());
		assertEquals(before, faces(model));
		assertEquals(5, ShadowToast.shownToastCount());
		assertTrue(pair[0].m_removed && pair[1].m_removed);
	}

	@Test
	public void showMovesMarksFreeMatchesAndCarriesOn()
	{
		MahjonggModel model = start(launch(), "1");
		// Item 5 turns show-moves on and stores it in the default preferences under _MovesAll.
		assertEquals("Hide moves", menu(5).getTitle());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("_MovesAll", false));
		model.hint();
		assertTrue(model.m_hint[0].m_marked && model.m_hint[1].m_marked);
		// The tile at (4, 0, 0) is blocked on both sides, so it can't be marked.
		assertFalse(tile(model, 4, 0, 0).m_marked);
		// Again keeps the setting on the new model, and turning it off recounts and clears the
		// marks.
		menu(2);
		model = m_view.m_model;
		model.hint();
		assertTrue(model.doShowMoves() && model.m_hint[0].m_marked);
		assertEquals("Show moves", menu(5).getTitle());
		assertFalse(model.m_hint[0].m_marked);
	}

	@Test
	public void buyOpensMarketOrAlerts()
	{
		start(launch(), "1");
		menu(0);
		// Item 0 starts a market intent; once activity checks are on, that intent no longer
		// resolves and an alert is shown instead.
		assertEquals("market://details?id=com.torrovio.mahjonggde", shadowOf(m_activity).getNextStartedActivity().getDataString());
		shadowOf(m_activity.getApplication()).checkActivities(true);
		menu(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void helpShowsTextAndReturns()
	{
		start(launch(), "1");
		menu(6);
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals("How to play", ((TextView) help.findViewById(R.id.textHelpTitle)).getText());
		String text = ((TextView) help.findViewById(R.id.textHelp)).getText().toString();
		// The help text must contain real line breaks and no leftover NewLine marker.
		assertTrue(text.contains("\n") && !text.contains("NewLine"));
		help.findViewById(R.id.btHelpReturn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void checkInCallsTheSocialService()
	{
		start(launch(), "1");
		menu(7);
		// Item 7 asks for a check-in once, seen as one log line under the service's tag.
		assertEquals(1, ShadowLog.getLogsForTag("HeyzapLib").size());
	}

	@Test
	public void gameOverOffersAgainNewGameAndQuit()
	{
		MahjonggModel model = start(launch(), "3");
		ArrayList<Integer> dealt = faces(model);
		// After the board is cleared, Again deals the same faces, New game reopens the welcome
		// dialog, and Quit finishes the activity once the main looper runs.
		Dialog over = clearToLastPair(model);
		over.findViewById(R.id.againGame).performClick();
		assertFalse(over.isShowing());
		assertEquals(dealt, faces(m_view.m_model));
		clearToLastPair(m_view.m_model).findViewById(R.id.newGame).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WelcomeDialog && ShadowDialog.getLatestDialog().isShowing());
		start(ShadowDialog.getLatestDialog(), "3");
		clearToLastPair(m_view.m_model).findViewById(R.id.quit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void freeTilesHaveNothingAboveAndASideOpen()
	{
		MahjonggModel model = start(launch(), "1");
		// (10, 4, 1) is not free, (8, 2, 1) is, and (2, 6, 0) is not; (4, 0, 0) is blocked and
		// can't be selected until its left neighbour (2, 0, 0) is removed.
		assertFalse(model.isFree(tile(model, 10, 4, 1)));
		assertTrue(model.isFree(tile(model, 8, 2, 1)));
		assertFalse(model.isFree(tile(model, 2, 6, 0)));
		MahjonggModel.Tile blocked = tile(model, 4, 0, 0);
		assertFalse(model.isFree(blocked));
		model.select(blocked);
		assertNull(model.m_selected);
		tile(model, 2, 0, 0).m_removed = true;
		assertTrue(model.isFree(blocked));
	}

	@Test
	public void matchingFacesRemoveThePairOthersMoveTheSelection()
	{
		MahjonggModel model = start(launch(), "1");
		MahjonggModel.Tile a = tile(model, 2, 0, 0), b = tile(model, 24, 0, 0);
		model.select(a);
		model.select(a);
		assertNull(model.m_selected);
		// Each row gives a face for a, a face for b and whether they match. A mismatch moves the
		// selection to b, and undo restores a removed pair before the next row.
		for (int[] c : new int[][] { { 5, 5, 1 }, { 34, 37, 1 }, { 38, 41, 1 }, { 34, 38, 0 }, { 5, 6, 0 } })
		{
			a.m_face = c[0];
			b.m_face = c[1];
			model.m_selected = null;
			model.select(a);
			model.select(b);
			assertEquals(c[2] == 1, a.m_removed && b.m_removed);
			assertSame(c[2] == 1 ? null : b, model.m_selected);
			model.undo();
		}
	}

	@Test
	public void newRemovalClearsRedo()
	{
		MahjonggModel model = start(launch(), "1");
		// Undo on an empty stack changes nothing.
		model.undo();
		assertEquals("Tiles: 144", text(R.id.textTilesLeft));
		MahjonggModel.Tile[] first = removePair(model);
		model.undo();
		MahjonggModel.Tile a = tile(model, 0, 7, 0), b = tile(model, 28, 7, 0);
		// Forcing two tiles to one face makes a fresh removal, which must drop the undone first
		// pair from redo so that redo does nothing.
		a.m_face = b.m_face = 0;
		model.select(a);
		model.select(b);
		model.redo();
		assertFalse(first[0].m_removed);
		assertEquals("Tiles: 142", text(R.id.textTilesLeft));
	}

	@Test
	public void seedDecidesTheDealOfTheFullDeck()
	{
		launch();
		// Models built apart from the view compare deals by seed alone.
		MahjonggModel[] models = { new MahjonggModel(m_activity, m_activity), new MahjonggModel(m_activity, m_activity), new MahjonggModel(m_activity, m_activity) };
		models[0].newGame("turtle", "9");
		models[1].newGame("turtle", "9");
		models[2].newGame("turtle", "10");
		assertEquals(faces(models[0]), faces(models[1]));
		assertNotEquals(faces(models[0]), faces(models[2]));
		ArrayList<Integer> deck = faces(models[0]);
		Collections.sort(deck);
		// Sorted, the deck holds four of each face 0-33, then one each of 34-41.
		for (int i = 0; i < 144; i++)
			assertEquals(i < 136 ? i / 4 : i - 102, (int) deck.get(i));
	}
}
