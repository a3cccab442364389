package com.ralvavan.dp.template.kiosk.component.clipping;

import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;

/**
 * The kiosk's clipping tool, which ReaderLauncher names to the reader (ExtraOptionClippingActivity):
 * its clips go to the directory the kiosk's clippings tab browses.
 */
public class KioskClippingActivity extends ClippingToolActivity {
}
