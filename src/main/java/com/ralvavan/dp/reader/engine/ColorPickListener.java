/*
 * One callback carrying a channel number and a colour int.
 */
package com.ralvavan.dp.reader.engine;

/**
 * Told when a colour picker element picks a colour for a colour channel.
 */
public interface ColorPickListener {

    void onColorPicked(int channel, int color);
}
