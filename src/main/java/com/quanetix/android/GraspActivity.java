package com.quanetix.android;

/**
 * The screen openGraspActivity starts: it shows the category's name.
 */
public class GraspActivity extends MedlineActivity {
}
