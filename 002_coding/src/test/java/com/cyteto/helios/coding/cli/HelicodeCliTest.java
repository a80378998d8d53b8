package com.cyteto.helios.coding.cli;

import com.cyteto.helios.coding.realmachine.FileWalker;
import com.cyteto.helios.stubs.ModelServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** helicode against the model stand-in, which calls the tool a request names with its key=value arguments. */
class HelicodeCliTest {

	/**
	 * Started once for the class.
	 */
	private static ModelServerStub server;
	/**
	 * Written in a class-wide temp folder, so it lies outside every project folder.
	 */
	private static Path serverFile;

	@TempDir
	Path dir;

	/**
	 * Output of the latest run, set even when HelicodeCli.run throws.
	 */
	private String out;

	@BeforeAll
	static void startServer( @TempDir Path tmp ) throws Exception {
		server = ModelServerStub.start( 0 );
		serverFile = tmp.resolve( "stub.llmserver" );
		Files.writeString( serverFile, "llm-server:\n  url: http://localhost:" + server.getPort()
			+ "/v1/chat/completions\n  model: stub-model\n" );
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void project() throws Exception {
		// dir is a new folder for each test, so changes one test makes never reach another.
		Files.writeString( dir.resolve( "a.txt" ), "one\ntwo\n" );
		Files.createDirectories( dir.resolve( "src/util" ) );
		Files.writeString( dir.resolve( "src/Main.java" ), "class Main {}\n" );
		Files.writeString( dir.resolve( "src/util/Util.java" ), "class Util {}\n" );
	}

	private int run( String input, String... args ) {
		// The old streams are kept so the finally block can restore them for the test runner.
		PrintStream oldOut = System.out, oldErr = System.err;
		InputStream oldIn = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8, so buf holds everything written once run returns.
		PrintStream ps = new PrintStream( buf, true, StandardCharsets.UTF_8 );
		System.setOut( ps );
		System.setErr( ps );
		System.setIn( new ByteArrayInputStream( input.getBytes( StandardCharsets.UTF_8 ) ) );
		try {
			return HelicodeCli.run( args );
		} finally {
			System.setOut( oldOut );
			System.setErr( oldErr );
			System.setIn( oldIn );
			out = buf.toString( StandardCharsets.UTF_8 );
		}
	}

	/** One request with --prompt; more holds extra options. */
	private int prompt( String input, String request, String... more ) {
		// -s names the server file, -d the project, and -p the single request.
		List<String> args = new ArrayList<>( Arrays.asList( "-s", serverFile.toString(), "-d", dir.toString(),
			"--no-log", "-p", request ) );
		args.addAll( Arrays.asList( more ) );
		return run( input, args.toArray( new String[0] ) );
	}

	private String read( String path ) throws Exception {
		return Files.readString( dir.resolve( path ) );
	}

	@Test
	void eachToolWorksOnTheProjectFolder() throws Exception {
		// --yes skips approval, so these changes apply without input.
		assertEquals( 0, prompt( "", "read_file path=a.txt", "--yes" ) );
		assertTrue( out.contains( "two" ), out );
		prompt( "", "list_files pattern=*.java", "--yes" );
		assertTrue( out.contains( "src/Main.java" ) && out.contains( "src/util/Util.java" ), out );
		// The regex cl.ss, with include and path, limits the search to Java files under src.
		prompt( "", "grep pattern=cl.ss include=*.java path=src", "--yes" );
		assertTrue( out.contains( "src/util/Util.java:1: class Util {}" ), out );
		// An unbalanced pattern yields a message in the output, not a failed run.
		prompt( "", "grep pattern=\"(\"", "--yes" );
		assertTrue( out.contains( "Invalid regular expression" ), out );
		prompt( "", "edit_file path=a.txt old_text=two new_text=three", "--yes" );
		assertEquals( "one\nthree\n", read( "a.txt" ) );
		// write_file creates the missing folder new.
		prompt( "", "write_file path=new/b.txt content=hello", "--yes" );
		assertEquals( "hello", read( "new/b.txt" ) );
		// The output reports the command's exit code after its text.
		prompt( "", "shell command=\"cat new/b.txt; exit 3\"", "--yes" );
		assertTrue( out.contains( "hello" ) && out.contains( "[exit code 3]" ), out );
		prompt( "", "delete_file path=new/b.txt", "--yes" );
		assertFalse( Files.exists( dir.resolve( "new/b.txt" ) ) );
	}

	@Test
	void linksOutsideAreRefusedAndAMissingStartIsAnError() throws Exception {
		Path outside = serverFile.resolveSibling( "outside.txt" );
		// The link sits in the project but points to a path beside the server file, which does not
		// exist yet.
		Files.createSymbolicLink( dir.resolve( "link" ), outside );
		prompt( "", "write_file path=link content=hello", "--yes" );
		assertTrue( out.contains( "outside the workspace" ), out );
		// The refused write must not create the target.
		assertFalse( Files.exists( outside ) );
		// FileWalker fails with an IOException on a start folder that does not exist.
		assertThrows( IOException.class, () -> FileWalker.files( dir.resolve( "none" ) ) );
	}

	@Test
	void changesAskForApprovalWithoutYes() throws Exception {
		// Without --yes the tool asks first, and n on stdin denies it.
		prompt( "n\n", "delete_file path=a.txt" );
		assertTrue( out.contains( "Delete a.txt?" ) && out.contains( "denied" ), out );
		// A free-text answer leaves the file in place and is echoed back in the output.
		prompt( "use git rm instead\n", "shell command=\"rm a.txt\"" );
		assertTrue( out.contains( "Run shell command?" ) && out.contains( "use git rm instead" ), out );
		assertTrue( Files.exists( dir.resolve( "a.txt" ) ) );
		prompt( "y\n", "delete_file path=a.txt" );
		assertFalse( Files.exists( dir.resolve( "a.txt" ) ) );
	}

	@Test
	void interactiveSessionWithCommandsAndLog() throws Exception {
		Path log = dir.resolve( "logs/session.jsonl" );
		// The backslash joins two input lines into one request. /usage comes before any request,
		// so the session counts are still zero.
		int rc = run( "/help\n/usage\n/log\nread_file \\\npath=a.txt\n/compact\n/clear\n/nope\n/exit\n",
			"-s", serverFile.toString(), "-d", dir.toString(), "--log", log.toString() );
		assertEquals( 0, rc );
		// Each string shows that one step ran: the model name, /help, /usage, /log naming the
		// file, the read, /compact, /clear and the unknown command.
		for( String s : new String[]{ "stub-model", "Usage:", "[session: in 0, out 0]", "session.jsonl]", "two",
				"[conversation compacted", "[conversation cleared]", "[unknown command /nope" } ) {
			assertTrue( out.contains( s ), s + " in " + out );
		}
		String events = Files.readString( log );
		// The log holds JSON events for the session and for the tool call.
		assertTrue( events.contains( "\"session\"" ) && events.contains( "\"tool\"" ), events );
		// With --no-log, /log reports that there is no log.
		run( "/log\n", "-s", serverFile.toString(), "-d", dir.toString(), "--no-log" );
		assertTrue( out.contains( "[no session log]" ), out );
	}

	@Test
	void simulateChangesOnlyTheInMemoryCopy() throws Exception {
		String[] args = { "-s", serverFile.toString(), "-d", dir.toString(), "--no-log", "--simulate" };
		// Stdin answers y to the write and n to the rm. The cat and ls command and the incomplete
		// if run without asking.
		run( "write_file path=a.txt content=changed\ny\nshell command=\"cat a.txt; ls src\"\n"
			+ "shell command=\"rm a.txt\"\nn\nshell command=\"if true\"\n/exit\n", args );
		// The simulated copy shows the changed text, and ls lists src's subfolder as util/.
		assertTrue( out.contains( "Change /a.txt?" ) && out.contains( "changed" ) && out.contains( "util/" ), out );
		assertTrue( out.contains( "Run shell command?" ) && out.contains( "syntax error" ), out );
		// Counting the pieces of the split shows that exactly one shell command asked to run.
		assertEquals( 1, out.split( "Run shell command\\?", -1 ).length - 1, out );
		// The file on disk is unchanged.
		assertEquals( "one\ntwo\n", read( "a.txt" ) );
	}

	@Test
	void badOptionAndMissingServer() {
		// An unknown option exits with 2.
		assertEquals( 2, run( "", "--bogus" ) );
		// A missing server file exits with 1.
		assertEquals( 1, run( "", "-s", dir.resolve( "none.llmserver" ).toString(), "--no-log" ) );
		assertTrue( out.contains( "LLM server config not found" ), out );
	}

}
