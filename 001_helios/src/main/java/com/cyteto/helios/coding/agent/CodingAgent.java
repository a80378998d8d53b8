package com.cyteto.helios.coding.agent;

import com.cyteto.helios.coding.tools.ToolRegistry;
import com.cyteto.helios.llmclient.TokenUsage;
import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatClient;
import com.cyteto.helios.llmclient.ToolChatMessage;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolDefinition;
import com.cyteto.helios.llmclient.ToolResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The agent behavior shared by all front ends.
 * <p>
 * It owns the conversation, drives the tool-calling loop and asks for compaction
 * when the context grows. It talks back only through a {@link CodingAgentListener}.
 * <p>
 * One run is one thread: cancellation lives in {@link #cancel()} and the
 * interruptible phase around it.
 */
public class CodingAgent {

  public static final int DEFAULT_MAX_TURNS = 50;

  public static final int DEFAULT_COMPACT_AT_TOKENS = 100000;

  static final String COMPACT_SYSTEM_PROMPT =
      "You write the hand-over summary of a coding agent's working session. The agent"
      + " will continue the work from your summary alone; the transcript will be discarded.";

  static final String COMPACT_INSTRUCTION =
      "Write the summary of the session above. Include:\n"
      + "- the user's requests and constraints, verbatim where the wording matters\n"
      + "- what has been done: files read and changed, with paths and the substance of each change\n"
      + "- the current state: what works, what fails, the last errors\n"
      + "- the next steps, if the task is not finished\n"
      + "Be concise, but keep every fact needed to continue. Answer with the summary only.";

  /**
   * Compaction replaces the conversation and keeps the whole system prompt and
   * the tool definitions; below this share of the prompt there is nothing to free.
   */
  static final double MIN_CONVERSATION_SHARE = 0.5;

  /**
   * Tool results longer than this are truncated in the transcript for the summarizer.
   */
  static final int TRANSCRIPT_RESULT_CHARS = 4000;

  /**
   * Wraps the summary when it becomes the first user message, so the model does not take it for
   * the user's own words.
   */
  static final String SUMMARY_HEADER =
      "[helicode, not the user: the earlier conversation was replaced by this summary to save context.]\n\n";

  static final String SUMMARY_FOOTER =
      "\n\n[helicode: if the task is not finished, continue with the next steps now, using the tools as before. Do not repeat the summary.]";

  /**
   * Matched against the exception message. The \b keeps "HTTP 503 Service Unavailable" a match but
   * not "HTTP 5030".
   */
  private static final Pattern TRANSIENT = Pattern.compile(
      "HTTP (429|500|502|503|504|529)\\b");

  private final ToolChatClient client;

  private final ToolRegistry tools;

  private final String systemPrompt;

  /**
   * Owned by the agent and changed only by the running thread. Callers get a read-only view
   * through getMessages().
   */
  private final List<ToolChatMessage> messages = new ArrayList<>();

  private CodingAgentListener listener = CodingAgentListener.NONE;

  private int maxTurns = DEFAULT_MAX_TURNS;

  private int compactAtTokens = DEFAULT_COMPACT_AT_TOKENS;

  private int maxRetries = 3;

  private long retryDelayMillis = 2000;

  /**
   * Adds up every successful LLM call, summaries included. Neither clear() nor compaction resets
   * it.
   */
  private TokenUsage totalUsage = new TokenUsage( 0, 0 );

  /**
   * Set once and never reset, so this notice appears at most once per agent.
   */
  private boolean compactionUselessNoticed;

  // Guards runner and interruptible for cancel().
  private final Object phaseLock = new Object();

  /**
   * Volatile because isRunning() and the loop read it without taking phaseLock.
   */
  private volatile Thread runner;

  private volatile boolean cancelled;

  private boolean interruptible;


  public CodingAgent( ToolChatClient client, ToolRegistry tools, String systemPrompt ) {
    this.client = client;
    this.tools = tools;
    this.systemPrompt = systemPrompt;
  }


  public void setListener( CodingAgentListener listener ) {
    // A null listener is replaced by NONE, so calls to the listener need no null checks.
    this.listener = listener != null ? listener : CodingAgentListener.NONE;
  }


  /**
   * The runaway guard of the loop.
   */
  public void setMaxTurns( int maxTurns ) {
    this.maxTurns = maxTurns;
  }


  /**
   * The prompt size (tokens of the last response) at which the conversation is
   * compacted; 0 disables it.
   */
  public void setCompactAtTokens( int compactAtTokens ) {
    this.compactAtTokens = compactAtTokens;
  }


  /**
   * The delay doubles on each retry. With 3 retries and 2000 ms, the waits are 2, 4 and 8 s.
   */
  public void setRetries( int maxRetries, long delayMillis ) {
    this.maxRetries = maxRetries;
    this.retryDelayMillis = delayMillis;
  }


  /**
   * Sends the input as a user message and runs the tool-calling loop until the
   * model gives a final answer, the loop is cancelled or the {@link #setMaxTurns
   * step limit} runs out. Returns the final text, or null when the run ends
   * without one. The conversation is kept, so the next input continues it.
   */
  public String run( String userInput ) throws IOException {

    // Resets the cancelled flag, so a cancel() made before the run has no effect on it.
    start();
    try {

      listener.onUserInput( userInput );
      // After a compaction or a stopped run, the conversation ends with a user message, and the
      // input is merged into it.
      addUserText( userInput );

      for( int turn = 0; turn < maxTurns; turn++ ) {

        if( cancelled ) {
          return interrupted();
        }

        ToolChatResponse response = chat( messages );
        // The assistant message is added before any tool runs, so the results that follow answer
        // their calls.
        messages.add( response.toMessage() );

        if( !response.getText().trim().isEmpty() ) {
          listener.onText( response.getText() );
        }

        if( response.getStopReason() == ToolChatResponse.StopReason.MAX_TOKENS ) {
          listener.onNotice( "The response hit the output token limit and may be cut off." );
        }

        if( !response.hasToolCalls() ) {
          return response.getText();
        }

        List<ToolResult> results = new ArrayList<>();
        for( ToolCall call : response.getToolCalls() ) {
          // Every call in the response still gets a result, so the results message matches the
          // calls.
          if( cancelled ) {
            results.add( ToolResult.error( call.getId(), "Not executed: the user interrupted the run." ) );
            continue;
          }
          listener.onToolCall( call );
          long t0 = System.currentTimeMillis();
          // Only tools the registry marks may be interrupted by cancel(). The finally block clears
          // the flag and any leftover interrupt.
          setInterruptible( tools.isInterruptible( call ) );
          ToolResult result;
          try {
            result = tools.execute( call );
          }
          finally {
            setInterruptible( false );
          }
          listener.onToolResult( call, result, System.currentTimeMillis() - t0 );
          results.add( result );
        }

        // Completing the pair is the cancellation point of the loop.
        messages.add( ToolChatMessage.toolResults( results ) );

        if( cancelled ) {
          return interrupted();
        }

        // Compaction happens between tool-loop turns only.
        if( needsCompaction( response.getTokenUsage() ) ) {
          // Example: 10000 prompt chars with 7000 fixed gives a share of 0.3, so only the notice
          // is sent.
          if( conversationShare() >= MIN_CONVERSATION_SHARE ) {
            compactNow();
          }
          else if( !compactionUselessNoticed ) {
            compactionUselessNoticed = true;
            listener.onNotice( "The prompt is over the compaction limit, but mostly system prompt and tools; a summary would not help. "
                    + "Raise --compact-at." );
          }
        }
      }

      listener.onNotice( "Stopped after " + maxTurns + " steps. Send a message to let it continue." );
      return null;
    }
    catch( IOException e ) {
      // An IOException after cancel() is reported as an interruption, not as an error.
      if( cancelled ) {
        return interrupted();
      }
      listener.onError( e );
      throw e;
    }
    finally {
      finish();
    }
  }


  /**
   * Compacts the conversation into a summary on request.
   */
  public boolean compact() throws IOException {

    start();
    try {
      return compactNow();
    }
    catch( IOException e ) {
      if( cancelled ) {
        return false;
      }
      listener.onError( e );
      throw e;
    }
    finally {
      finish();
    }
  }


  private boolean needsCompaction( TokenUsage usage ) {
    // A threshold of 0 or less disables compaction, and a response without usage never triggers
    // it.
    if( compactAtTokens <= 0 || usage == null ) {
      return false;
    }
    int next = usage.getInputTokens() + usage.getCacheReadTokens()
        + usage.getCacheWriteTokens() + usage.getOutputTokens();
    return next >= compactAtTokens;
  }


  /**
   * Replaces the conversation by the model's summary of it. The summarizer sees
   * the transcript as DATA, without tools, and its summary becomes the first user
   * message. On any failure the conversation is not touched.
   */
  private boolean compactNow() throws IOException {

    // With fewer than two messages there is nothing to shrink; a single message may be the
    // previous summary.
    if( messages.size() < 2 ) {
      return false;
    }

    String transcript = transcript( messages );
    // No tool definitions, so the summarizer can only answer in text. This still goes through
    // chat(), which retries and counts usage.
    ToolChatResponse response = chat( COMPACT_SYSTEM_PROMPT,
        Collections.singletonList( ToolChatMessage.user( transcript + "\n\n" + COMPACT_INSTRUCTION ) ),
        Collections.emptyList() );

    String summary = response.getText().trim();
    if( summary.isEmpty() ) {
      listener.onNotice( "Compaction failed: the model returned no summary. The conversation is unchanged." );
      return false;
    }

    int before = messages.size();
    // The conversation is cleared only after a non-empty summary exists. A summary that fails or
    // is empty leaves the messages untouched.
    messages.clear();
    messages.add( ToolChatMessage.user( SUMMARY_HEADER + summary + SUMMARY_FOOTER ) );
    listener.onCompacted( before, summary );
    return true;
  }


  /**
   * Share of the prompt chars taken by the conversation: everything but the system
   * prompt and the tool definitions, which compaction cannot touch.
   */
  double conversationShare() {
    int all = promptChars( systemPrompt, messages, tools.getDefinitions() );
    int fixed = promptChars( systemPrompt, Collections.emptyList(), tools.getDefinitions() );
    // Empty prompt gives 0, never a division by zero.
    return all == 0 ? 0 : (double) ( all - fixed ) / all;
  }


  /**
   * The conversation as plain text for the summarizer: tool round-trips become
   * AGENT CALLS / TOOL RESULT records which the summarizer treats as data, long
   * results truncated.
   */
  static String transcript( List<ToolChatMessage> conversation ) {
    StringBuilder sb = new StringBuilder( "<transcript>\n" );
    for( ToolChatMessage m : conversation ) {
      if( m.getRole() == ToolChatMessage.Role.USER ) {
        // A user message can carry both tool results and merged text. The results are written
        // first.
        for( ToolResult r : m.getToolResults() ) {
          sb.append( r.isError() ? "TOOL ERROR:\n" : "TOOL RESULT:\n" )
            .append( ToolRegistry.truncate( r.getContent(), TRANSCRIPT_RESULT_CHARS ) ).append( "\n\n" );
        }
        if( !m.getText().isEmpty() ) {
          sb.append( "USER:\n" ).append( m.getText() ).append( "\n\n" );
        }
      }
      else {
        if( !m.getText().isEmpty() ) {
          sb.append( "AGENT:\n" ).append( m.getText() ).append( "\n\n" );
        }
        for( ToolCall c : m.getToolCalls() ) {
          sb.append( "AGENT CALLS " ).append( c.getName() ).append( ' ' )
            .append( c.getRawArguments() ).append( "\n\n" );
        }
      }
    }
    return sb.append( "</transcript>" ).toString();
  }


  private ToolChatResponse chat( List<ToolChatMessage> conversation ) throws IOException {
    return chat( systemPrompt, conversation, tools.getDefinitions() );
  }


  private ToolChatResponse chat( String system, List<ToolChatMessage> conversation,
      List<ToolDefinition> definitions ) throws IOException {

    // Measured once before any retries. The reported millis include the retry waits.
    int promptChars = promptChars( system, conversation, definitions );
    long t0 = System.currentTimeMillis();
    // During the call and the retry sleeps, cancel() may interrupt this thread.
    setInterruptible( true );
    try {
      int attempt = 0;
      while( true ) {
        try {
          ToolChatResponse response = client.chat( system, conversation, definitions );
          totalUsage = totalUsage.add( response.getTokenUsage() );
          listener.onResponse( response, promptChars, System.currentTimeMillis() - t0 );
          return response;
        }
        catch( IOException e ) {
          // No retry after cancel(), after maxRetries failed retries, or on a non-transient error.
          if( cancelled || attempt >= maxRetries || !isTransient( e ) ) {
            throw e;
          }
          long delay = retryDelayMillis << attempt;
          listener.onNotice( "LLM call failed (" + firstLine( e.getMessage() )
              + "), retrying in " + ( delay / 1000.0 ) + " s" );
          try {
            Thread.sleep( delay );
          }
          catch( InterruptedException ie ) {
            // Wrapped so callers handle one exception type. run() then reports it as
            // "Interrupted." because cancelled is set.
            throw new IOException( "Interrupted", ie );
          }
          attempt++;
        }
      }
    }
    finally {
      setInterruptible( false );
    }
  }


  /**
   * Rate limits and server overload are worth a retry.
   */
  static boolean isTransient( IOException e ) {
    // A message of null never counts as transient.
    return e.getMessage() != null && TRANSIENT.matcher( e.getMessage() ).find();
  }


  /**
   * Cancels the running run: a blocking LLM call is interrupted, a tool call
   * only when the registry marks it interruptible, and no new call is started
   * afterwards. Safe from any thread.
   */
  public void cancel() {
    // Holding phaseLock means the interrupt fires only inside an interruptible phase.
    // setInterruptible(false) clears any interrupt under the same lock.
    synchronized( phaseLock ) {
      cancelled = true;
      Thread t = runner;
      if( t != null && interruptible ) {
        t.interrupt();
      }
    }
  }


  public boolean isRunning() {
    return runner != null;
  }


  public boolean isCancelled() {
    return cancelled;
  }


  private void start() {
    synchronized( phaseLock ) {
      cancelled = false;
      interruptible = false;
      runner = Thread.currentThread();
    }
  }


  private void finish() {
    synchronized( phaseLock ) {
      runner = null;
      interruptible = false;
      // Clear any leftover interrupt so it cannot leak into unrelated code.
      Thread.interrupted();
    }
  }


  private void setInterruptible( boolean value ) {
    synchronized( phaseLock ) {
      interruptible = value;
      if( !value ) {
        // An interrupt that arrived right at the end of the phase must not leak.
        Thread.interrupted();
      }
    }
  }


  private String interrupted() {
    listener.onNotice( "Interrupted." );
    return null;
  }


  /**
   * Adds user text, merging with a trailing user message so the alternation
   * with assistant turns is preserved.
   */
  private void addUserText( String text ) {
    if( !messages.isEmpty() ) {
      ToolChatMessage last = messages.get( messages.size() - 1 );
      if( last.getRole() == ToolChatMessage.Role.USER ) {
        // Example: last text "A" and input "B" give "A\n\nB". The last message's tool results are
        // kept.
        String merged = last.getText().isEmpty() ? text : last.getText() + "\n\n" + text;
        messages.set( messages.size() - 1,
            new ToolChatMessage( ToolChatMessage.Role.USER, merged, null, last.getToolResults() ) );
        return;
      }
    }
    messages.add( ToolChatMessage.user( text ) );
  }


  /**
   * Rough prompt size in chars, capped at Integer.MAX_VALUE.
   */
  private static int promptChars( String system, List<ToolChatMessage> conversation,
      List<ToolDefinition> definitions ) {
    // Summed in a long and capped, so a huge conversation cannot overflow to a negative count.
    long n = system != null ? system.length() : 0;
    for( ToolDefinition d : definitions ) {
      n += d.getName().length() + d.getDescription().length() + d.getInputSchema().toString().length();
    }
    for( ToolChatMessage m : conversation ) {
      n += m.getText().length();
      for( ToolCall c : m.getToolCalls() ) {
        n += c.getName().length() + ( c.getRawArguments() != null ? c.getRawArguments().length() : 0 );
      }
      for( ToolResult r : m.getToolResults() ) {
        n += r.getContent().length();
      }
    }
    return (int) Math.min( Integer.MAX_VALUE, n );
  }


  private static String firstLine( String s ) {
    if( s == null ) {
      return "";
    }
    int nl = s.indexOf( '\n' );
    s = nl >= 0 ? s.substring( 0, nl ) : s;
    // Example: a 200-char first line becomes its first 160 chars plus "...".
    return s.length() > 160 ? s.substring( 0, 160 ) + "..." : s;
  }


  public void clear() {
    // Leaves totalUsage and the compaction notice flag unchanged.
    messages.clear();
  }


  public List<ToolChatMessage> getMessages() {
    // A view, so later changes to the conversation show through it.
    return Collections.unmodifiableList( messages );
  }


  public TokenUsage getTotalUsage() {
    return totalUsage;
  }


  public String getSystemPrompt() {
    return systemPrompt;
  }

}
