/*
 * Sub-visitor that a video element calls back with itself when it accepts this visitor.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.video.LEVideo;

/**
 * Visits the video players; SoundEventListener is its partner for the sound players.
 */
public interface MediaPlayerVisitor extends LayoutElementVisitor {
    void visitVideo(LEVideo video);
}
