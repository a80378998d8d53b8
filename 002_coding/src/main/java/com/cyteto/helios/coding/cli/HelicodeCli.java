/*
 * Command-line entry point that parses options, loads the LLM server config, builds either a real
 * machine or an in-memory simulated copy, and wires the tools, system prompt, agent, console UI
 * and optional session log together. The ConsoleUi serves both as the approver the tools consult
 * and as the agent's listener, combined with the log when one could be opened. After a Ctrl-C
 * handler is installed, either the single --prompt request runs or an interactive loop reads
 * requests and slash commands until end of input or /exit. run returns the process exit code, and
 * the log is closed when the session ends.
 */
package com.cyteto.helios.coding.cli;

import com.cyteto.helios.coding.agent.CodingAgent;
import com.cyteto.helios.coding.agent.CodingAgentListener;
import com.cyteto.helios.coding.agent.CompositeListener;
import com.cyteto.helios.coding.agent.SessionLog;
import com.cyteto.helios.coding.agent.SystemPrompt;
import com.cyteto.helios.coding.machine.Machine;
import com.cyteto.helios.coding.realmachine.RealMachine;
import com.cyteto.helios.coding.realmachine.SimulatedCopy;
import com.cyteto.helios.coding.simulated.SimulatedMachine;
import com.cyteto.helios.coding.tools.MachineTool;
import com.cyteto.helios.coding.tools.ToolRegistry;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmClientConfigLoader;
import com.cyteto.helios.llmclient.LlmClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Console front end of helicode.
 *
 *   helicode.sh [options]
 *
 * An interactive loop by default, or one request with --prompt. Operations ask for
 * approval unless --yes is given. A request may span several lines: end a line with a
 * backslash. Sessions are logged unless --no-log is given.
 */
public class HelicodeCli {

	private static final String USAGE =
		"Usage: helicode.sh [options]\n"
		+ "\n"
		+ "  -s, --server <file|name>  LLM server config (.llmserver file, as in helios).\n"
		+ "                            A bare name is looked up in ~/.helicode/ (with or without\n"
		+ "                            .llmserver). Default: $HELICODE_LLMSERVER, then\n"
		+ "                            ~/.helicode/default.llmserver\n"
		+ "  -d, --dir <dir>           Project directory to work in (default: current directory)\n"
		+ "  -p, --prompt <text>       Run one request and exit\n"
		+ "  -y, --yes                 Run shell commands without asking\n"
		+ "  -e, --encoding <charset>  Encoding for new and pure-ASCII files (default UTF-8)\n"
		+ "      --max-turns <n>       LLM calls per request before stopping (default 50)\n"
		+ "      --compact-at <tokens> Summarize the conversation when a prompt gets this large\n"
		+ "                            (default 100000, 0 = never)\n"
		+ "      --log < file>          Session log file (default: a new file in ~/.helicode/logs/)\n"
		+ "      --no-log              Do not write a session log\n"
		+ "      --simulate            Work on an in-memory copy of the project with the simulated\n"
		+ "                            shell (a dry run: nothing is written to disk)\n"
		+ "  -h, --help                Show this help\n"
		+ "\n"
		+ "In a session: /help, /clear (new conversation), /compact (summarize it now),\n"
		+ "/usage, /log (log file), /exit. Ctrl-C stops the current request; at the prompt it exits.\n"
		+ "End a line with \\ to continue the request on the next line.\n";

	public static void main( String[] args ) {
		System.exit( run( args ) );
	}

	/**
	 * Returns 0 on success or help, 2 for bad options, and 1 when setup fails or a single --prompt
	 * request ends with a failed LLM call.
	 */
	static int run( String[] args ) {

		PrintStream out = System.out;

		String server = null;
		String dir = ".";
		String prompt = null;
		boolean yes = false;
		String encoding = "UTF-8";
		int maxTurns = CodingAgent.DEFAULT_MAX_TURNS;
		int compactAt = CodingAgent.DEFAULT_COMPACT_AT_TOKENS;
		String logPath = null;
		boolean noLog = false;
		boolean simulate = false;

		try {
			for( int i = 0; i < args.length; i++ ) {
				String a = args[i];
				if( a.equals( "-s" ) || a.equals( "--server" ) ) {
					// value gets the pre-incremented index, so the option's value is consumed and
					// the loop continues past it.
					server = value( args, ++i, a );
				} else if( a.equals( "-d" ) || a.equals( "--dir" ) ) {
					dir = value( args, ++i, a );
				} else if( a.equals( "-p" ) || a.equals( "--prompt" ) ) {
					prompt = value( args, ++i, a );
				} else if( a.equals( "-y" ) || a.equals( "--yes" ) ) {
					yes = true;
				} else if( a.equals( "-e" ) || a.equals( "--encoding" ) ) {
					encoding = value( args, ++i, a );
				} else if( a.equals( "--max-turns" ) ) {
					// A non-numeric value throws NumberFormatException, a subclass of
					// IllegalArgumentException, so it ends in the usage text and exit code 2 like
					// an unknown option.
					maxTurns = Integer.parseInt( value( args, ++i, a ) );
				} else if( a.equals( "--compact-at" ) ) {
					compactAt = Integer.parseInt( value( args, ++i, a ) );
				} else if( a.equals( "--log" ) ) {
					logPath = value( args, ++i, a );
				} else if( a.equals( "--no-log" ) ) {
					noLog = true;
				} else if( a.equals( "--simulate" ) ) {
					simulate = true;
				} else if( a.equals( "-h" ) || a.equals( "--help" ) ) {
					out.print( USAGE );
					return 0;
				} else if( a.equals( "--debug" ) ) {
					// accepted, has no effect
				} else {
					throw new IllegalArgumentException( "Unknown option: " + a );
				}
			}
		} catch( IllegalArgumentException e ) {
			System.err.println( e.getMessage() );
			System.err.print( USAGE );
			return 2;
		}

		LlmClientConfig config;
		Machine machine;
		Path root;
		try {
			// Any failure here ends with exit code 1: a config that cannot be found or loaded, a
			// directory that does not exist for toRealPath, or a charset name Charset.forName
			// rejects.
			config = LlmClientConfigLoader.load( findServer( server ) );
			root = Paths.get( dir ).toRealPath();
			if( simulate ) {
				machine = new SimulatedMachine( SimulatedCopy.load( root, Charset.forName( encoding ) ) )
					.setDescription( "a simulated copy of the project " + root.getFileName() )
					.setChangesNeedApproval( !yes );
			} else {
				// --yes turns off the machine's approval requirement and, through the ConsoleUi
				// constructor below, also starts the UI in approve-all mode.
				machine = new RealMachine( root, Charset.forName( encoding ), !yes );
			}
		} catch( Exception e ) {
			System.err.println( "Error: " + e.getMessage() );
			return 1;
		}

		// This one reader is shared by the request loop and by the approval prompt, so both take
		// lines from the same buffered stream.
		BufferedReader in = new BufferedReader(
			new InputStreamReader( System.in, consoleCharset() ) );
		ConsoleUi ui = new ConsoleUi( in, out, yes );

		ToolRegistry tools = ToolRegistry.standard( machine, ui );
		String systemPrompt = SystemPrompt.build( machine, yes );
		CodingAgent agent = new CodingAgent( LlmClientFactory.createToolClient( config ), tools, systemPrompt );
		agent.setMaxTurns( maxTurns );
		agent.setCompactAtTokens( compactAt );

		SessionLog log = null;
		File logFile = null;
		if( !noLog ) {
			// Without --log the file goes to ~/.helicode/logs/ with a name built from the project
			// directory's name; a filesystem root has no file name, so "root" is used instead.
			logFile = logPath != null
				? new File( logPath )
				: new File( new File( helicodeHome(), "logs" ),
					SessionLog.newFileName( root.getFileName() != null ? root.getFileName().toString() : "root" ) );
			try {
				// getAbsoluteFile is needed because a relative --log such as "session.log" has a
				// null parent.
				File parent = logFile.getAbsoluteFile().getParentFile();
				if( !parent.isDirectory() && !parent.mkdirs() ) {
					throw new IOException( "cannot create " + parent );
				}
				log = new SessionLog( new OutputStreamWriter(
					new FileOutputStream( logFile, true ), StandardCharsets.UTF_8 ) );
				List<String> toolNames = new ArrayList<String>();
				for( MachineTool t : tools.getTools() ) {
					toolNames.add( t.getName() );
				}
				log.logSession( version(), config.getModel(),
					(simulate ? "simulated:" : "") + root, systemPrompt, toolNames );
			} catch( IOException e ) {
				// A log that cannot be opened does not stop the session; both references are reset
				// so that /log reports no session log.
				System.err.println( "[no session log: " + e.getMessage() + "]" );
				log = null;
				logFile = null;
			}
		}
		// Set before any request runs, so the first events already reach the UI and the log.
		agent.setListener( log != null
			? new CompositeListener( new CodingAgentListener[]{ ui, log } )
			: ui );

		installInterruptHandler( agent, ui, out );

		try {
			if( prompt != null ) {
				return runOnce( agent, ui, prompt, out ) ? 0 : 1;
			}

			repl( agent, ui, in, out, config.getModel() + (simulate ? "  |  SIMULATED" : ""), root, logFile );
			return 0;

		} finally {
			// Reached for both the single-request path and the interactive loop, including when
			// run throws.
			if( log != null ) {
				log.close();
			}
		}

	}

	private static void repl( CodingAgent agent, ConsoleUi ui, BufferedReader in, PrintStream out,
			String model, Path root, File logFile ) {

		out.println( "helicode " + version() + "  |  " + model + "  |  " + root );
		out.println( "Type a request, /help for commands." );

		for( ;; ) {
			out.println();
			out.print( "> " );
			out.flush();

			// null means end of input, which ends the session like /exit.
			String line = readRequest( in, out );
			if( line == null ) {
				return;
			}

			// Commands are matched on the trimmed line, but a request goes to the agent as read,
			// with the line breaks from backslash continuation.
			String cmd = line.trim();
			if( cmd.isEmpty() ) {
				continue;
			}
			if( cmd.equals( "/exit" ) || cmd.equals( "/quit" ) ) {
				return;
			}
			if( cmd.equals( "/help" ) ) {
				out.print( USAGE );
				continue;
			}
			if( cmd.equals( "/clear" ) ) {
				agent.clear();
				out.println( "[conversation cleared]" );
				continue;
			}
			if( cmd.equals( "/usage" ) ) {
				out.println( "[session: " + ConsoleUi.format( agent.getTotalUsage() ) + "]" );
				continue;
			}
			if( cmd.equals( "/log" ) ) {
				out.println( "[" + (logFile != null ? logFile.toString() : "no session log") + "]" );
				continue;
			}
			if( cmd.equals( "/compact" ) ) {
				compact( agent, ui, out );
				continue;
			}
			// Any other line starting with "/" is reported and never sent to the agent.
			if( cmd.startsWith( "/" ) ) {
				out.println( "[unknown command " + cmd + ", see /help]" );
				continue;
			}

			runOnce( agent, ui, line, out );

		}

	}

	private static void compact( CodingAgent agent, ConsoleUi ui, PrintStream out ) {

		try {
			// The message is skipped after a cancel, where a false result can come from Ctrl-C
			// rather than from an empty conversation.
			if( !agent.compact() && !agent.isCancelled() ) {
				out.println( "[nothing to compact]" );
			}
		} catch( IOException e ) {
			out.println( "[compaction failed: " + e.getMessage() + "]" );
		} finally {
			// In finally so that the tokens spent on the summary request are shown and cleared
			// even when compaction fails.
			out.println( "[" + ui.takeRunUsage() + "]" );
		}

	}

	/**
	 * Ctrl-C cancels the running request instead of killing the JVM. When no request is
	 * running (or it is already being cancelled), Ctrl-C exits.
	 */
	private static void installInterruptHandler( CodingAgent agent, ConsoleUi ui, PrintStream out ) {

		InterruptHandler.install( new Runnable() { public void run() {

			// ui.interrupt marks a pending approval question so that it returns a denial once
			// Enter is pressed; without it the blocked readLine would keep waiting for a real
			// answer.
			if( agent.isRunning() && !agent.isCancelled() ) {
				ui.interrupt();
				agent.cancel();
			} else {
				out.println();
				System.exit( 130 ); // conventional exit code for SIGINT
			}

		}} );

	}

	private static boolean runOnce( CodingAgent agent, ConsoleUi ui, String request, PrintStream out ) {

		try {
			// Only IOException is caught here; other exceptions propagate, though the finally
			// block still prints usage.
			agent.run( request );
			return true;
		} catch( IOException e ) {
			// A failed LLM call: keep the prompt alive, the program up.
			out.println();
			out.println( "[LLM call failed: " + e.getMessage() + "]" );
			return false;
		} finally {
			// takeRunUsage resets the counter, so each request reports only its own tokens.
			out.println( "[" + ui.takeRunUsage() + "]" );
		}

	}

	/**
	 * One request, possibly spanning several lines: a trailing backslash continues it
	 * on the next line. Returns null at the end of the input (Ctrl-D, piped input ended).
	 */
	private static String readRequest( BufferedReader in, PrintStream out ) {

		StringBuilder sb = new StringBuilder();
		try {
			for( ;; ) {
				String line = in.readLine();
				if( line == null ) {
					// Input that ends after a continued line still returns what was collected.
					return sb.length() > 0 ? sb.toString() : null;
				}
				// The backslash is dropped and a newline kept: the lines "fix \" and "tests"
				// become "fix ", a newline, then "tests"; ". " prompts for the continuation.
				if( line.endsWith( "\\" ) ) {
					sb.append( line, 0, line.length() - 1 ).append( '\n' );
					out.print( ". " );
					out.flush();
					continue;
				}
				return sb.append( line ).toString();
			}
		} catch( IOException e ) {
			// A read error is treated like end of input and ends the loop.
			return null;
		}

	}

	static File helicodeHome() {

		return new File( System.getProperty( "user.home" ), ".helicode" );

	}

	/** A bare name refers to a config in ~/.helicode -- with or without extension. */
	static File findServer( String server ) throws IOException {

		File home = helicodeHome();

		if( server == null ) {
			String env = System.getenv( "HELICODE_LLMSERVER" );
			// A blank variable counts as unset.
			if( env == null || env.trim().isEmpty() ) {
				File def = new File( home, "default.llmserver" );
				if( def.isFile() ) {
					return def;
				}
				throw new IOException( "No LLM server given. Use -s <file.llmserver>, set "
					+ "HELICODE_LLMSERVER, or create " + def + " (same format as helios' llmserver/*.llmserver)." );
			}
			server = env.trim();
		}

		// Tried in order and the first existing file wins: "-s gpt" checks gpt relative to the
		// working directory (not --dir), then ~/.helicode/gpt, then ~/.helicode/gpt.llmserver.
		File[] candidates = { new File( server ), new File( home, server ), new File( home, server + ".llmserver" ) };
		for( File f : candidates ) {
			if( f.isFile() ) {
				return f;
			}
		}
		throw new IOException( "LLM server config not found: " + server + " (also looked in " + home + ")" );

	}

	private static String value( String[] args, int i, String option ) {

		// The IllegalArgumentException lets run's option parser report a trailing option without a
		// value, such as a final "-p", with the usage text and exit code 2.
		if( i >= args.length ) {
			throw new IllegalArgumentException( "Missing value for " + option );
		}
		return args[i];

	}

	private static String version() {

		// Reads the Implementation-Version of the package; when it is absent, as when running from
		// class directories rather than a jar with that manifest entry, "dev" is shown.
		String v = HelicodeCli.class.getPackage().getImplementationVersion();
		return v != null ? v : "dev";

	}

	private static Charset consoleCharset() {

		// Prefers the stdin.encoding system property, then native.encoding; if neither is set or
		// the name is not a supported charset, UTF-8 is used.
		String name = System.getProperty( "stdin.encoding", System.getProperty( "native.encoding" ) );
		try {
			return name != null ? Charset.forName( name ) : StandardCharsets.UTF_8;
		} catch( RuntimeException e ) {
			return StandardCharsets.UTF_8;
		}

	}

}
