/*
 * Builds a board from a raw resource of block records, deals the faces with a seeded shuffle, and
 * holds the play state that the view draws and changes. Removing and restoring a pair both go
 * through one stack move. select pushes a matched pair onto the redo stack and replays it, and
 * undo and redo shift pairs between the two stacks. Each change recounts tiles and moves, rewrites
 * the toolbar texts and checks whether the board is cleared.
 */
package com.torrovio.mahjonggde;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Scanner;

/**
 * The game's rules. Positions are in half-tile units; a tile covers two units each way. Faces 0-26
 * are the suits, 27-30 the winds, 31-33 the dragons, 34-37 the flowers and 38-41 the seasons.
 */
public class MahjonggModel
{
	public String m_currentMap = "";
	public String m_currentSeed = "";
	/**
	 * Volatile, so a write from any thread is seen by the drawing code, which shows the hint only
	 * while both this and m_hintShown are set.
	 */
	public volatile boolean m_isHint;
	boolean m_hintShown;
	Tile[] m_hint;
	Tile m_selected;
	int m_width;
	int m_height;
	final ArrayList<Tile> m_tiles = new ArrayList<Tile>();
	private final ArrayList<Tile[]> m_undo = new ArrayList<Tile[]>();
	private final ArrayList<Tile[]> m_redo = new ArrayList<Tile[]>();
	private final Context m_context;
	private final MahjonggActivity m_activity;
	private boolean m_doShowMoves;
	private int m_tilesLeft;

	static class Tile
	{
		int m_x, m_y, m_z, m_face;
		boolean m_removed, m_marked;
	}

	public MahjonggModel(Context context, MahjonggActivity activity)
	{
		m_context = context;
		m_activity = activity;
	}

	void newGame(String map, String seed)
	{
		// An empty seed becomes a random number from 0 to 99999 and is stored with the map, so the
		// same deal can be replayed.
		if (seed.length() == 0)
		{
			seed = String.valueOf(new Random().nextInt(100000));
		}
		m_currentMap = map;
		m_currentSeed = seed;
		Resources res = m_context.getResources();
		Scanner in = new Scanner(res.openRawResource(res.getIdentifier(map, "raw", m_context.getPackageName())));
		ArrayList<Integer> faces = new ArrayList<Integer>();
		while (in.hasNextInt())
		{
			// Each record gives a layer and inclusive x and y ranges, filled every two units
			// because a tile is two units wide and high.
			int z = in.nextInt(), x0 = in.nextInt(), x1 = in.nextInt(), y0 = in.nextInt(), y1 = in.nextInt();
			for (int y = y0; y <= y1; y += 2)
			{
				for (int x = x0; x <= x1; x += 2)
				{
					Tile t = new Tile();
					t.m_x = x;
					t.m_y = y;
					t.m_z = z;
					// Faces are first given in order: the first 136 tiles get four of each face
					// 0-33, and later tiles get one each from 34 up, so tile 137 gets face 35.
					t.m_face = faces.size() < 136 ? faces.size() / 4 : faces.size() - 102;
					faces.add(t.m_face);
					m_tiles.add(t);
					// The board size is the far edge of the furthest tile, two units past its
					// position.
					m_width = Math.max(m_width, x + 2);
					m_height = Math.max(m_height, y + 2);
				}
			}
		}
		// Seeding with the seed's hash makes the same seed on the same map give the same deal.
		Collections.shuffle(faces, new Random(seed.hashCode()));
		for (int i = 0; i < faces.size(); i++)
		{
			m_tiles.get(i).m_face = faces.get(i);
		}
		movesAll();
	}

	boolean isFree(Tile t)
	{
		boolean left = true, right = true;
		for (Tile u : m_tiles)
		{
			// Only tiles whose rows overlap this one count, and a row offset of one half-tile
			// still overlaps.
			if (u.m_removed || u == t || Math.abs(u.m_y - t.m_y) >= 2)
				continue;
			if (u.m_z > t.m_z && Math.abs(u.m_x - t.m_x) < 2)
				return false;
			if (u.m_z == t.m_z)
			{
				// A same-layer tile exactly one tile width away closes that side, and the tile is
				// free while either side stays open.
				left &= u.m_x != t.m_x - 2;
				right &= u.m_x != t.m_x + 2;
			}
		}
		return left || right;
	}

	static boolean matches(Tile a, Tile b)
	{
		// Equal faces match, and so do any two flowers (34-37) or any two seasons (38-41), so 34
		// matches 37 but not 38.
		return a.m_face == b.m_face || a.m_face >= 34 && b.m_face >= 34 && (a.m_face < 38) == (b.m_face < 38);
	}

	void select(Tile t)
	{
		if (!isFree(t))
			return;
		if (t == m_selected)
		{
			m_selected = null;
		}
		else if (m_selected != null && matches(t, m_selected))
		{
			// A new removal drops the redo history, then the pair is replayed through redo, so the
			// removal, the recount and the game-over check share one path.
			m_redo.clear();
			m_redo.add(new Tile[] { m_selected, t });
			redo();
		}
		else
		{
			m_selected = t;
		}
	}

	private void move(ArrayList<Tile[]> from, ArrayList<Tile[]> to, boolean removed)
	{
		if (from.isEmpty())
			return;
		Tile[] pair = from.remove(from.size() - 1);
		pair[0].m_removed = pair[1].m_removed = removed;
		to.add(pair);
		m_selected = null;
		movesAll();
		if (m_tilesLeft == 0)
		{
			m_activity.showGameOverDialog();
		}
	}

	public void undo()
	{
		move(m_undo, m_redo, false);
	}

	public void redo()
	{
		move(m_redo, m_undo, true);
	}

	/**
	 * Recounts the tiles and the matching pairs of free tiles, marks the free tiles that have a
	 * match while show-moves is on, and writes both counters into the toolbar.
	 */
	public void movesAll()
	{
		ArrayList<Tile> free = new ArrayList<Tile>();
		m_tilesLeft = 0;
		for (Tile t : m_tiles)
		{
			t.m_marked = false;
			if (!t.m_removed)
			{
				m_tilesLeft++;
				if (isFree(t))
					free.add(t);
			}
		}
		int moves = 0;
		// Each unordered pair is counted once, so three free tiles of one face give three moves.
		for (int i = 0; i < free.size(); i++)
		{
			for (int j = i + 1; j < free.size(); j++)
			{
				if (matches(free.get(i), free.get(j)))
				{
					moves++;
					// Marks follow the show-moves switch, so turning it off clears them at the
					// next recount.
					free.get(i).m_marked = free.get(j).m_marked = m_doShowMoves;
				}
			}
		}
		((TextView) m_activity.findViewById(R.id.textTilesLeft)).setText(m_context.getString(R.string.resTilesLeft, m_tilesLeft));
		((TextView) m_activity.findViewById(R.id.textMovesLeft)).setText(m_context.getString(R.string.resMovesLeft, moves));
	}

	public void hint()
	{
		for (Tile a : m_tiles)
		{
			for (Tile b : m_tiles)
			{
				// The first matching free pair in list order wins; if there is none, the previous
				// hint is left as it was.
				if (a != b && !a.m_removed && !b.m_removed && matches(a, b) && isFree(a) && isFree(b))
				{
					m_hint = new Tile[] { a, b };
					m_hintShown = true;
					return;
				}
			}
		}
	}

	public void updateHint()
	{
		m_hintShown = !m_hintShown;
	}

	public void unselectHint()
	{
		m_hint = null;
	}

	public void shuffle()
	{
		ArrayList<Integer> faces = new ArrayList<Integer>();
		for (Tile t : m_tiles)
		{
			if (!t.m_removed)
				faces.add(t.m_face);
		}
		// Only faces still on the board are shuffled, unseeded, and put back in list order, so the
		// face counts stay the same and removed tiles keep their faces for undo.
		Collections.shuffle(faces);
		for (Tile t : m_tiles)
		{
			if (!t.m_removed)
				t.m_face = faces.remove(0);
		}
		m_selected = null;
		movesAll();
	}

	public void setShowMoves(boolean doShowMoves)
	{
		m_doShowMoves = doShowMoves;
	}

	public boolean doShowMoves()
	{
		return m_doShowMoves;
	}
}
