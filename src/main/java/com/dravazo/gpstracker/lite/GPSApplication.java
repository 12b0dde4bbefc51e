package com.dravazo.gpstracker.lite;

import android.app.Application;

public class GPSApplication extends Application
{
	boolean mIMtackingDialogShown = false;
	boolean mTrackingMeDialgoShown = false;
}
