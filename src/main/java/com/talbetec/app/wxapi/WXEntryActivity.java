/*
 * Receives Weixin OAuth callbacks through the inherited base activity.
 */
package com.talbetec.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * The empty body means all callback handling comes from AbsWXCallbackActivity.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
