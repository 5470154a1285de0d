package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.quanetix.android.R;
import com.quanetix.android.view.FavsAndHistoryMiniView;

/**
 * Holds the tablet mini view's handler for a long press on a note.
 */
public class NotesActivity {

	/**
	 * msg.obj is the Note: asks to remove it, then refreshes the mini view.
	 */
	public static Handler getNotesPopupDialogHandler(final Activity act, final FavsAndHistoryMiniView miniView, Object unused) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Note note = (Note)msg.obj;
				if (note == null)
					return false;
				new AlertDialog.Builder(act)
					.setMessage(act.getString(R.string.remove_note_msg_1) + note.getTitle() + act.getString(R.string.remove_note_msg_2_default))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NotesDB.getInstance(act).removeNote(note);
							miniView.initialize(act, null);
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				return false;
			}
		});
	}
}
