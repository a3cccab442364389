/*
 * Empty base type, so one field or map typed by it can hold the state of any element.
 */
package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;

/**
 * What a layout element saves of itself (a page, a position …) to be put back later, on another
 * screen or after a nested reader. Each element that takes part has its own subclass.
 */
public class LayoutElementState implements Serializable {
    private static final long serialVersionUID = 1L;
}
