/*
 * Pause menu drawn through the GL dialog classes, switching one dialog between three contents: the
 * main menu, a restart confirmation and a quit confirmation. Each content sets its size and row
 * grid in onCreate, adds one text row per option, and handles taps by the tapped cell's tag index,
 * which follows the order rows were added.
 */
package com.jaldavel.solitaire;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.gl.GLDialog;
import com.jaldavel.gl.GLScreen;
import com.jaldavel.gl.GLText;
import com.jaldavel.gl.GLView;

public class PauseDialog extends GLDialog
{
	SolitaireActivity activity;

	public PauseDialog(GLScreen parentScreen)
	{
		super(parentScreen, "dlg_background.jpg", 1.6f);
		// The owning screen's activity must be a SolitaireActivity, since the menu drives its game
		// and screens.
		activity = (SolitaireActivity) parentScreen.activity;

		setContent(contentMain);
	}

	public GLDialog.Content contentMain = new GLDialog.Content()
	{
		GLText txtUndo;

		@Override
		public void onCreate()
		{
			width = 9;
			height = 10;
			cellsX = 1;
			cellsY = 5;

			setTitle(R.string.pausedlg_title);

			txtUndo = addText(0, 0, R.string.pausedlg_undo);
			addText(0, 1, R.string.pausedlg_help);
			addText(0, 2, R.string.pausedlg_restart);
			addText(0, 3, R.string.pausedlg_settings);
			addText(0, 4, R.string.pausedlg_quit);
		}

		@Override
		public void onShow()
		{
			// Undo is enabled and brightly tinted only when the game has a move to undo; the text
			// is set again so it renders with the new colours.
			txtUndo.enabled = activity.game.undo_canUndo();
			txtUndo.colour = txtUndo.enabled ? 0xffff8080 : 0xe0e0e0e0;
			txtUndo.strokeColour = txtUndo.enabled ? 0xff000000 : 0xc0c0c0c0;
			txtUndo.setText(txtUndo.text);
		}

		@Override
		public void onCellTapped(GLView tappedCell)
		{
			Sound.click();

			// The tag is the row index passed to addText, so case numbers match row order.
			int index = (Integer) tappedCell.tag;

			switch (index)
			{
			case 0:
				// Checked again at tap time rather than relying on the row's enabled flag; the
				// dialog closes before the undo runs.
				if (activity.game.undo_canUndo())
				{
					dismiss();
					activity.game.undo_doUndo();
				}
				break;
			case 1:
				activity.startActivity(HelpActivity.class);
				break;
			case 2:
				setContent(contentRestart);
				break;
			case 3:
				activity.startSettingsActivity();
				break;
			case 4:
				setContent(contentQuit);
				break;
			}
		}
	};

	public GLDialog.Content contentRestart = new GLDialog.Content()
	{
		@Override
		public void onCreate()
		{
			width = 15;
			height = 6;
			cellsX = 1;
			cellsY = 3;

			setTitle(R.string.pausedlg_restart_confirm);

			addText(0, 0, R.string.pausedlg_yes_same_cards);
			addText(0, 1, R.string.pausedlg_yes_new_cards);
			addText(0, 2, R.string.pausedlg_no);
		}

		@Override
		public void onShow()
		{
		}

		@Override
		public void onCellTapped(GLView tappedCell)
		{
			Sound.click();

			int index = (Integer) tappedCell.tag;

			// The argument is true only for the new-cards row, and false restarts with the same
			// cards.
			if (index == 0)
				activity.onRestartGame(false);
			else if (index == 1)
				activity.onRestartGame(true);
			else if (index == 2)
				dismiss();
		}

	};

	public GLDialog.Content contentQuit = new GLDialog.Content()
	{
		@Override
		public void onCreate()
		{
			width = 12;
			height = 5;
			cellsX = 1;
			cellsY = 2;

			setTitle(R.string.pausedlg_quit_confirm);

			addText(0, 0, R.string.pausedlg_yes);
			addText(0, 1, R.string.pausedlg_no);
		}

		@Override
		public void onShow()
		{
		}

		@Override
		public void onCellTapped(GLView tappedCell)
		{
			Sound.click();

			int index = (Integer) tappedCell.tag;

			if (index == 0)
				activity.onQuitGame();
			else if (index == 1)
				dismiss();
		}
	};
}
