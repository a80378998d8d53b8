/*
 * Dispatches a Helios command line to one of the subcommand classes. The first argument picks the
 * command and the rest are handed on unchanged. Before dispatch it can pause so a debugger can
 * attach, then it loads the developer configuration and passes that one object to whichever
 * command runs. Each command object is built fresh, asked for its options, and then parses the
 * remaining arguments with them before it executes; its return value becomes the exit code. Usage
 * problems, and any exception thrown while a command parses or runs, give exit code 2.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.ConfigLoader;
import com.cyteto.helios.config.HeliosDeveloperConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point for Helios CLI
 */
public class Main {

  private static final Logger log = LogManager.getLogger( Main.class );

  /**
   * System.exit ends the JVM with execute's code, whereas execute and cliCommand return the code
   * to their caller without exiting.
   */
  public static void main(String[] args) {
    System.exit( execute( args ) );
  }

  /**
   * Returns 0 when help is shown, and 2 for a missing or unknown command or for an exception
   * caught during dispatch; otherwise it returns whatever the chosen command's execute returns.
   */
  public static int execute(String[] args) {

    // This check must come first because args[0] and the copy below both need at least one
    // element; with an empty array the copy length would be -1.
    if (args.length == 0) {
      log.error("Error: No command specified");
      log.error("");
      printUsageLine();
      log.error("Use 'helios help' for more information");
      return 2;
    }

    String command = args[0];

    // Check for debug mode
    for ( var arg : args ) {
      // The whole array is scanned, so the flag works before or after the command name. It is not
      // removed, so it also reaches the command's own parser inside commandArgs.
      if ( arg.equals( "--debug" ) || arg.equals( "-debug" ) ) {
        log.info( "You can now attach a debugger to process: " + ProcessHandle.current().pid() );
        log.info("Press Enter to continue...");
        try {
          // Blocks until one byte arrives on standard input, which gives time to attach to the
          // printed PID; a read failure is ignored and execution continues.
          System.in.read();
        } catch ( Exception e ) {
          // Ignore
        }
        // Stops at the first match, so a repeated flag prompts only once.
        break;
      }
    }

    // Remove command from args array
    String[] commandArgs = new String[args.length - 1];
    // Drops the command name: for {"search", "docs.site", "river"} commandArgs becomes
    // {"docs.site", "river"}.
    System.arraycopy(args, 1, commandArgs, 0, args.length - 1);

    // Loaded for every command, including help and unknown ones, and outside the try block, so an
    // exception here leaves execute instead of becoming exit code 2. Commands receive this same
    // object and may change it, as the ask command does with -n.
    HeliosDeveloperConfig config = ConfigLoader.loadDeveloper();

    try {
      int exitCode = 0;
      Options options = null;
      CommandLine cmd = null;

      // Every branch keeps the same order: build the command, get its Options, parse commandArgs
      // against them, then call execute with the raw arguments, the config and the parsed line.
      switch (command) {

        case "ingest": {
          IngestCommand ingestCmd = new IngestCommand();
          options = ingestCmd.createOptions();
          cmd = ingestCmd.parseArguments(commandArgs, options);
          exitCode = ingestCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "discover": {
          DiscoverCommand discoverCmd = new DiscoverCommand();
          options = discoverCmd.createOptions();
          cmd = discoverCmd.parseArguments(commandArgs, options);
          exitCode = discoverCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "text": {
          TextCommand textCmd = new TextCommand();
          options = textCmd.createOptions();
          cmd = textCmd.parseArguments(commandArgs, options);
          exitCode = textCmd.execute( commandArgs, config, cmd );
          break;
        }

        case "chunk": {
          ChunkCommand chunkCmd = new ChunkCommand();
          options = chunkCmd.createOptions();
          cmd = chunkCmd.parseArguments(commandArgs, options);
          exitCode = chunkCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "vocab": {
          VocabCommand vocabCmd = new VocabCommand();
          options = vocabCmd.createOptions();
          cmd = vocabCmd.parseArguments(commandArgs, options);
          exitCode = vocabCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "embed": {
          EmbedCommand embedCmd = new EmbedCommand();
          options = embedCmd.createOptions();
          cmd = embedCmd.parseArguments(commandArgs, options);
          exitCode = embedCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "import": {
          ImportCommand importCmd = new ImportCommand();
          options = importCmd.createOptions();
          cmd = importCmd.parseArguments(commandArgs, options);
          exitCode = importCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "search": {
          SearchCommand searchCmd = new SearchCommand();
          options = searchCmd.createOptions();
          cmd = searchCmd.parseArguments(commandArgs, options);
          exitCode = searchCmd.execute(commandArgs, config, cmd);
          break;
        }

        // Two names share one branch; conversation/conv, agent/agentconv and help/-h/--help work
        // the same way.
        case "ask":
        case "question": {
          QuestionCommand questionCmd = new QuestionCommand();
          options = questionCmd.createOptions();
          cmd = questionCmd.parseArguments(commandArgs, options);
          exitCode = questionCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "status": {
          StatusCommand statusCmd = new StatusCommand();
          options = statusCmd.createOptions();
          cmd = statusCmd.parseArguments(commandArgs, options);
          exitCode = statusCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "conversation":
        case "conv": {
          ConversationCommand convCmd = new ConversationCommand();
          options = convCmd.createOptions();
          cmd = convCmd.parseArguments(commandArgs, options);
          exitCode = convCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "llmchat": {
          ChatCommand chatCmd = new ChatCommand();
          options = chatCmd.createOptions();
          cmd = chatCmd.parseArguments(commandArgs, options);
          exitCode = chatCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "agent":
        case "agentconv": {
          AgentConversationCommand agentCmd = new AgentConversationCommand();
          options = agentCmd.createOptions();
          cmd = agentCmd.parseArguments(commandArgs, options);
          exitCode = agentCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "pack": {
          // Named in full because this command class sits in the pack package, not alongside the
          // other commands.
          com.cyteto.helios.pack.PackCommand packCmd = new com.cyteto.helios.pack.PackCommand();
          options = packCmd.createOptions();
          cmd = packCmd.parseArguments(commandArgs, options);
          exitCode = packCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "clean": {
          CleanCommand cleanCmd = new CleanCommand();
          options = cleanCmd.createOptions();
          cmd = cleanCmd.parseArguments(commandArgs, options);
          exitCode = cleanCmd.execute(commandArgs, config, cmd);
          break;
        }

        case "help":
        case "-h":
        case "--help": {
          // Help prints the usage lines through the error log but leaves exitCode at 0, unlike the
          // unknown-command path.
          printUsageLine();
          break;
        }

        default: {
          log.error("Error: Unknown command: " + command);
          log.error("");
          printUsageLine();
          log.error("Use 'helios help' for more information");
          exitCode = 2;
          break;
        }
      }

      return exitCode;
    } catch (Exception e) {
      // Any Exception lands here, including a NumberFormatException from a non-numeric -n value;
      // the message and stack trace are printed and the result is exit code 2.
      log.error("Error: " + e.getMessage());
      e.printStackTrace();
      return 2;
    }
  }

  /**
   * Runs a command without exiting the JVM. For example, cliCommand("search", "docs.site",
   * "river", "-n", 10) runs execute with "search", "docs.site", "river", "-n", "10".
   */
  public static int cliCommand( Object... args ) {
    return execute( makeArgs( args ) );
  }

  public static String[] makeArgs( Object[] args ) {
    List<String> argList = new ArrayList<>();
    for ( Object arg : args ) {
      // String concatenation turns every element into text, so numbers become decimal strings and
      // a null element becomes the text null.
      argList.add( "" + arg );
    }
    return argList.toArray( new String[ 0 ] );
  }

  private static void printUsageLine() {
    // Logged at error level because it mostly follows command-line errors; the help branch reuses
    // it as is.
    log.error( "Usage: helios <command> [options]" );
    log.error( "" );
    log.error( "Commands: ingest : discover > text > chunk > vocab > embed > import" +
        " | search | ask | conversation | llmchat | agent | pack | status | clean | help" );
  }
}
