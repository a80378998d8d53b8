/*
 * Forwards every agent callback to each wrapped listener in turn, in the order they were passed to
 * the constructor. Each method is a plain loop over the same list, so every listener is handed the
 * same arguments in list order.
 */
package com.cyteto.helios.coding.agent;

import com.cyteto.helios.llmclient.ToolCall;
import com.cyteto.helios.llmclient.ToolChatResponse;
import com.cyteto.helios.llmclient.ToolResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fans out to several listeners.
 */
public class CompositeListener implements CodingAgentListener {

  /**
   * Fixed after construction; no method adds or removes listeners.
   */
  private final List<CodingAgentListener> listeners;


  public CompositeListener( CodingAgentListener... listeners ) {
    // The varargs array is copied, so changing it after construction does not change who is
    // notified.
    this.listeners = new ArrayList<>( Arrays.asList( listeners ) );
  }


  @Override
  public void onUserInput( String text ) {
    // A listener that throws ends the loop, and the listeners after it miss that event.
    for( CodingAgentListener l : listeners ) {
      l.onUserInput( text );
    }
  }


  @Override
  public void onResponse( ToolChatResponse r, int promptChars, long millis ) {
    for( CodingAgentListener l : listeners ) {
      l.onResponse( r, promptChars, millis );
    }
  }


  @Override
  public void onText( String text ) {
    for( CodingAgentListener l : listeners ) {
      l.onText( text );
    }
  }


  @Override
  public void onToolCall( ToolCall call ) {
    for( CodingAgentListener l : listeners ) {
      l.onToolCall( call );
    }
  }


  @Override
  public void onToolResult( ToolCall call, ToolResult result, long millis ) {
    for( CodingAgentListener l : listeners ) {
      l.onToolResult( call, result, millis );
    }
  }


  @Override
  public void onCompacted( int messagesBefore, String summary ) {
    for( CodingAgentListener l : listeners ) {
      l.onCompacted( messagesBefore, summary );
    }
  }


  @Override
  public void onNotice( String notice ) {
    for( CodingAgentListener l : listeners ) {
      l.onNotice( notice );
    }
  }


  @Override
  public void onError( IOException e ) {
    for( CodingAgentListener l : listeners ) {
      l.onError( e );
    }
  }

}
