/*
 * Runs helios agent end to end on the ingested demo site and checks its console output for the
 * chosen action, the answer, the sources, the history commands and the tool results. Tools is a
 * provider that the site files name by class: echo returns its parameters as text and fail throws,
 * so both a tool result and a tool error can be followed into the answer. All tests share one
 * temporary folder and one ingestion, set up before them and stopped after them.
 */
package com.cyteto.helios.cli;

import static com.cyteto.helios.cli.QueryJobsTest.run;
import static com.cyteto.helios.cli.QueryJobsTest.writeSite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.api.Tool;
import com.cyteto.helios.api.ToolContext;
import com.cyteto.helios.api.ToolParam;
import com.cyteto.helios.api.ToolParamType;
import com.cyteto.helios.api.ToolProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** helios agent on the ingested demo site, without RAG, and with the tools of {@link Tools}. */
class AgentJobsTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void start() throws Exception {
    // Ingestion runs once for the whole class, so each test reuses the same site.
    QueryJobsTest.ingest( dir );
  }

  @AfterAll
  static void stop() {
    // Stops what the shared ingestion started.
    QueryJobsTest.stop();
  }

  /** The tool provider the tool sites name: echo returns its parameters, fail throws. */
  public static class Tools implements ToolProvider {

    @Override
    public String getName() {
      return "test tools";
    }

    @Override
    public List<Tool> getTools() {
      // Both tools are offered to the agent; in execute only the name decides their behaviour.
      return List.of( tool( "echo", "Returns the text it is given." ), tool( "fail", "Always fails." ) );
    }

    private static Tool tool( String name, String description ) {
      return new Tool() {
        public String getName() {
          return name;
        }

        public String getDescription() {
          return description;
        }

        public List<ToolParam> getParameters() {
          // Both tools declare the same two parameters, a text and a number.
          return List.of( new ToolParam( "text", ToolParamType.STRING, "The text" ),
              new ToolParam( "count", ToolParamType.NUMBER, "How often" ) );
        }

        public String execute( Map<String, String> params, ToolContext context ) {
          if ( name.equals( "fail" ) ) {
            // The test looks for this message in the answer, which shows that a tool's error is
            // passed on.
            throw new IllegalStateException( "the disk is full" );
          }
          // text=hello and count=2 give "echoed hello 2 times", the text the parameterised test
          // looks for.
          return "echoed " + params.get( "text" ) + " " + params.get( "count" ) + " times";
        }
      };
    }
  }

  @Test
  void agentAnswersFromTheRetrievedChunksWithSourcesAndKeepsAHistory() throws Exception {
    // Each stdin line is one turn: a question, then /history, /help, /clear, /history again and
    // /quit. The result holds the exit code first and the output second.
    String[] agent = run( "How is the appliance reset?\n/history\n/help\n/clear\n/history\n/quit\n", "agent",
        QueryJobsTest.site );
    assertEquals( "0", agent[ 0 ] );
    assertTrue( agent[ 1 ].contains( "Agent action: SEARCH_AND_ANSWER" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "Assistant:\n----------------------------------------\n"
        + "The appliance is reset by holding the power button for ten seconds." ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "  - https://docs.example/reset" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "[USER] How is the appliance reset?" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "Available commands:" ), agent[ 1 ] );
    // After /clear, the second /history finds nothing.
    assertTrue( agent[ 1 ].contains( "Conversation history cleared.\n\n\nNo conversation history yet." ), agent[ 1 ] );
  }

  @Test
  void agentWithoutRagAnswersDirectly() throws Exception {
    // The extra site lines turn RAG off and supply domain knowledge that the direct answer must
    // contain.
    String site = writeSite( dir, "norag", "  use-rag: false\n  domain-knowledge: Support calls are answered on weekdays.\n" );
    String[] agent = run( "When are support calls answered?\n", "agent", site );
    assertTrue( agent[ 1 ].contains( "Agent action: ANSWER_DIRECT" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "Support calls are answered on weekdays." ), agent[ 1 ] );
  }

  /** With one round the loop ends right after the tool ran, and the fallback call answers. */
  @ParameterizedTest
  @CsvSource( { "text,5", "native,5", "native,1" } )
  void agentRunsAToolAndItsResultOrErrorReachesTheAnswer( String protocol, int rounds ) throws Exception {
    // The site name carries the protocol and the rounds, so each case writes its own site file.
    String site = writeSite( dir, "tools-" + protocol + rounds, "  use-rag: false\n  tool-protocol: " + protocol
        + "\n  max-tool-rounds: " + rounds + "\n  tool-provider: " + Tools.class.getName() + "\n" );
    // Two turns: the first runs echo and the second runs fail.
    String[] agent = run( "Please echo text=hello count=2\nPlease call fail text=x\n", "agent", site );
    assertEquals( "0", agent[ 0 ] );
    assertTrue( agent[ 1 ].contains( "Agent action: TOOL_CALL" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "echoed hello 2 times" ), agent[ 1 ] );
    assertTrue( agent[ 1 ].contains( "the disk is full" ), agent[ 1 ] );
  }

  @Test
  void aToolProviderThatDoesNotExistIsAClearError() throws Exception {
    String site = writeSite( dir, "nosuch", "  tool-provider: com.example.NoSuchTools\n" );
    String[] agent = run( "", "agent", site );
    // An unknown provider class ends the run with exit code 2.
    assertEquals( "2", agent[ 0 ] );
    assertTrue( agent[ 1 ].contains( "Error: Tool provider class not found: com.example.NoSuchTools" ), agent[ 1 ] );
  }
}
