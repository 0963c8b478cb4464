/*
 * Renders the launched activity's window into a bitmap and paints the welcome dialog centred on
 * top of it. The dialog lives in its own window, which drawing the activity's decor view leaves
 * out. Native graphics mode makes the drawing produce real pixels.
 */
package com.torrovio.mahjonggde;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the activity as the launcher would and saves what it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		View root = Robolectric.buildActivity(MahjonggActivity.class).setup().get().getWindow().getDecorView();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// The offset puts the dialog in the middle of the activity's window.
		canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		File file = new File("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		System.out.println(file.getAbsolutePath());
	}
}
