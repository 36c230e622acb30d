package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the runtime's WeChat sign-in callback Activity: a plain Activity; sign-in services
 * are not rebuilt here.
 */
public class AbsWXCallbackActivity extends Activity {
}
