/*
 * Action of code TYPE_START_GAME that carries its XML as an IAveActionXML, so code that handles
 * XML actions can read it without knowing this class.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Starts its target: a medium plays, a web view starts the game described by the XML.
 */
public class AveActionStartGame extends AveActionDescription implements IAveActionXML {
    private static final long serialVersionUID = 1L;

    private String xml;

    public AveActionStartGame(String xml) {
        super(TYPE_START_GAME);
        this.xml = xml;
    }

    @Override
    public String getXML() {
        return xml;
    }
}
