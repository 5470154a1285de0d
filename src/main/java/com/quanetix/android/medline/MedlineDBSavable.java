package com.quanetix.android.medline;

import com.quanetix.android.record.Savable;

/** A Medline item that can be saved: an article or a saved search. */
public interface MedlineDBSavable extends Savable
{
}
