/*
 * Hosts the game screen. It parses the map table from a resource, wires toolbar buttons and D-pad
 * keys to a MahjonggModel and MahjonggView, and runs new-game, shuffle, hint and show-moves
 * actions from the options menu. Every started game goes through onNewGame, which builds a fresh
 * model, hands it to the view, restores the saved show-moves setting and then starts the map and
 * seed. The welcome and game-over dialogs call back into onNewGame, and cancelling either of them
 * finishes the activity. The m_isDemo flag selects the layout, the banner, the menu layout and a
 * shuffle limit.
 */
package com.torrovio.mahjonggde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.sdk.HeyzapLib;

import java.util.TreeMap;

public class MahjonggActivity extends Activity implements
		GameCallback, DialogInterface.OnCancelListener
{
	private MahjonggModel m_MahjonggModel;
	private MahjonggView m_MahjonggView;
	private TextView m_textTilesLeft;
	private TextView m_textMovesLeft;

	private static final int WELCOME_DIALOG = 20;
	private WelcomeDialog m_WelcomeDialog;

	private static final int GAME_OVER_DIALOG = 21;
	private GameOverDialog m_GameOverDialog;

	/**
	 * Only used as the initial tiles-left count shown before any game starts.
	 */
	public static final int MAX_TILES = 144;
	public static final String KEY_MAP="_key_map";
	/**
	 * Static and filled from a resource in onCreate, so it stays null until the first onCreate
	 * runs.
	 */
	public static String DEFAULT_MAP;
	/**
	 * Keyed by display name and holding the map id; the TreeMap keeps names sorted. It is static
	 * and never cleared, so a second onCreate just overwrites the same keys.
	 */
	public static final TreeMap<String, String> m_maps = new TreeMap<String, String>();
	/**
	 * True after a touch event and false after a trackball event; the menu's again action passes
	 * it on.
	 */
	private boolean m_isTouchMode;

	public static String ANDROID_MARKET;
	/**
	 * Hard-wired true. It selects the demo layout and banner, the demo menu with a buy item, and
	 * the shuffle cap.
	 */
	private boolean m_isDemo = true;

	/**
	 * The shuffle cap works like this: the counter rises before the check, so presses one to four
	 * shuffle, and the fifth press reaches 5 >= 5, disables the item and skips the shuffle.
	 */
	private int m_shuffleCounterInDemo = 0;
	private int m_maxShuffleCounterInDemo = 5;

	// Menu items
	private static final int MENU_BUY = Menu.FIRST;

	/**
	 * Each id is also passed as the item's order, so menu items sort by these values.
	 */
	private static final int MENU_NEW_GAME = Menu.FIRST + 1;

	private static final int MENU_AGAIN_GAME = Menu.FIRST + 2;

	private static final int MENU_HIDE_SHOW_TOOLBAR = Menu.FIRST + 3;

	private static final int MENU_SHUFFLE = Menu.FIRST + 4;

	private static final int MENU_HINT_ALL = Menu.FIRST + 5;

	private static final int MENU_HELP = Menu.FIRST + 6;

	private static final int MENU_HEYZAP = Menu.FIRST + 7;

	/**
	 * Holds the toolbar visibility saved before the welcome dialog hides it, so onNewGame can
	 * restore it. The initial 0 equals View.VISIBLE.
	 */
	private int m_headVisibility = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		HeyzapLib.load(this);	
		
		DEFAULT_MAP = getString(R.string.default_map);
		ANDROID_MARKET = getString(R.string.android_market);

		// The resource holds comma-separated id=name entries. For example, m1 = "Name A" stores
		// key Name A with value m1, after quotes are stripped and both sides trimmed. Entries that
		// do not split into exactly two parts are skipped.
		String[] mapEntries = getString(R.string.maps).split(",");
		for (String map : mapEntries)
		{
			String[] idAndName = map.split("=");
			if (idAndName.length == 2)
			{
				m_maps.put(idAndName[1].replace("\"", "").trim(), idAndName[0].trim());
			}
		}

		m_isTouchMode = true;

		if (m_isDemo)
		{
			setContentView(R.layout.main_demo);

			// Create the static gradient
			View v = findViewById(R.id.ViewBanner);
			// Both gradient stops have alpha 0, so the banner background is fully transparent.
			GradientDrawable g = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[]
					{
							Color.argb(0, 0, 255, 0),
							Color.argb(0, 0, 255, 0) });
			v.setBackgroundDrawable(g);
		}
		else
		{
			setContentView(R.layout.main);
		}

		m_MahjonggView = (MahjonggView) findViewById(R.id.MainView);
		m_MahjonggModel = new MahjonggModel(
				getApplicationContext(), this);
		
		m_textTilesLeft = (TextView) findViewById(R.id.textTilesLeft);
		// These counts are placeholder text until a game updates them; moves left starts at a
		// fixed 10.
		m_textTilesLeft.setText(getString(R.string.resTilesLeft, MAX_TILES));
		// Toolbar widgets are made unfocusable, so D-pad presses are not taken over by focus
		// movement and reach onKeyDown.
		m_textTilesLeft.setFocusable(false);

		m_textMovesLeft = (TextView) findViewById(R.id.textMovesLeft);
		m_textMovesLeft.setText(getString(R.string.resMovesLeft,
				10));
		m_textMovesLeft.setFocusable(false);

		Button btHint = (Button) findViewById(R.id.btHint);
		btHint.setFocusable(false);
		btHint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				hint();
			}
		});

		Button btUndo = (Button) findViewById(R.id.btUndo);
		btUndo.setFocusable(false);
		btUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				undo();
			}
		});

		Button btRedo = (Button) findViewById(R.id.btRedo);
		btRedo.setFocusable(false);
		btRedo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				redo();
			}
		});

		Button btZoomPlus = (Button) findViewById(R.id.btZoomPlus);
		btZoomPlus.setFocusable(false);
		btZoomPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				zoomPlus20();
			}
		});

		Button btZoomMinus = (Button) findViewById(R.id.btZoomMinus);
		btZoomMinus.setFocusable(false);
		btZoomMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				zoomMinus20();
			}
		});
		
		// The view gets a model before any game starts; onNewGame replaces both the model and this
		// binding later.
		m_MahjonggView.setModel(m_MahjonggModel, m_isTouchMode, btZoomPlus);
		findViewById(R.id.HeadView).setFocusable(false);
		
		// Startup always opens the welcome dialog, which hides the toolbar and banner until a game
		// is chosen.
		showWelcomeDialogEx();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The D-pad maps to hint, zoom in or out by 5, undo and redo. Every key still goes to
		// super afterwards, so default handling such as Back keeps working.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			hint();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			zoomPlus5();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			zoomMinus5();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			undo();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			redo();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	void hint()
	{
		// A press while the hint still blinks is ignored, so only one thread touches the hint.
		if (m_MahjonggModel.m_isHint)
		{
			return;
		}
		m_MahjonggModel.m_isHint = true;
		m_MahjonggModel.hint();
		// The thread runs at low priority because it only sleeps and requests redraws.
		Thread monitorThread = new Thread(new Monitor());
		monitorThread.setPriority(Thread.MIN_PRIORITY);
		monitorThread.start();
	}

	/**
	 * Blinks the hint by running three cycles of redraw, 500 ms sleep and model update, about 1.5
	 * s in all. It then clears the selection, redraws and drops the busy flag. postInvalidate is
	 * used because this runs off the UI thread.
	 */
	private class Monitor implements Runnable
	{
		/**
		 * The model is captured when the thread is built. If a new game replaces m_MahjonggModel
		 * during the blink, the hint still ends on the model where it began.
		 */
		private final MahjonggModel m_model = m_MahjonggModel;

		public void run()
		{
			for (int i = 0; i < 3; i++)
			{
				m_MahjonggView.postInvalidate();
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					// An interrupt only shortens that cycle; the loop carries on and the hint is
					// still cleared.
					e.printStackTrace();
				}

				m_model.updateHint();
			}

			m_model.unselectHint();
			m_MahjonggView.postInvalidate();
			m_model.m_isHint = false;
		}
	}
	
	/**
	 * Undo and redo change the model first and then redraw, since the view draws from the model.
	 */
	void undo()
	{
		m_MahjonggModel.undo();
		m_MahjonggView.invalidate();
	}

	void redo()
	{
		m_MahjonggModel.redo();
		m_MahjonggView.invalidate();

	}

	/**
	 * Toolbar buttons zoom in steps of 20 and the D-pad in steps of 5; the view does the scaling.
	 */
	void zoomPlus20()
	{
		m_MahjonggView.zoomPlus20();

	}

	void zoomMinus20()
	{
		m_MahjonggView.zoomMinus20();

	}

	void zoomPlus5()
	{
		m_MahjonggView.zoomPlus5();
		
	}

	void zoomMinus5()
	{
		m_MahjonggView.zoomMinus5();
		
	}

	// Called when starting a new game
	public void onNewGame(String map, String seed, boolean isTouchMode)
	{
		// The sentinel names from the again actions are swapped for the current model's map and
		// seed before any other check.
		if(map.compareTo("_PreviousMap") == 0)
		{
			map = m_MahjonggModel.m_currentMap;
		}
		
		if(seed.compareTo("_PreviousSeed") == 0)
		{
			seed = m_MahjonggModel.m_currentSeed;
		}
		
		// Only when both map and seed are empty does the welcome dialog reopen; the game-over
		// dialog's new game sends exactly that.
		if(map.compareTo("") == 0 && seed.compareTo("") == 0)
		{
			showWelcomeDialogEx();
		}		
		else
		{
			View headView = findViewById(R.id.HeadView);
			// The toolbar is restored only if the welcome dialog hid it (INVISIBLE). A toolbar the
			// user set to GONE from the menu stays hidden.
			if (headView.getVisibility() == View.INVISIBLE)
				headView.setVisibility(m_headVisibility);

			if(m_isDemo)
			{
				findViewById(R.id.ViewBanner).setVisibility(View.VISIBLE);
			}

			// Each game gets a fresh model, and the view is rebound to it before new_game runs, so
			// the view starts the game on the new model.
			m_MahjonggModel = new MahjonggModel(
					getApplicationContext(), MahjonggActivity.this);
			m_MahjonggView.setModel(m_MahjonggModel, isTouchMode,
					(Button) findViewById(R.id.btZoomPlus));

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The "_MovesAll" preference is written by the show-moves menu action and defaults to
			// false.
			boolean doShowMoves = sharedPrefs.getBoolean("_MovesAll", false);
			m_MahjonggModel.setShowMoves(doShowMoves);
			
			m_MahjonggView.new_game(map, seed);			
		}
	}

	public void showWelcomeDialogEx()
	{
		View headView = findViewById(R.id.HeadView);
		// An already INVISIBLE toolbar is not saved, so calling this twice keeps the real earlier
		// visibility.
		if (headView.getVisibility() != View.INVISIBLE)
			m_headVisibility = headView.getVisibility();
		headView.setVisibility(View.INVISIBLE);
		
		if(m_isDemo)
		{
			View banner = findViewById(R.id.ViewBanner);
			banner.setVisibility(View.INVISIBLE);
		}
		
		// showDialog builds the dialog through onCreateDialog on first use and reuses it
		// afterwards.
		this.showDialog(WELCOME_DIALOG);
	}
	
	public void showGameOverDialog()
	{
		showDialog(GAME_OVER_DIALOG);
	}

	/**
	 * Both dialogs are kept in fields so onCancel can recognise them. Any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == WELCOME_DIALOG)
		{
			m_WelcomeDialog = new WelcomeDialog(this, this,
					m_isDemo);
			m_WelcomeDialog.setOnCancelListener(this);
			dialog = m_WelcomeDialog;
		}
		else if (id == GAME_OVER_DIALOG)
		{
			m_GameOverDialog = new GameOverDialog(this, this);
			m_GameOverDialog.setOnCancelListener(this);
			dialog = m_GameOverDialog;
		}

		return dialog;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The demo version groups shuffle, new and again in a submenu and offers buy. The full
		// version lists new and again at the top level and offers shuffle in place of buy.
		if(m_isDemo)
		{
			SubMenu submenuGame = menu.addSubMenu(getString(R.string.menu_submenu_game));
			submenuGame.add(0, MENU_SHUFFLE ,MENU_SHUFFLE , getString(R.string.menu_shuffle_demo));
			submenuGame.add(0, MENU_NEW_GAME, MENU_NEW_GAME, getString(R.string.menu_new_game));
			submenuGame.add(0, MENU_AGAIN_GAME, MENU_AGAIN_GAME, getString(R.string.menu_again_game));
		}
		else
		{
			menu.add(0, MENU_NEW_GAME, MENU_NEW_GAME, getString(R.string.menu_new_game));
			menu.add(0, MENU_AGAIN_GAME, MENU_AGAIN_GAME, getString(R.string.menu_again_game));
		}
		
		menu.add(0, MENU_HIDE_SHOW_TOOLBAR, MENU_HIDE_SHOW_TOOLBAR, getString(R.string.menu_hide_toolbar));
		
		if(m_isDemo)
		{
			menu.add(0, MENU_BUY, MENU_BUY, getString(R.string.menu_buy));
		}
		else
		{
			menu.add(0, MENU_SHUFFLE, MENU_SHUFFLE, getString(R.string.menu_shuffle));
		}
	
		// The show-moves title reflects the model's state when the menu is built; the menu handler
		// swaps it on each toggle.
		if(m_MahjonggModel.doShowMoves())
		{
			menu.add(0, MENU_HINT_ALL, MENU_HINT_ALL, getString(R.string.menu_hide_moves));
		}
		else
		{
			menu.add(0, MENU_HINT_ALL, MENU_HINT_ALL, getString(R.string.menu_show_moves));
		}	
		
		menu.add(0, MENU_HELP, MENU_HELP, getString(R.string.menu_help));
		menu.add(0, MENU_HEYZAP, MENU_HEYZAP, getString(R.string.menu_heyzap));		
			
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case MENU_BUY:
			{
				// Any exception while opening the store link, such as no app handling the URI,
				// shows an explanatory alert instead.
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(ANDROID_MARKET));
					startActivity(intent);
				}
				catch (Exception e)
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this).setTitle(
							getString(R.string.alert_title_android_market))
							.setMessage(getString(R.string.alert_android_market));

					alertDialog.setPositiveButton(R.string.alert_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
					alertDialog.create().show();
				}

				break;
			}

			case MENU_NEW_GAME:
			{
				showWelcomeDialogEx();
				break;
			}
			
			case MENU_AGAIN_GAME:
			{
				onNewGame("_PreviousMap", "_PreviousSeed", m_isTouchMode);
				break;
			}

			case MENU_HIDE_SHOW_TOOLBAR:
			{
				View headView = findViewById(R.id.HeadView);
				// Only GONE counts as hidden here. VISIBLE or INVISIBLE switches the toolbar to
				// GONE.
				if (headView.getVisibility() == View.GONE)
				{
					headView.setVisibility(View.VISIBLE);
					item.setTitle(getString(R.string.menu_hide_toolbar));
				}
				else
				{
					headView.setVisibility(View.GONE);
					item.setTitle(getString(R.string.menu_show_toolbar));

				}

				break;
			}

			case MENU_SHUFFLE:
			{
				// In demo mode each press shows the limit toast, even the press that disables the
				// item.
				if(m_isDemo)
				{
					CharSequence text = getString(R.string.toast_one_shuffle_demo);
					int duration = Toast.LENGTH_LONG;
					
					Toast toast = Toast.makeText(this, text, duration);
					toast.show();
					
					m_shuffleCounterInDemo++;
					if(m_shuffleCounterInDemo >= m_maxShuffleCounterInDemo)
					{
						item.setEnabled(false);
						break;					
					}
				}
				
				m_MahjonggModel.shuffle();
				m_MahjonggView.shuffle();

				break;
			}

			case MENU_HINT_ALL:
			{				
				// Both branches flip the model's show-moves flag, swap the title, recompute moves
				// with movesAll, redraw and store the new value. The stored value is what
				// onNewGame applies to later games.
				if(m_MahjonggModel.doShowMoves())
				{
					m_MahjonggModel.setShowMoves(false);
					item.setTitle(getString(R.string.menu_show_moves));
					m_MahjonggModel.movesAll();
					m_MahjonggView.invalidate();
					SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
					SharedPreferences.Editor ed = sharedPrefs.edit();
					ed.putBoolean("_MovesAll", false).commit();
				}
				else
				{
					m_MahjonggModel.setShowMoves(true);
					item.setTitle(getString(R.string.menu_hide_moves));
					m_MahjonggModel.movesAll();
					m_MahjonggView.invalidate();
					SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
					SharedPreferences.Editor ed = sharedPrefs.edit();
					ed.putBoolean("_MovesAll", true).commit();
				}

				break;
			}

			case MENU_HELP:
			{
				Intent getHelpActivity = new Intent();
				getHelpActivity.setClass(this, HelpActivity.class);
				startActivity(getHelpActivity);
				break;
			}
			
			case MENU_HEYZAP:
			{
				HeyzapLib.checkin(this);
				break;
			}
		}

		// Every selection reports handled, including ids not listed.
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * Handle cancel from a dialog.
	 */
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling either game dialog, such as quit or Back, closes the activity; other dialogs
		// are ignored.
		if (dialog == m_WelcomeDialog || dialog == m_GameOverDialog)
		{
			finish();
		}
	}

	/**
	 * These handlers record the last input kind for the menu's again action; dialogs track their
	 * own.
	 */
	public boolean onTrackballEvent(MotionEvent ev)
	{
		m_isTouchMode = false;
		return super.onTrackballEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		m_isTouchMode = true;
		return super.onTouchEvent(event);
	}
}
