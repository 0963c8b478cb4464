/*
 * Full-screen help page with no title bar. It fills a title and body from string resources and
 * closes through a return button. The body string uses the token "NewLine" where line breaks
 * belong.
 */
package com.torrovio.mahjonggde;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		TextView help_title = (TextView) findViewById(R.id.textHelpTitle);
		help_title.setText(getString(R.string.textHelpTitle));

		TextView help = (TextView) findViewById(R.id.textHelp);
		// replaceAll treats "NewLine" as a regex with no special characters, so every occurrence
		// becomes a real line break.
		help.setText(getString(R.string.textHelp).replaceAll(
				"NewLine", "\n"));

		Button btReturn = (Button) findViewById(R.id.btHelpReturn);
		btReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing this activity returns to whichever activity started it.
				finish();
			}
		});
	}
}
