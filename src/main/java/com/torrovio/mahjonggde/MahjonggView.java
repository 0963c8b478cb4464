/*
 * Draws the model's tiles in list order and maps touches and trackball input back to tiles. The
 * hit test scans the list from the end, so it picks the tile painted last, which is the one on
 * top. Every placement comes from rect, which scales board units to the view size and the zoom.
 * Outside touch mode a red cursor moves in whole-tile steps over layer 0, and a trackball press
 * selects the tile under it.
 */
package com.torrovio.mahjonggde;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Draws the model's board and turns touches, trackball moves and zoom calls into model calls. A
 * zoom of 100 fits the whole board into the view.
 */
public class MahjonggView extends View
{
	private static final int MAX_ZOOM = 300;
	private static final int[] KIND_COLORS = { Color.BLUE, Color.rgb(0, 128, 0), Color.RED, Color.BLACK, Color.MAGENTA, Color.rgb(160, 80, 0), Color.rgb(0, 128, 128) };
	private static final String[] HONOURS = { "E", "S", "W", "N", "Rd", "Gn", "Wh" };
	MahjonggModel m_model;
	private boolean m_isTouchMode;
	private Button m_zoomPlus;
	int m_zoom = 100;
	int m_cursorX;
	int m_cursorY;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MahjonggView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setModel(MahjonggModel model, boolean isTouchMode, Button zoomPlus)
	{
		m_model = model;
		m_isTouchMode = isTouchMode;
		m_zoomPlus = zoomPlus;
		// Only a view that is not in touch mode takes focus, so key and trackball events reach it.
		setFocusableInTouchMode(!isTouchMode);
		if (!isTouchMode)
			requestFocus();
	}

	public void new_game(String map, String seed)
	{
		m_model.newGame(map, seed);
		// The cursor starts on the first tile in the list.
		m_cursorX = m_model.m_tiles.get(0).m_x;
		m_cursorY = m_model.m_tiles.get(0).m_y;
		invalidate();
	}

	public void shuffle()
	{
		invalidate();
	}

	private void zoom(int percent)
	{
		// Zoom stays between 50 and 300 percent; from 100, ten steps of 20 reach 300 and disable
		// the plus button.
		m_zoom = Math.max(50, Math.min(MAX_ZOOM, m_zoom + percent));
		m_zoomPlus.setEnabled(m_zoom < MAX_ZOOM);
		invalidate();
	}

	public void zoomPlus20()
	{
		zoom(20);
	}

	public void zoomMinus20()
	{
		zoom(-20);
	}

	public void zoomPlus5()
	{
		zoom(5);
	}

	public void zoomMinus5()
	{
		zoom(-5);
	}

	/**
	 * The screen rectangle of a board position in half-tile units; each layer is shifted up and to
	 * the left so that stacks show.
	 */
	RectF rect(float x, float y, int z)
	{
		// One unit is the smaller of the width and height ratios, so the board fits both ways, cut
		// to 90 percent and scaled by the zoom; a 1000 by 600 view and a 20 by 12 board give
		// min(50, 50) × 0.9 = 45 pixels at zoom 100.
		float unit = Math.min(getWidth() / (float) m_model.m_width, getHeight() / (float) m_model.m_height) * 0.9f * m_zoom / 100;
		// The board is centred, and each layer moves a quarter unit up and left, so layer 4 sits
		// one full unit off.
		float left = (getWidth() - unit * m_model.m_width) / 2 + unit * (x - z / 4f);
		float top = (getHeight() - unit * m_model.m_height) / 2 + unit * (y - z / 4f);
		return new RectF(left, top, left + 2 * unit, top + 2 * unit);
	}

	private MahjonggModel.Tile tileAt(float x, float y)
	{
		for (int i = m_model.m_tiles.size() - 1; i >= 0; i--)
		{
			MahjonggModel.Tile t = m_model.m_tiles.get(i);
			if (!t.m_removed && rect(t.m_x, t.m_y, t.m_z).contains(x, y))
				return t;
		}
		return null;
	}

	private void select(float x, float y)
	{
		MahjonggModel.Tile t = tileAt(x, y);
		if (t != null)
			m_model.select(t);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_model.m_tiles.isEmpty())
			return;
		MahjonggModel.Tile[] hint = m_model.m_isHint && m_model.m_hintShown ? m_model.m_hint : null;
		for (MahjonggModel.Tile t : m_model.m_tiles)
		{
			if (t.m_removed)
				continue;
			RectF r = rect(t.m_x, t.m_y, t.m_z);
			int f = t.m_face;
			boolean isHint = hint != null && (hint[0] == t || hint[1] == t);
			m_paint.setStyle(Paint.Style.FILL);
			// Selection colour outranks the hint colour, which outranks the show-moves mark.
			m_paint.setColor(t == m_model.m_selected ? Color.YELLOW : isHint ? Color.rgb(144, 238, 144) : t.m_marked ? Color.rgb(173, 216, 230) : Color.rgb(255, 250, 230));
			canvas.drawRect(r, m_paint);
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setColor(Color.DKGRAY);
			canvas.drawRect(r, m_paint);
			m_paint.setStyle(Paint.Style.FILL);
			// Suits are coloured by suit (face / 9); winds, dragons, flowers and seasons get one
			// colour each.
			m_paint.setColor(KIND_COLORS[f < 27 ? f / 9 : f < 31 ? 3 : f < 34 ? 4 : f < 38 ? 5 : 6]);
			m_paint.setTextSize(r.height() / 3);
			m_paint.setTextAlign(Paint.Align.CENTER);
			// Suits show the rank and a suit letter, so face 10 reads 2b. Honours use HONOURS, and
			// flowers and seasons read F1-F4 and S1-S4. The baseline is moved down an eighth of
			// the tile so the text sits near the centre.
			canvas.drawText(f < 27 ? (f % 9 + 1) + "dbc".substring(f / 9, f / 9 + 1) : f < 34 ? HONOURS[f - 27] : (f < 38 ? "F" : "S") + ((f - 34) % 4 + 1), r.centerX(), r.centerY() + r.height() / 8, m_paint);
		}
		if (!m_isTouchMode)
		{
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setStrokeWidth(4);
			m_paint.setColor(Color.RED);
			canvas.drawRect(rect(m_cursorX, m_cursorY, 0), m_paint);
			m_paint.setStrokeWidth(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			select(event.getX(), event.getY());
		// Returning true keeps the gesture's events coming, though only the press selects.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if (m_isTouchMode)
			return false;
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Each move steps one tile in the sign of the motion, clamped so the cursor stays on
			// the board.
			m_cursorX = Math.max(0, Math.min(m_model.m_width - 2, m_cursorX + 2 * (int) Math.signum(event.getX())));
			m_cursorY = Math.max(0, Math.min(m_model.m_height - 2, m_cursorY + 2 * (int) Math.signum(event.getY())));
			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			RectF r = rect(m_cursorX, m_cursorY, 0);
			select(r.centerX(), r.centerY());
		}
		return true;
	}
}
