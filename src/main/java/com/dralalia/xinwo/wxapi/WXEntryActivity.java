/*
 * Adds nothing to EntryActivity, so every behaviour comes from that parent.
 */
package com.dralalia.xinwo.wxapi;

public class WXEntryActivity extends EntryActivity {

	
}
