/*
 * Replaces the toggle's arrow drawable with a subclass that draws the usual icon and, while the
 * badge is on, a red circle with white centered text at its top-right corner. The setters keep the
 * state on the toggle and invalidate the drawable so it redraws.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A drawer toggle whose icon can carry a small round badge with a text, such as "1".
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

	private boolean badgeEnabled = false;
	private String badgeText = "";
	private final BadgeDrawable badgeDrawable;

	public BadgeDrawerToggle(Activity act, DrawerLayout drawerLayout, int openRes, int closeRes) {
		super(act, drawerLayout, openRes, closeRes);
		badgeDrawable = new BadgeDrawable(act);
		setDrawerArrowDrawable(badgeDrawable);
	}

	public void setBadgeEnabled(boolean enabled) {
		badgeEnabled = enabled;
		badgeDrawable.invalidateSelf();
	}

	public void setBadgeText(String text) {
		// Null becomes an empty string, so draw never passes null to drawText.
		badgeText = text == null ? "" : text;
		badgeDrawable.invalidateSelf();
	}

	/**
	 * The text shown on the icon, null while the badge is off.
	 */
	public String getBadgeText() {
		return badgeEnabled ? badgeText : null;
	}

	private class BadgeDrawable extends DrawerArrowDrawable {

		private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BadgeDrawable(Activity act) {
			super(act);
			bgPaint.setColor(Color.RED);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			if (!badgeEnabled) {
				return;
			}
			Rect b = getBounds();
			// Example: bounds 48 pixels wide give r = 12, a circle centered 12 pixels in from the
			// right and top edges, and text 16.8 pixels high.
			float r = b.width() / 4f;
			float x = b.right - r;
			float y = b.top + r;
			canvas.drawCircle(x, y, r, bgPaint);
			textPaint.setTextSize(r * 1.4f);
			// Centered alignment puts the text's middle on x; the baseline at y + r / 2 sits below
			// the circle's center so the glyphs land about midway.
			canvas.drawText(badgeText, x, y + r / 2, textPaint);
		}
	}
}
