package com.cyteto.helios.api;

import java.util.List;

/**
 * The outcome of a {@link Tool} invocation: the text content handed to the model plus a
 * {@link Status} classification.
 *
 * <p>A search that finds nothing can be reported as {@link Status#NOT_FOUND}, a genuine
 * failure as {@link Status#FAILED}, and a successful run (possibly with empty text) as
 * {@link Status#OK}.</p>
 *
 * <p>The model-facing text is {@link #getText()}; a structured payload, when present,
 * travels separately via {@link #getItems() items} together with the full match count
 * ({@link #getTotal()}).</p>
 *
 * <p>{@link #of(String)} derives the status from the {@value #ERROR_PREFIX} prefix of the
 * text; the other factories set the status explicitly.</p>
 */
public final class ToolOutcome {

	/** Outcome classification. */
	public enum Status {

		/** The tool ran and produced its result (possibly empty). */
		OK,

		/** The tool ran fine but the requested thing does not exist. */
		NOT_FOUND,

		/** The tool could not do its job. */
		FAILED
	}

	/** Conventional prefix marking a failure produced by a tool. */
	public static final String ERROR_PREFIX = "Error:";

	private final String text;
	private final Status status;
	/**
	 * Only items and total can change after construction. withItems() sets them on this instance
	 * and returns it.
	 */
	private List<?> items;
	private int total;

	private ToolOutcome( String text, Status status ) {
		// A null text is stored as an empty string, so getText() never returns null and toString()
		// never prints "null".
		this.text = text == null ? "" : text;
		this.status = status;
	}

	/**
	 * Classification for tools that produce text only: a result whose text starts with
	 * {@value #ERROR_PREFIX} is {@link Status#FAILED}, everything else is
	 * {@link Status#OK}. {@link Status#NOT_FOUND} is never inferred here; use
	 * {@link #notFound(String)} for that.
	 */
	public static ToolOutcome of( String text ) {
		// A null text counts as OK. The prefix check is case-sensitive, so text starting with
		// "error:" is OK too.
		return new ToolOutcome( text, text != null && text.startsWith( ERROR_PREFIX )
			? Status.FAILED : Status.OK );
	}

	public static ToolOutcome ok( String text ) {
		return new ToolOutcome( text, Status.OK );
	}

	public static ToolOutcome notFound( String text ) {
		return new ToolOutcome( text, Status.NOT_FOUND );
	}

	public static ToolOutcome failed( String text ) {
		return new ToolOutcome( text, Status.FAILED );
	}

	/** Attach the structured items behind the text and the full match count. The total is
	 * never smaller than the number of items carried. */
	public ToolOutcome withItems( List<?> items, int total ) {
		// The list reference is stored as given, not copied.
		this.items = items;
		// If the total is below the item count, it is raised to match. For example, 3 items with
		// total 0 gives 3, and null items with total -5 gives 0.
		this.total = Math.max( total, items == null ? 0 : items.size() );
		return this;
	}

	/** The structured items backing {@link #getText()}, or {@code null} if none were
	 * attached. */
	public List<?> getItems() {
		return items;
	}

	/** Total matches; at least the item count. */
	public int getTotal() {
		return total;
	}

	/** The text handed to the model. */
	public String getText() {
		return text;
	}

	/** The outcome classification. */
	public Status getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return status + ": " + text;
	}
}
