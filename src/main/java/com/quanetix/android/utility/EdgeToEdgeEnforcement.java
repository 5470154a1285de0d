package com.quanetix.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/*
when EdgeToEdge display is enforced, content can be drawn behind the transparent status bar,
action bar and navigation bar.

to keep content out from under the transparent bars, padding (or margin) is added to the
parent view, so that its children are below / above the bars.

the top padding is: actionBarSize + statusBarHeight,
and the bottom padding is: getInsets(WindowInsetsCompat.Type.systemBars()).bottom

developer.android.com/reference/android/view/WindowInsets
developer.android.com/reference/android/view/WindowInsets#getInsets(int)
developer.android.com/reference/android/view/WindowInsets.Type
https://developer.android.com/reference/androidx/core/view/WindowInsetsCompat
*/
public class EdgeToEdgeEnforcement {

	public static final String TAG = "ub-EdgeToEdgeEnforcement";
	public static int sActionBarHeight = 0;
	public static int sStatusBarHeight = 0;

	/**
	 apply padding or margin (use margin if the view already has a background and you want the
	 background to default behind any transparent bars),
	 to a view that is going to be displayed under the transparent status bar and navigation bar in an EdgeToEdge enforced target 35+ app.
	 @param activity the activity is necessary to read window insets
	 used to reserve top and bottom padding / margins, to make contents not touch actionBar + status bar,
	 and bottom navigation bar
	 @param resetPadding when true, the view is set to fit system windows and the bottom
	 padding / margin is taken from the system bars insets; otherwise the bottom value is 0.
	 @param useMargin apply margins instead of padding
	 note: since this relies on readActionBarHeight() and readStatusBarHeightByWindow(),
	 we do not use margin values in this function - possible BUG - not the best approach.
	 TODO should use ViewTreeObserver / OnApplyWindowInsetsListener
	 notes: developer.android.com/reference/android/view/OnApplyWindowInsetsListener
	 */
	public static void applyPaddingForEdgeToEdge(AppCompatActivity activity, View view,
		boolean resetPadding, boolean useMargin) {

		// Below API 35, or when targeting below 35, the view is left untouched.
		if (!isEdgeToEdgeEnforced(activity)) return;

		readActionBarHeight(activity);
		readStatusBarHeightByWindow(activity);

		int paddingBottom = 0;

		if (resetPadding) {

			view.setFitsSystemWindows(true);

			// This is null while the view is not attached to a window, and then the bottom stays
			// 0.
			final WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);

			if (rootInsets != null) {

				Insets insets = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				paddingBottom = insets.bottom;

			} //end if we received insets
		} //end if we are resetting padding

		// For example, an action bar of 147 px plus a status bar of 63 px gives 210 px.
		final int paddingTop = sActionBarHeight + sStatusBarHeight;
		Log.i(TAG, "applying " + (useMargin ? "margin" : "padding") +
			", existing: " + view.getPaddingLeft() +
			"," + view.getPaddingTop() + "," + view.getPaddingRight() + "," + view.getPaddingBottom() +
			", top: " + paddingTop + ", bottom: " + paddingBottom);

		if (useMargin) {

			// The view's layout params must be MarginLayoutParams, or this cast throws
			// ClassCastException.
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			final int newMarginTop = getNewPaddingOrMargin(mp.topMargin, paddingTop);
			final int newMarginBottom = getNewPaddingOrMargin(mp.bottomMargin, paddingBottom);

			mp.setMargins(mp.leftMargin, newMarginTop, mp.rightMargin, newMarginBottom);
			view.setLayoutParams(mp);

		} else {

			final int newPaddingTop = getNewPaddingOrMargin(view.getPaddingTop(), paddingTop);
			final int newPaddingBottom = getNewPaddingOrMargin(
				view.getPaddingBottom(), paddingBottom);

			view.setPadding(
				view.getPaddingLeft(), newPaddingTop,
				view.getPaddingRight(), newPaddingBottom);

		} //end if resetting margins or padding

	} //end applyPaddingForEdgeToEdge()



	public static void setActionBarHeight(int height) {

		// A read of 0 counts as unset and keeps the last nonzero height.
		if (height != 0) {
			Log.i(TAG, "setting setActionBarHeight: " + height);
			sActionBarHeight = height;
		}

	} //end setActionBarHeight()



	public static void setStatusBarHeight(int height) {

		if (height != 0) {
			Log.i(TAG, "setting sStatusBarHeight: " + height);
			sStatusBarHeight = height;
		}

	} //end setStatusBarHeight()



	/**
	 * Any positive existing value wins, so repeated calls never stack the offset. For example,
	 * current 16 and new 80 keep 16, while current 0 and new 80 give 80.
	 */
	private static int getNewPaddingOrMargin(int current, int newPaddingOrMargin) {

		// preserve existing padding or margin, if it exists
		if (current > 0) {
			Log.w(TAG, "existing padding or margin: " + current + ", was going to be: " + newPaddingOrMargin);
			return current;
		}

		return newPaddingOrMargin;

	} //end getNewPaddingOrMargin()



	/**
	 * Check if the app will enforce EdgeToEdge display.
	 * which is on for:
	 * - Android 15 (apiLevel 35) and above, when the app targets 35 and above
	 */
	public static boolean isEdgeToEdgeEnforced(@NonNull Context context) {

		if (Build.VERSION.SDK_INT < 35) return false;

		return context.getApplicationInfo().targetSdkVersion >= 35;

	} //end isEdgeToEdgeEnforced()



	private static void readActionBarHeight(@NonNull Context context) {

		final TypedValue tv = new TypedValue();
		int actionBarHeight = 0;

		final boolean resolved = context.getTheme().resolveAttribute(
			android.R.attr.actionBarSize, tv, true);

		if (resolved) {

			// This converts the theme dimension, such as 56dp, into pixels for this display's
			// density.
			actionBarHeight = TypedValue.complexToDimensionPixelSize(
				tv.data, context.getResources().getDisplayMetrics());

		} //end if able to resolve android.R.attr.actionBarSize

		setActionBarHeight(actionBarHeight);

	} //end readActionBarHeight()



	/**
	 * The context must be an Activity because of the cast below. The only caller passes one.
	 */
	private static void readStatusBarHeightByWindow(@NonNull Context context) {

		final Rect rectangle = new Rect();

		// the top of the visible display frame is the status bar height
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// The top is 0 until the window has a laid-out frame. In that case the last status bar
		// height is kept.
		setStatusBarHeight(rectangle.top);

	} //end readStatusBarHeightByWindow()

} //end EdgeToEdgeEnforcement class
