package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's entry Activity, which hosts the script pages.
 */
public class PandoraEntryActivity extends Activity {
}
