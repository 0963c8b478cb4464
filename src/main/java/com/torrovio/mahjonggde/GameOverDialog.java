/*
 * Game-over dialog with three choices, each answered through the owner's GameCallback or by
 * cancelling. New game sends an empty map and seed. Again sends sentinel names that the owner
 * swaps for the current map and seed. Quit cancels the dialog, so an owner's cancel listener
 * decides what follows. Touch and trackball events keep a flag current so the chosen game starts
 * in the matching input mode.
 */
package com.torrovio.mahjonggde;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class GameOverDialog extends Dialog implements View.OnClickListener
{
	private final GameCallback mCallback;

	private View mNewGame;
	private View mAgainGame;
	private View mQuit;
	private boolean m_isTouchMode;

	public GameOverDialog(Context context, GameCallback callback)
	{
		super(context);
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Each new creation assumes touch until a trackball event clears the flag.
		m_isTouchMode = true;

		setTitle(R.string.game_over);
		setContentView(R.layout.game_over_dialog);

		mNewGame = findViewById(R.id.newGame);
		mNewGame.setOnClickListener(this);
		
		mAgainGame = findViewById(R.id.againGame);
		mAgainGame.setOnClickListener(this);

		mQuit = findViewById(R.id.quit);
		mQuit.setOnClickListener(this);
	}

	public void onClick(View v)
	{
		if (v == mNewGame)
		{
			dismiss();
			// An empty map and seed asks the owner to reopen the welcome dialog instead of
			// starting a game.
			mCallback.onNewGame("", "", m_isTouchMode);
		}
		
		if(v == mAgainGame)
		{
			// The sentinels "_PreviousMap" and "_PreviousSeed" ask the owner to replay the map and
			// seed of the game that just ended.
			mCallback.onNewGame("_PreviousMap", "_PreviousSeed", m_isTouchMode);			
			dismiss();			
		}
		else if (v == mQuit)
		{
			cancel();
		}
	}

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
