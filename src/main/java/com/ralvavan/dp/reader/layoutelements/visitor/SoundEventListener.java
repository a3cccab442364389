/*
 * Visitor contract with one callback that receives a sound layout element.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sound.LESound;

public interface SoundEventListener extends LayoutElementVisitor {
	public void visitSound(LESound sound);
}
