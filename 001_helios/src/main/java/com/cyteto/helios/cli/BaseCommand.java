/*
 * Shared base for the helios command-line commands: a common option set, argument parsing, help,
 * config overrides, site loading, message helpers and exit codes. parseArguments drops --config.*
 * overrides before Commons CLI sees them and records the verbose and dense-only flags in fields.
 * handleHeliosDeveloperConfig later reads those overrides from the raw arguments, so it needs both
 * the parsed CommandLine and the original array. loadSiteConfig takes the first positional
 * argument as the site file, reports every failure itself and returns null. The print helpers
 * prefix messages with a command name derived from the class name.
 */
package com.cyteto.helios.cli;

import com.cyteto.helios.config.ConfigLoader;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.pack.HeliosPackLoader;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;
import com.cyteto.helios.site.SiteConfigLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseCommand {

  protected static final Logger log = LogManager.getLogger( BaseCommand.class );

  /**
   * Prefix of the config overrides, e.g. --config.maxChunkTokens=100. They take the keys of
   * config.properties and never reach the option parser.
   */
  private static final String CONFIG_OVERRIDE = "--config.";

  /**
   * Set by parseArguments on each parse and read by subclasses afterwards, including by
   * handleHeliosDeveloperConfig to decide whether to print the config.
   */
  protected boolean verbose = false;
  protected boolean denseOnly = false;

  public abstract int execute( String[] args, HeliosDeveloperConfig config, CommandLine cmd )
      throws ParseException;

  public Options createOptions() {
    Options options = new Options();
    options.addOption( "h", "help", false, "Show help" );
    options.addOption( "v", "verbose", false, "Show configuration settings" );
    options.addOption( null, "dense-only", false, "Use dense-only search (disable hybrid)" );
    options.addOption( "w", "tempdir", true,
        "Temp directory for ingestion files (default: ~/.helios/work)" );
    options.addOption( "d", "datadir", true,
        "Data directory for persistent files (default: data/helios/sites)" );
    options.addOption( null, "debug", false, "Wait for debugger to attach" );
    return options;
  }

  protected abstract void printHelp( Options options );

  protected CommandLine parseArguments( String[] args, Options options ) throws ParseException {
    CommandLineParser parser = new DefaultParser();

    try {
      // Overrides are removed because they are not among the options, and DefaultParser rejects
      // unknown options with a ParseException.
      CommandLine cmd = parser.parse( options, Arrays.stream( args )
          .filter( arg -> !arg.startsWith( CONFIG_OVERRIDE ) ).toArray( String[]::new ) );

      verbose = cmd.hasOption( "v" );
      denseOnly = cmd.hasOption( "dense-only" );

      return cmd;

    } catch ( ParseException e ) {
      // On a parse error, -h or --help anywhere in the raw arguments still prints help and ends
      // the JVM with status 0, as for 'helios agent --bogus -h'; otherwise the error is rethrown.
      for ( String arg : args ) {
        if ( arg.equals( "-h" ) || arg.equals( "--help" ) ) {
          printHelp( options );
          System.exit( 0 );
        }
      }

      throw e;
    }
  }

  protected boolean handleHelp( CommandLine cmd, Options options ) {
    if ( cmd.hasOption( "h" ) ) {
      printHelp( options );
      return true;
    }
    return false;
  }

  /**
   * Applies the command-line overrides to the config: every --config.<key>=<value> in args, then
   * -w and -d. Prints the effective config only when verbose is set.
   */
  protected void handleHeliosDeveloperConfig( CommandLine cmd, String[] args,
                                                 HeliosDeveloperConfig config ) {
    Properties overrides = new Properties();
    for ( String arg : args ) {
      int eq = arg.indexOf( '=' );
      // The key is the text between the prefix and the first '=', so it must be non-empty while
      // the value may be empty or contain '='. '--config.maxChunkTokens=100' sets maxChunkTokens
      // to 100; '--config.=x' and '--config.foo' without '=' are skipped.
      if ( arg.startsWith( CONFIG_OVERRIDE ) && eq > CONFIG_OVERRIDE.length() ) {
        overrides.setProperty( arg.substring( CONFIG_OVERRIDE.length(), eq ), arg.substring( eq + 1 ) );
      }
    }
    ConfigLoader.apply( overrides, config );
    // Applied after the overrides, so -w and -d are the last to set the temp and data dirs.
    if ( cmd.hasOption( "w" ) ) {
      config.setTempDir( cmd.getOptionValue( "w" ) );
    }
    if ( cmd.hasOption( "d" ) ) {
      config.setDataDir( cmd.getOptionValue( "d" ) );
    }
    if ( verbose ) {
      config.printHeliosConfig();
    }
  }

  protected String getCommandName() {
    // AgentConversationCommand gives 'agentconversation'; a class name not ending in Command is
    // only lowercased.
    String className = getClass().getSimpleName();
    if ( className.endsWith( "Command" ) ) {
      className = className.substring( 0, className.length() - "Command".length() );
    }
    return className.toLowerCase();
  }

  protected void printUsageLine() {
    log.error( "Usage: helios {} [options] <inputs>", getCommandName() );
  }

  protected void printError( String message ) {
    log.error( "{} - Error: {}", getCommandName(), message );
  }

  protected void printErrorWithHint( String message, String commandName ) {
    log.error( "{} - Error: {}", getCommandName(), message );
    log.error( "Use 'helios {} -h' for help", commandName );
  }

  protected void printWarning( String message ) {
    log.warn( "{} - Warning: {}", getCommandName(), message );
  }

  protected void printSummary( int successCount, int failureCount ) {
    log.info( "\nSummary: {} succeeded, {} failed", successCount, failureCount );
  }

  protected int calculateExitCode( int successCount, int failureCount ) {
    // Gives 0 when nothing failed, even with zero successes, and 1 for mixed results such as 3
    // succeeded and 1 failed. It gives 2 when there were failures and no successes.
    if ( failureCount > 0 && successCount > 0 ) {
      return 1;
    } else if ( failureCount > 0 ) {
      return 2;
    }
    return 0;
  }

  protected boolean validateRequiredArgs( CommandLine cmd, String[] requiredArgs ) {
    // Stops at the first missing option, so only that one is reported.
    for ( String arg : requiredArgs ) {
      if ( !cmd.hasOption( arg ) ) {
        printError( "Missing required option: -" + arg );
        return false;
      }
    }
    return true;
  }

  protected boolean validateInputs( String[] inputs ) {
    if ( inputs == null || inputs.length == 0 ) {
      printError( "No input specified" );
      return false;
    }
    return true;
  }

  protected String getTempDir( CommandLine cmd, HeliosDeveloperConfig config ) {
    return cmd.getOptionValue( "w", config.getTempDir() );
  }

  protected String getDataDir( CommandLine cmd, HeliosDeveloperConfig config ) {
    return cmd.getOptionValue( "d", config.getDataDir() );
  }

  protected String getSiteTempDir( CommandLine cmd, HeliosDeveloperConfig config,
                                   String siteName ) {
    // Joined with '/', e.g. base 'work' and site 'manual' give 'work/manual'; the base is used as
    // given, without expansion.
    String baseDir = cmd.getOptionValue( "w", config.getTempDir() );
    return baseDir + "/" + siteName;
  }

  protected String getSiteDataDir( CommandLine cmd, HeliosDeveloperConfig config,
                                   String siteName ) {
    String baseDir = cmd.getOptionValue( "d", config.getDataDir() );
    return baseDir + "/" + siteName;
  }

  protected SiteConfig loadSiteConfig( CommandLine cmd,
                                       HeliosDeveloperConfig config ) {
    // Positional arguments left after option parsing; only the first is used, as the site file.
    String[] args = cmd.getArgs();

    if ( args == null || args.length == 0 ) {
      printError( "Site file is required as first argument" );
      return null;
    }

    String siteFilePath = args[ 0 ];
    File siteFile = new File( siteFilePath );

    if ( !siteFile.exists() ) {
      printError( "Site file not found: " + siteFilePath );
      return null;
    }

    // Files HeliosPackLoader recognises go to the pack loader together with the developer config;
    // all others are read as plain site files.
    if ( HeliosPackLoader.isTextoFile( siteFilePath ) ) {
      try {
        return HeliosPackLoader.load( siteFile, config );
      } catch ( IOException e ) {
        printError( "Failed to read .helios file: " + e.getMessage() );
        return null;
      } catch ( SiteConfigException e ) {
        printError( "Invalid site config in .helios file: " + e.getMessage() );
        return null;
      }
    }

    // Every failure is printed here and turned into null, so callers only need to check for null.
    try {
      return SiteConfigLoader.loadSite( siteFile );
    } catch ( IOException e ) {
      printError( "Failed to read .site file: " + e.getMessage() );
      return null;
    } catch ( SiteConfigException e ) {
      printError( "Invalid site configuration: " + e.getMessage() );
      return null;
    }
  }

  protected String[] getRemainingArgs( CommandLine cmd ) {
    // Positional arguments after the site file; an empty array when there are none.
    String[] args = cmd.getArgs();
    if ( args == null || args.length <= 1 ) {
      return new String[ 0 ];
    }

    String[] remaining = new String[ args.length - 1 ];
    System.arraycopy( args, 1, remaining, 0, args.length - 1 );
    return remaining;
  }

}
