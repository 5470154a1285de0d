package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatEditText;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;

/**
 * Edits a favorite's tags as comma-separated text; the "pin" tag is kept out of the text and
 * stays as it was.
 */
public class TagDialogView extends AppCompatEditText {

	private FavMedRecord rec;

	public TagDialogView(Activity act, FavMedRecord rec) {
		super(act);
		this.rec = rec;
		ArrayList<String> tags = new ArrayList<String>(rec.getTags());
		tags.remove(FavoritesDB.PIN_TAG);
		setText(TextUtils.join(", ", tags));
		setHint(R.string.tags_hint);
	}

	/**
	 * OK replaces the favorite's tags in FavoritesDB, then sends an empty message to handler.
	 */
	public void show(final Activity act, final Handler handler) {
		new AlertDialog.Builder(act)
			.setTitle(R.string.edit_tags)
			.setView(this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> tags = new ArrayList<String>();
					for (String tag : getText().toString().split(",")) {
						tag = tag.trim();
						if (tag.length() > 0 && !tags.contains(tag))
							tags.add(tag);
					}
					if (rec.isPinned() && !tags.contains(FavoritesDB.PIN_TAG))
						tags.add(FavoritesDB.PIN_TAG);
					FavoritesDB db = FavoritesDB.getInstance(act);
					db.removeRecFromAllTags(rec.getSavable());
					db.addTagsToDB(rec.getSavable(), tags, true);
					handler.sendEmptyMessage(0);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
