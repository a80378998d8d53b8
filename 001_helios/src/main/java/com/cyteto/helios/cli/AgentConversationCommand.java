/*
 * Runs an interactive question-and-answer loop on the console against an AgentConversation built
 * for one site configuration. execute either shows help, or applies command-line config overrides
 * and loads the site file named as the first argument. It then passes the verbose and dense-only
 * flags recorded during argument parsing to runRepl. The loop reads lines from standard input
 * until end of input or a quit word. Lines starting with '/' are commands; every other line goes
 * to the agent, whose reasoning, answer and sources are printed. The agent keeps the conversation
 * history between questions until /clear or /reset empties it.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.api.AgentAnswer;
import com.cyteto.helios.api.AgentConversation;
import com.cyteto.helios.api.ToolContext;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class AgentConversationCommand extends BaseCommand {

  @Override
  public int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd )
      throws ParseException {
    // Help returns 0 before any config or site file is touched.
    if ( handleHelp( cmd, createOptions() ) ) {
      return 0;
    }

    handleHeliosDeveloperConfig( cmd, args, config );

    // loadSiteConfig has already printed the reason when it returns null; exit code 2 marks the
    // failure.
    SiteConfig siteConfig = loadSiteConfig( cmd, config );
    if ( siteConfig == null ) {
      log.error( "" );
      printUsageLine();
      log.error( "Use 'helios agent -h' for help" );
      return 2;
    }

    // verbose and denseOnly are the fields parseArguments sets in BaseCommand; both stay false if
    // it never ran on this instance.
    return runRepl( config, siteConfig, verbose, denseOnly );
  }

  private int runRepl( HeliosDeveloperConfig config, SiteConfig siteConfig,
                       boolean verbose, boolean denseOnly ) {
    AgentConversation agent = new AgentConversation( config, siteConfig, verbose, denseOnly );

    log.info( "Starting agent conversation with collection '"
        + config.getCollectionName( siteConfig ) + "'" );
    log.info( "Type your questions or /help for available commands." );
    log.info( "========================================" );
    log.info( "" );

    BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

    try {
      while ( true ) {
        System.out.print( "You: " );
        System.out.flush();

        String input = reader.readLine();
        // readLine returns null at end of input, such as a closed pipe, which ends the session
        // like a quit command.
        if ( input == null ) {
          break;
        }

        input = input.trim();
        if ( input.isEmpty() ) {
          continue;
        }

        if ( input.startsWith( "/" ) ) {
          // Commands are matched case-insensitively and as whole lines, so '/QUIT' exits while
          // '/quit now' is reported as unknown.
          String command = input.toLowerCase();

          if ( command.equals( "/quit" ) || command.equals( "/exit" ) || command.equals( "/q" ) ) {
            log.info( "Goodbye!" );
            break;
          }

          if ( command.equals( "/clear" ) || command.equals( "/reset" ) ) {
            agent.clearHistory();
            log.info( "Conversation history cleared." );
            log.info( "" );
            continue;
          }

          if ( command.equals( "/help" ) || command.equals( "/h" ) || command.equals( "/?" ) ) {
            printReplHelp();
            continue;
          }

          if ( command.equals( "/history" ) ) {
            printHistory( agent );
            continue;
          }

          log.info( "Unknown command: " + input );
          log.info( "Type /help for available commands." );
          log.info( "" );
          continue;
        }

        String lower = input.toLowerCase();
        // Bare quit, exit and bye also end the session, but only as the whole line; 'exit please'
        // is sent to the agent as a question.
        if ( lower.equals( "quit" ) || lower.equals( "exit" ) || lower.equals( "bye" ) ) {
          log.info( "Goodbye!" );
          break;
        }

        try {
          // Each question gets a new ToolContext; a RuntimeException from the agent is logged and
          // the loop goes on with the next line.
          AgentAnswer answer = agent.ask( input, new ToolContext() );

          if ( answer.getThinking() != null && !answer.getThinking().isEmpty() ) {
            // Splits on both LF and CRLF line ends so every reasoning line gets its own '~~ '
            // prefix.
            String[] thinkingLines = answer.getThinking().split( "\\r?\\n" );
            for ( String line : thinkingLines ) {
              log.info( "~~ " + line );
            }
            log.info( "" );
          }

          log.info( "Assistant:" );
          log.info( "----------------------------------------" );
          log.info( answer.getText() );
          log.info( "----------------------------------------" );

          if ( !answer.getSources().isEmpty() ) {
            log.info( "" );
            log.info( "Sources:" );
            for ( String source : answer.getSources() ) {
              log.info( "  - " + source );
            }
          }
          log.info( "" );

        } catch ( RuntimeException e ) {
          log.error( "Error: " + e.getMessage() );
          log.info( "" );
        }
      }

      // Reached on end of input or a quit word; the agent is closed before returning 0.
      agent.close();
      return 0;

    } catch ( IOException e ) {
      // A failure reading standard input ends the session with exit code 2.
      printError( "Error reading input: " + e.getMessage() );
      return 2;
    }
  }

  private void printReplHelp() {
    log.info( "" );
    log.info( "Available commands:" );
    log.info( "  /quit, /exit, /q  - Exit the chat" );
    log.info( "  /clear, /reset    - Clear chat history" );
    log.info( "  /history          - Show chat history" );
    log.info( "  /help, /h, /?     - Show this help" );
    log.info( "" );
    log.info( "Or just type your question to continue the conversation." );
    log.info( "The agent will show its reasoning prefixed with '~~ '." );
    log.info( "" );
  }

  /**
   * Prints each stored message as [role] content, in the order getHistory returns them.
   */
  private void printHistory( AgentConversation agent ) {
    log.info( "" );
    if ( agent.getHistory().isEmpty() ) {
      log.info( "No conversation history yet." );
    } else {
      log.info( "Conversation history:" );
      log.info( "----------------------------------------" );
      for ( Message msg : agent.getHistory() ) {
        String role = msg.getRole().toString();
        log.info( "[" + role + "] " + msg.getContent() );
        log.info( "" );
      }
      log.info( "----------------------------------------" );
    }
    log.info( "" );
  }

  @Override
  protected void printUsageLine() {
    log.error( "Usage: helios agent <site-file>" );
  }

  @Override
  protected void printHelp( Options options ) {
    HelpFormatter formatter = new HelpFormatter();
    log.info( "helios agent - Agent-based interactive conversation with RAG" );
    log.info( "" );
    formatter.printHelp( "helios agent [options] <site-file>", options );
    log.info( "" );
    log.info( "Start an interactive conversation using an agent that plans the best strategy" );
    log.info( "for each question (direct answer, RAG search, iterative search, clarification)." );
    log.info( "The planner's reasoning is shown prefixed with '~~ '." );
    log.info( "" );
    log.info( "Required:" );
    log.info( "  <site-file>       Site configuration file" );
    log.info( "" );
    log.info( "Optional:" );
    log.info( "  --dense-only        Use dense-only search (disable hybrid)" );
    log.info( "  -v, --verbose       Show retrieved context and agent decisions" );
    log.info( "" );
    log.info( "Examples:" );
    log.info( "  helios agent manual_de.site" );
    log.info( "  helios agent manual_de.site -v" );
  }
}
