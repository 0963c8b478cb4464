/*
 * Lists the map names from MahjonggActivity.m_maps and preselects the one whose resource is
 * DEFAULT_MAP. On Start it hands the callback the chosen map's resource name, the typed seed and
 * the input mode last used.
 */
package com.torrovio.mahjonggde;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Chooses a map and an optional game number, then starts the game through the callback. Back
 * cancels it.
 */
public class WelcomeDialog extends Dialog implements View.OnClickListener
{
	private final GameCallback mCallback;
	private final boolean m_isDemo;
	private Spinner m_spinnerMaps;
	private EditText m_editSeed;
	private boolean m_isTouchMode;

	public WelcomeDialog(Context context, GameCallback callback, boolean isDemo)
	{
		super(context);
		mCallback = callback;
		m_isDemo = isDemo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Touch mode is assumed until the trackball is used, and each later touch or trackball
		// event sets it again.
		m_isTouchMode = true;
		setTitle(m_isDemo ? R.string.welcome_demo : R.string.welcome);
		setContentView(R.layout.welcome_dialog);

		m_spinnerMaps = (Spinner) findViewById(R.id.spinnerMaps);
		m_spinnerMaps.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new ArrayList<String>(MahjonggActivity.m_maps.keySet())));
		// The default is found by its position among the values, which equals its name's position
		// among the keys because both views iterate the map in the same order.
		m_spinnerMaps.setSelection(new ArrayList<String>(MahjonggActivity.m_maps.values()).indexOf(MahjonggActivity.DEFAULT_MAP));
		m_editSeed = (EditText) findViewById(R.id.editSeed);
		findViewById(R.id.btStart).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		// The dialog is closed before the callback starts the game.
		dismiss();
		mCallback.onNewGame(MahjonggActivity.m_maps.get(m_spinnerMaps.getSelectedItem()), m_editSeed.getText().toString(), m_isTouchMode);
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
