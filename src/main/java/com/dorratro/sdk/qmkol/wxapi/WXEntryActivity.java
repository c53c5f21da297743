/*
 * Adds nothing of its own; all of its behaviour comes from WXBaseActivity.
 */
package com.dorratro.sdk.qmkol.wxapi;

import com.valvobex.center.widget.WXBaseActivity;

public class WXEntryActivity extends WXBaseActivity {
}
