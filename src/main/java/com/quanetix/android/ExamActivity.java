package com.quanetix.android;

/**
 * Shows an exam record (type 2). When the "exam_link" extra is IntentExtraField.url, the body's
 * links resolve against the record's url.
 */
public class ExamActivity extends RecordActivity {

	@Override
	protected String getBaseUrl() {
		return (getIntent().getSerializableExtra(IntentExtraField.exam_link.name()) == IntentExtraField.url) ? rec.getUrl() : null;
	}
}
