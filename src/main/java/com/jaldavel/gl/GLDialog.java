/*
 * Draws a modal dialog: a textured background, a nine-patch border, a title and a stack of Content
 * pages, of which only the top page is drawn and touched. Pushing or popping a page starts an
 * elastic animation from the current size to the page's size. setSize only flags the change, and
 * the next glDraw applies it. Touches from GLActivity press a cell on down and mark it tapped on
 * up, and onSingleTap passes it to the page.
 */
package com.jaldavel.gl;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLDialog {
	private static final int PADDING = 0;
	private static final float paddingTop = 1;
	private static final float paddingBottom = 0.5f;
	private static final String TAG = "GLDialog";
	public GLActivity activity;
	GLTextureView background;
	GLNinepatch border;
	GLText title;

	/**
	 * One page laid out in cellsY rows over width × height. Subclasses fill views and must set
	 * width and height in onCreate, because setContent reads them right after.
	 */
	public abstract class Content {
		protected List<GLView> views = new ArrayList<GLView>();
		protected float width;
		protected float height;
		protected int cellsX;
		protected int cellsY;
		public int titleId;

		protected abstract void onCreate();

		protected abstract void onCellTapped(GLView cell);

		protected abstract void onShow();

		protected void setTitle(int titleId) {
			this.titleId = titleId;
		}

		public void glDraw(GL11 gl) {
			for (int i = 0; i < views.size(); i++) {
				GLView view = views.get(i);
				if (view.isPressed()) {
					// Pressed views are drawn 0.1 lower, and the shift is undone afterwards so
					// later views stay in place.
					gl.glTranslatef(0, -0.1f, 0);
				}
				view.draw(gl);
				if (view.isPressed()) {
					gl.glTranslatef(0, 0.1f, 0);
				}
			}
		}

		protected GLText addText(int cellx, int celly, int textId) {
			return addText(cellx, celly, textId, 0xffe62d50, 0xffe49333, true);
		}

		protected GLText addText(int cellx, int celly, int textId, int colour1,
				int colour2, boolean enabled) {
			// Rows share the height minus 1.5 of padding. Example: height 8 and cellsY 4 give
			// cellHeight 1.625. Row 0 is then centred at 4 - 0.8125 - 1 = 2.1875, and row 2 at
			// -1.0625.
			float cellHeight = (height - (paddingTop + paddingBottom))
					/ cellsY;
			float x = PADDING;
			float cell0y = height / 2 - cellHeight / 2 - paddingTop;
			float celly2 = cell0y - celly * cellHeight;
			GLText view = new GLText(null, x, celly2, cellHeight,
					activity.font, 64, 24);
			view.enabled = enabled;
			// Disabled text is drawn in greys instead of the given colours.
			view.colour = enabled ? colour1 : 0xc0c0c0c0;
			view.setGradient(!enabled ? 0xffc0c0c0 : colour1,
					!enabled ? 0xffe0e0e0 : colour2);
			view.setText(activity.getString(textId));
			views.add(view);
			// The row index is stored as the tag so onCellTapped can tell which row was hit.
			view.tag = celly;
			return view;
		}

	}

	List<Content> content = new ArrayList<Content>();

	GLView pressedCell;

	GLView tappedCell;

	Content currentContent;

	GLAnimation.Animation sizeAnimation;

	float width;

	float height;

	public GLDialog(GLScreen screen, String background, float aspect) {
		activity = screen.activity;
		this.background = new GLTextureView(screen, 0, 0, 10 * aspect, 10,
				background);
		border = new GLNinepatch(activity, "dlg_border.9.png", 28, 8, 28, 28, 8,
				28, 2.0f);
		// The dialog starts at 2x2 so the first page animates open from small.
		setSize(2, 2);
	}

	public void onShow() {
		if (currentContent != null) {
			showTitle(currentContent.titleId);
			currentContent.onShow();
		}
	}

	public void dismiss() {
		// Pops pages until only the first remains, then clears the activity's reference.
		while (popContent()) {
		}
		activity.currentDialog = null;
	}

	public void setContent(Content content) {
		content.onCreate();
		sizeAnimation = new DialogAnimation(content.width + PADDING
				+ PADDING, content.height + PADDING + PADDING);
		this.content.add(content);
		currentContent = content;
		showTitle(currentContent.titleId);
	}

	public boolean popContent() {
		boolean popped = false;
		// The last page is never removed. Returning false tells the back handler to dismiss the
		// dialog instead.
		if (content.size() > 1) {
			content.remove(currentContent);
			currentContent = content.get(content.size() - 1);
			showTitle(currentContent.titleId);
			sizeAnimation = new DialogAnimation(currentContent.width
					+ PADDING + PADDING, currentContent.height
					+ PADDING + PADDING);
			popped = true;
		}
		return popped;
	}

	private class DialogAnimation extends GLAnimation.Animation {
		/**
		 * The start size is captured when the animation is built, so a new animation begins from
		 * whatever size is showing.
		 */
		float oldwidth = width;
		float oldheight = height;
		float newwidth;
		float newheight;

		public DialogAnimation(float newwidth, float newheight) {
			super(background, 1000, 0);
			this.newwidth = newwidth;
			this.newheight = newheight;
		}

		@Override
		public void apply(float time) {
			float w = GLAnimation.elasticEaseOut(time, oldwidth, newwidth
					- oldwidth, duration);
			float h = GLAnimation.elasticEaseOut(time, oldheight, newheight
					- oldheight, duration);
			GLDialog.this.setSize(w, h);
		}

		@Override
		public void onFinish() {
			sizeAnimation = null;
		}
	}

	private boolean sizeNeeded;

	protected void setSize(float width, float height) {
		this.width = width;
		this.height = height;
		sizeNeeded = true;
	}

	public void glDraw(GL11 gl) {
		if (sizeNeeded) {
			sizeNeeded = false;
			background.quad.tex.bind(gl);
			background.setSize(width, height);
			float texwidth = width / 20;
			// The texture region grows with the dialog, so the image is not stretched. A 10x5
			// dialog samples a centred region 0.5 wide and 0.25 tall, and the border extends 0.3
			// past each edge.
			float texheight = texwidth / (width / height);
			background.quad.setTexCoords(0.5f - texwidth / 2,
					0.5f - texheight / 2, 0.5f + texwidth / 2, 0.5f
							+ texheight / 2);
			border.setSize(width + 0.6f, height + 0.6f);
			if (title != null) {
				title.pos.y = height / 2;
			}
		}
		background.draw(gl);
		border.draw(gl);

		title.draw(gl);

		int winwidth = activity.surfaceWidth;
		int winheight = activity.surfaceHeight;
		// Dialog units become pixels on a view 20 units wide and 20 / SCREEN_ASPECT tall. On
		// 800x480 at aspect 1.666, a 10x6 dialog becomes a 400x240 scissor box at (200, 120),
		// which clips the page.
		float wm = winwidth / 20f;
		float hm = winheight / (20 / GLActivity.SCREEN_ASPECT);
		float w = wm * (this.width - PADDING);
		float h = hm * (this.height - PADDING);
		gl.glScissor((int) (winwidth - w) / 2, (int) (winheight - h) / 2,
				(int) w, (int) h);
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		if (currentContent != null) {
			currentContent.glDraw(gl);
		}
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		if (sizeAnimation != null) {
			// Ticked after drawing, so a size change shows on the next frame.
			sizeAnimation.tick();
		}
	}

	public void showTitle(int titleId) {
		if (title == null) {
			// Created once and placed on the dialog's top edge; later calls only change its text.
			title = new GLText(null, 0, height / 2, 1.75f, activity.font, 48,
					24);
		}
		title.setText(activity.getString(titleId));
	}

	public void onTouchEvent(int action, GLFloat3 pt) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The first hit view is pressed. On up it becomes tappedCell, which onSingleTap then
			// delivers; a down clears the last one, so a tap on no view delivers nothing.
			tappedCell = null;
			for (GLView cell : currentContent.views) {
				if (cell.hitTest(pt)) {
					cell.setPressed(true);
					pressedCell = cell;
					return;
				}
			}
			pressedCell = null;
			break;
		case MotionEvent.ACTION_UP:
			if (pressedCell != null) {
				pressedCell.setPressed(false);
				tappedCell = pressedCell;
				pressedCell = null;
			}
			break;
		}
	}

	public void onSingleTap() {
		if (tappedCell != null) {
			currentContent.onCellTapped(tappedCell);
		}
	}
}
