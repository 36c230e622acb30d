/*
 * Inherits all behaviour from AbsWXCallbackActivity and adds no members of its own.
 */
package com.ixmelia.blue.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
