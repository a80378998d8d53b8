package com.cyteto.helios.coding.agent;

import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolResult;

import java.io.IOException;

/**
 * Observes what the agent does. Every method has a no-op default, so a listener
 * only implements what it shows.
 */
public interface CodingAgentListener {

  /** The user input lands in the conversation. */
  default void onUserInput( String text ) {
  }

  /**
   * One LLM answer: token usage, the chars the prompt was sent with
   * and the wall time in ms.
   */
  default void onResponse( ToolChatResponse response, int promptChars, long millis ) {
  }

  /** A final (or intermediate) text of the model. */
  default void onText( String text ) {
  }

  /** A tool call about to be executed. */
  default void onToolCall( ToolCall call ) {
  }

  /** The result of the preceding tool call with its wall time in ms. */
  default void onToolResult( ToolCall call, ToolResult result, long millis ) {
  }

  /** The conversation was replaced by the model's summary. */
  default void onCompacted( int messagesBefore, String summary ) {
  }

  /** A notice: turn-limit stop, interruption, retry, hints. */
  default void onNotice( String notice ) {
  }

  /** A call failed for good, after the retries. */
  default void onError( IOException e ) {
  }


  /**
   * Shared no-op instance. CodingAgent.setListener puts it in place of null, so the agent never
   * checks for a missing listener.
   */
  CodingAgentListener NONE = new CodingAgentListener() {
  };

}
