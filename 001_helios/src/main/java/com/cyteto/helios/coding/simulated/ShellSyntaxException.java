package com.cyteto.helios.coding.simulated;

/** A syntax error found by {@link ShellParser}, with the line it is on. */
class ShellSyntaxException extends Exception {

    /** 1-based; 0 for single-line input, which needs no line number. */
    private final int line;

    ShellSyntaxException( String message, int line ) {
        super( message );
        this.line = line;
    }


    /** "line 3: syntax error ...", or only the message for single-line input. */
    String describe() {
        return line > 0 ? "line " + line + ": " + getMessage() : getMessage();
    }

}
