/*
 * An empty EntryActivity subclass, so it behaves exactly like its parent.
 */
package com.dralalia.xinwo.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
