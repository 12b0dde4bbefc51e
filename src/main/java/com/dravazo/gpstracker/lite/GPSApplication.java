/*
 * Application subclass holding two boolean flags, both false at start.
 */
package com.dravazo.gpstracker.lite;

import android.app.Application;

public class GPSApplication extends Application
{
	boolean mIMTrackingDialogShown = false;
	boolean mTrackingMeDialogShown = false;
}
