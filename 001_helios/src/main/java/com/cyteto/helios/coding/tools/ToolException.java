package com.cyteto.helios.coding.tools;

/** A tool call that cannot be carried out: bad arguments, or an operation the user denied. */
public class ToolException extends Exception {

    public ToolException(String message) {
        super(message);
    }
}
