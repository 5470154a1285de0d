package com.quanetix.android;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.record.Record;

/**
 * Shows the Record passed in the "record" extra (title and body; a record without its body, as the
 * history keeps them, is read again) and adds it to the history.
 */
public class RecordActivity extends UBActivity {

	protected Record rec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rec = getIntent().getParcelableExtra(IntentExtraField.record.name());
		if (rec == null) {
			finish();
			return;
		}
		Record read = (rec.getBody() == null) ? Record.createRecord(this, rec.getUrl(), rec.getCatCode()) : null;
		if (read != null && read.getBody() != null)
			rec = read;
		setContentView(R.layout.record_ll);
		((TextView)findViewById(R.id.record_title_tv)).setText(rec.getTitle());
		((WebView)findViewById(R.id.record_body_wv)).loadDataWithBaseURL(getBaseUrl(), (rec.getBody() != null) ? rec.getBody() : "", "text/html", "utf-8", null);
		Record.addToHistory(this, rec);
	}

	protected String getBaseUrl() {
		return null;
	}
}
