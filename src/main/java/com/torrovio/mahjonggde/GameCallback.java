/*
 * Lets a dialog ask its owner to start a game.
 */
package com.torrovio.mahjonggde;

interface GameCallback
{
	public void onNewGame(String map, String seed, boolean isTouchMode);
}
