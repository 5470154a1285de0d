package com.quanetix.android.sync;

/** Holds how the user came on board; the saved flag is the ordinal. */
public class OnBoardingWebView
{
	public enum SignInFlag { none, sign_in, google_purchased }
}
