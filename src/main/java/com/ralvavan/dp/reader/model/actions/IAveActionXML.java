/*
 * Interface that gives access to an action's XML without knowing its class.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * An action whose data is an XML fragment, handed as it is to the element that runs it.
 */
public interface IAveActionXML {
    String getXML();
}
