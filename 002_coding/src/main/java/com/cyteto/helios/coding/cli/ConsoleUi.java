/*
 * Shows the agent's events on a console and asks the user to approve operations, acting both as
 * the listener the agent reports to and as the approver its tools consult. Text, tool calls and
 * clipped result previews are printed as they arrive. Token usage from each response is summed
 * into a counter that takeRunUsage reads and resets after each request. approve prints a question
 * and then blocks reading a line. interrupt, run from the signal handler thread, sets a flag that
 * the approval loop checks once that read returns, which is why the shared flags are volatile.
 */
package com.cyteto.helios.coding.cli;

import com.google.gson.JsonObject;
import com.cyteto.helios.coding.agent.CodingAgentListener;
import com.cyteto.helios.coding.machine.Operation;
import com.cyteto.helios.coding.tools.Approval;
import com.cyteto.helios.coding.tools.Approver;
import com.cyteto.helios.coding.tools.Text;
import com.cyteto.helios.llmclient.TokenUsage;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Renders a conversation to the console: text, tool calls with short results, token
 * usage, and the approval prompt.
 *
 * Answering "always" approves every further operation of the session.
 *
 * An interrupt (see InterruptHandler) makes a pending question return a denial, so the
 * run can return to the prompt.
 */
public class ConsoleUi implements CodingAgentListener, Approver {

	/**
	 * Number of result lines shown in the preview: a 10-line result prints 4 lines and then "...
	 * (6 more lines)".
	 */
	private static final int RESULT_PREVIEW_LINES = 4;

	private final BufferedReader in;
	private final PrintStream out;

	/**
	 * Starts from the constructor argument and can be switched on for the rest of the session by
	 * answering "a" or "always"; once true, approve returns APPROVED without printing anything.
	 */
	private volatile boolean approveAll;
	/**
	 * True only while approve is blocked in readLine; interrupt reads it to choose which message
	 * to print.
	 */
	private volatile boolean awaitingAnswer;
	private volatile boolean interrupted;
	/**
	 * Sum of the responses' usage since the last takeRunUsage call.
	 */
	private TokenUsage runUsage = new TokenUsage( 0, 0 );

	public ConsoleUi( BufferedReader in, PrintStream out, boolean approveAll ) {

		this.in = in;
		this.out = out;
		this.approveAll = approveAll;

	}

	// ----- CodingAgentListener -----

	@Override
	public void onText( String text ) {

		out.println();
		out.println( text.trim() );

	}

	@Override
	public void onToolCall( ToolCall call ) {

		out.println( "  * " + call.getName() + " " + summarize( call ) );

	}

	@Override
	public void onToolResult( ToolCall call, ToolResult result, long millis ) {

		String[] lines = com.cyteto.helios.coding.tools.Text.lines( result.getContent() );

		// An error shows only its first line, or an empty string when the content has no lines.
		if( result.isError() ) {
			out.println( "    ! " + (lines.length > 0 ? lines[0] : "") );
		} else {
			int shown = Math.min( lines.length, RESULT_PREVIEW_LINES );
			for( int i = 0; i < shown; i++ ) {
				out.println( "    | " + clip( lines[i], 150 ) );
			}
			if( lines.length > shown ) {
				out.println( "    | ... (" + (lines.length - shown) + " more lines)" );
			}
		}

	}

	@Override
	public void onResponse( ToolChatResponse response, int promptChars, long millis ) {

		runUsage = runUsage.add( response.getTokenUsage() );

	}

	@Override
	public void onCompacted( int messagesBefore, String summary ) {

		out.println( "[conversation compacted: " + messagesBefore + " messages replaced "
			+ "by a " + summary.length() + "-character summary]" );

	}

	@Override
	public void onNotice( String notice ) {

		out.println( "[" + notice + "]" );

	}

	/** Token usage of the requests since the last call (and resets the counter). */
	public String takeRunUsage() {

		TokenUsage u = runUsage;
		runUsage = new TokenUsage( 0, 0 );
		return format( u );

	}

	public static String format( TokenUsage u ) {

		String s = "in " + u.getInputTokens();
		// Cache counts appear only when either is non-zero: 100 in, 20 cache read and 50 out gives
		// "in 100 (+20 cache read, +0 cache write), out 50".
		if( u.getCacheReadTokens() > 0 || u.getCacheWriteTokens() > 0 ) {
			s += " (+" + u.getCacheReadTokens() + " cache read, +"
				+ u.getCacheWriteTokens() + " cache write)";
		}
		return s + ", out " + u.getOutputTokens();

	}

	// ----- Approver -----

	@Override
	public Approval approve( Operation operation ) {

		if( approveAll ) {
			return Approval.APPROVED;
		}

		// Cleared first so that an interrupt that came before this question does not deny it.
		interrupted = false;

		// The question: the target, then the preview (e.g. the diff of a write).
		switch( operation.getKind() ) {
			case EXEC:
				out.println( "  Run shell command?" );
				// Continuation lines of a multi-line command are indented to stay under the text
				// after "$ ".
				out.println( "    $ " + operation.getTarget().replace( "\n", "\n      " ) );
				break;
			case WRITE:
				out.println( "  Change " + operation.getTarget() + "?" );
				break;
			case DELETE:
				out.println( "  Delete " + operation.getTarget() + "?" );
				break;
			default:
				out.println( "  Read " + operation.getTarget() + "?" );
		}

		if( operation.getPreview() != null ) {
			for( String line : com.cyteto.helios.coding.tools.Text.lines( operation.getPreview() ) ) {
				out.println( "    " + clip( line, 150 ) );
			}
		}

		for( ;; ) {
			out.print( "  [y]es / [n]o / [a]lways this session / or type"
				+ " what to do instead: " );
			out.flush();

			// Set around the blocking read so that interrupt knows the user must press Enter for
			// readLine to return.
			awaitingAnswer = true;
			String answer;
			try {
				answer = in.readLine();
			} catch( IOException e ) {
				answer = null;
			} finally {
				awaitingAnswer = false;
			}

			// Checked before the answer, so whatever the user typed after Ctrl-C is ignored.
			if( interrupted ) {
				return Approval.denied( "The user interrupted the run." );
			}
			if( answer == null ) {
				return Approval.denied( "Nobody is there to approve commands (input closed)." );
			}

			answer = answer.trim();

			if( answer.equalsIgnoreCase( "y" ) || answer.equalsIgnoreCase( "yes" ) ) {
				return Approval.APPROVED;
			}
			if( answer.equalsIgnoreCase( "a" ) || answer.equalsIgnoreCase( "always" ) ) {
				approveAll = true;
				return Approval.APPROVED;
			}
			if( answer.equalsIgnoreCase( "n" ) || answer.equalsIgnoreCase( "no" ) ) {
				// A plain no carries no reason.
				return Approval.denied( null );
			}
			// An empty line asks again; any other text is passed back as the denial reason,
			// telling the agent what to do instead.
			if( answer.isEmpty() ) {
				continue;
			}
			return Approval.denied( answer );
		}

	}

	/**
	 * Called from the SIGINT handler: a question waiting for an answer is denied once
	 * the user presses Enter.
	 */
	public void interrupt() {

		interrupted = true;
		if( awaitingAnswer ) {
			out.println();
			out.println( "  [interrupted - press Enter]" );
		} else {
			out.println();
			out.println( "[interrupting...]" );
		}

	}

	static String summarize( ToolCall call ) {

		JsonObject args = call.getArguments();
		if( args == null ) {
			return clip( String.valueOf( call.getRawArguments() ), 100 );
		}

		// Keys are tried in this order and the first one holding a primitive value is shown;
		// newlines become " \ ", so a two-line command "a" and "b" prints as "a \ b".
		for( String key : new String[]{ "command", "path", "pattern" } ) {
			if( args.has( key ) && args.get( key ).isJsonPrimitive() ) {
				String s = args.get( key ).getAsString();
				if( "pattern".equals( key ) && args.has( "path" ) ) {
					s += "  in " + args.get( "path" ).getAsString();
				}
				return clip( s.replace( "\n", " \\ " ), 120 );
			}
		}

		return clip( args.toString(), 100 );

	}

	/**
	 * Cuts to max characters and appends "...": clip("abcdef", 3) gives "abc...".
	 */
	private static String clip( String s, int max ) {

		return s.length() <= max ? s : s.substring( 0, max ) + "...";

	}

}
