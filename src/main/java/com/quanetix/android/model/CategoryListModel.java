package com.quanetix.android.model;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;

import java.util.ArrayList;

/**
 * The categories the home screen lists.
 */
public class CategoryListModel {

	/**
	 * The home list: the content categories and, on phones, favorites, notes (when the app has
	 * notes) and recent, in CatsInOrder's order.
	 */
	public static ArrayList<Category> getCategories(Context ctx) {
		ArrayList<Category> cats = new ArrayList<Category>(CategoriesDB.getCategoriesDB(ctx).getCategories(ctx));
		if (!UBActivity.getTabMode()) {
			cats.add(new FavoritesCategory(ctx));
			if (UBActivity.hasNotesResource(ctx)) {
				cats.add(new NotesCategory(ctx));
			}
			cats.add(new HistoryCategory(ctx));
		}
		return new CatsInOrder(ctx, cats).getSortedCats();
	}

	/**
	 * The code of the only content category in cats (CategoriesDB's when null), -1 when there
	 * are none or several.
	 */
	public static int getSingleCatCode(Context ctx, ArrayList<Category> cats) {
		if (cats == null) {
			cats = CategoriesDB.getCategoriesDB(ctx).getCategories(ctx);
		}
		int code = -1;
		int n = 0;
		for (Category cat : cats) {
			if (cat instanceof ContentCategory) {
				code = ((ContentCategory) cat).getCatCode();
				n++;
			}
		}
		return n == 1 ? code : -1;
	}
}
