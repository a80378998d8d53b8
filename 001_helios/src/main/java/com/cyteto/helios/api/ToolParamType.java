package com.cyteto.helios.api;

/**
 * Value types a {@link Tool} parameter may declare.
 */
public enum ToolParamType {

	/** A string. */
	STRING,

	/** A truth value. */
	BOOLEAN,

	/** An integer or decimal number. */
	NUMBER,

	/** A list of strings. */
	LIST_OF_STRINGS,

	/** Calendar date. */
	DATE,

	/** Time of day. */
	TIME,

	/** Date and time. */
	DATE_TIME
}
