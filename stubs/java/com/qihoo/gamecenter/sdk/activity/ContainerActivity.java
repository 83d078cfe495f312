/* Stand-in for the 360 game SDK's screen (the SDK is not available here): a plain Activity. */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
