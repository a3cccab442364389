/*
 * Adds nothing to the text description it extends; it only gives definitions their own type.
 */
package com.ralvavan.dp.reader.model.layoutelements.specific;

import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;

/**
 * A definition: a text shown in a popup screen of its own.
 */
public class LEDefinitionDescription extends LETextDescription {
    private static final long serialVersionUID = 1L;
}
