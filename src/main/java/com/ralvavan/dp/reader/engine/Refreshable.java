/*
 * Single-method contract; each implementer defines what refresh does when it is called.
 */
package com.ralvavan.dp.reader.engine;

public interface Refreshable {

    public void refresh();
}
