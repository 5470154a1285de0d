package com.quanetix.android;

import android.os.Bundle;
import android.widget.TextView;

import com.quanetix.android.category.Category;

/**
 * The screen openMedlineActivity starts: it shows the category's name and the url it was opened for.
 */
public class MedlineActivity extends UBActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Category cat = getIntent().getParcelableExtra(IntentExtraField.category.name());
		String url = getIntent().getStringExtra(IntentExtraField.url.name());
		TextView tv = new TextView(this);
		tv.setPadding(24, 24, 24, 24);
		tv.setText(((cat != null) ? cat.getName() : "") + ((url != null) ? "\n" + url : ""));
		setContentView(tv);
	}
}
