package com.cyteto.helios.util;

import com.cyteto.helios.api.ChatContext;
import com.cyteto.helios.api.Tool;
import com.cyteto.helios.api.ToolContext;
import com.cyteto.helios.api.ToolParam;
import com.cyteto.helios.api.ToolParamType;
import com.cyteto.helios.api.ToolProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for testing tools from a text-based template.
 * <p>
 * Template strings use the same syntax the AI emits, with
 * {@code #} prefixed comment lines that are stripped.
 * <p>
 * Typical usage:
 * <pre>
 * ToolTester.execute(provider, """
 *     TOOL_CALL
 *     FUNCTION: WebsiteLookupTool
 *     PARAM: url=https://example.com/page
 *     PARAM: selector=h1
 *     END_TOOL_CALL
 *     """,
 *     ToolTester.context()
 *         .set( ToolContext.SITE_ID, "example.com" )
 *         .set( ToolContext.CHAT_ID, chatId )
 *         .build()
 * );
 * </pre>
 * <p>
 * Comment lines starting with {@code #} are stripped, the keywords
 * {@code FUNCTION:} and {@code PARAM:} are parsed, and the tool is
 * executed with the parsed parameters.
 */
public class ToolTester {

  private static final Logger log = LogManager.getLogger( ToolTester.class );


  /**
   * Produces a multi-line, commented-out template string for all tools in
   * the provider, showing the template syntax the LLM would emit for each tool.
   *
   * <p>Format per tool:</p>
   * <pre>
   * # TOOL_CALL
   * # FUNCTION: WebsiteLookupTool
   * # &lt;tool description&gt;
   * # PARAM: url=example text   # STRING - ...
   * # PARAM: question=example text   # STRING - ...
   * # END_TOOL_CALL
   * </pre>
   *
   * <p>Example values are derived from the parameter type — use real,
   * meaningful values when building your test.</p>
   *
   * @param provider the tool provider whose tools should be listed
   * @return a multi-line template string for all tools
   */
  public static String toTemplate( ToolProvider provider ) {

    StringBuilder sb = new StringBuilder();
    for( Tool tool : provider.getTools() ) {
      // Each tool template already ends in a newline, so this adds an empty line between tools.
      if( sb.length() > 0 ) {
        sb.append( "\n" );
      }
      sb.append( toTemplate( tool ) );
    }
    return sb.toString();
  }


  /**
   * Produces a template string for a single tool.
   *
   * @param tool the tool to produce a template for
   * @return a multi-line template string
   */
  public static String toTemplate( Tool tool ) {

    StringBuilder sb = new StringBuilder();

    sb.append( "# TOOL_CALL\n" );
    sb.append( "# FUNCTION: " ).append( tool.getName() ).append( "\n" );
    // Every line starts with "#", so the whole output can be pasted into a template and stays
    // inert until a block is uncommented.
    sb.append( "# " ).append( tool.getDescription() ).append( "\n" );

    for( ToolParam param : tool.getParameters() ) {
      // Samples are placeholders chosen by type only and are not checked against what the tool
      // accepts.
      String sample = sampleValue( param.getType() );
      sb.append( "# PARAM: " ).append( param.getName() ).append( "=" ).append( sample );
      // Three spaces before "#": once uncommented, stripInlineComment cuts at two spaces plus "#",
      // so this type note is not part of the value.
      sb.append( "   # " ).append( param.getType().name() ).append( " - " ).append( param.getDescription() );
      sb.append( "\n" );
    }

    sb.append( "# END_TOOL_CALL\n" );
    return sb.toString();
  }


  /**
   * Creates a builder for the test {@link ToolContext}.
   *
   * @return a new builder instance
   */
  public static ContextBuilder context() {

    return new ContextBuilder();
  }


  /**
   * Fluent builder for {@link ToolContext}.
   *
   * <p>Use {@link #build()} to produce the actual context.</p>
   *
   * <h3>Example</h3>
   * <pre>
   * ToolContext ctx = ToolTester.context()
   *     .set( ToolContext.SITE_ID, "example.com" )
   *     .set( "manual.enhanced", true )
   *     .with( new PageChatContext( chat ) )
   *     .with( new LLMChatContext( chat ) )
   *     .build();
   * </pre>
   */
  public static class ContextBuilder {

    /**
     * build() returns this same instance, so set() or with() calls after build() still change the
     * returned context.
     */
    private final ToolContext context = new ToolContext();

    /**
     * Sets a key-value pair in the context.
     *
     * @param key   the context key
     * @param value the value to store
     * @return this builder for chaining
     */
    public ContextBuilder set( String key, Object value ) {

      context.set( key, value );
      return this;
    }


    /**
     * Wraps a value with a type and label and adds it to the context.
     *
     * @param type    the type identifier
     * @param label   a human-readable label
     * @param subject the subject object
     * @return this builder for chaining
     */
    public ContextBuilder with( String type, String label, Object subject ) {

      // The description is left null, so describe() returns null for this context.
      return with( new SimpleChatContext( type, label, null, subject ) );
    }


    /**
     * Wraps a value with a type, label, and description and adds it to the context.
     *
     * @param type        the type identifier
     * @param label       a human-readable label
     * @param description a human-readable description
     * @param subject     the subject object
     * @return this builder for chaining
     */
    public ContextBuilder with( String type, String label, String description, Object subject ) {

      return with( new SimpleChatContext( type, label, description, subject ) );
    }


    /**
     * Adds one or more {@link ChatContext} instances.
     *
     * @param contexts the context objects to add
     * @return this builder for chaining
     */
    public ContextBuilder with( ChatContext... contexts ) {

      // Contexts are added in argument order.
      for( ChatContext added : contexts ) {
        context.addContext( added );
      }
      return this;
    }


    /**
     * Builds the {@link ToolContext} from the builder.
     *
     * @return the assembled context
     */
    public ToolContext build() {

      return context;
    }

  }  // ContextBuilder


  /**
   * Simple {@link ChatContext} implementation for test wiring.
   */
  private static class SimpleChatContext implements ChatContext {

    private final String type;
    private final String label;
    private final String description;
    private final Object subject;

    SimpleChatContext( String type, String label, String description, Object subject ) {

      this.type = type;
      this.label = label;
      this.description = description;
      this.subject = subject;
    }

    @Override
    public String getType() { return type; }

    @Override
    public String getLabel() { return label; }

    @Override
    public String describe() { return description; }

    @Override
    public Object getSubject() { return subject; }
  }


  /**
   * Executes a tool from a template string and returns the stringified result.
   * <p>
   * The template uses the same syntax the AI emits, with {@code #} prefixed
   * lines stripped as comments. Comment lines starting with {@code #} are
   * removed, and the tool command is expanded to multi-line format
   * (supporting compact single-line input).
   * <p>
   * Whether execution succeeds or fails, the elapsed time in seconds
   * (3 decimals) followed by {@code \n\n} is prepended to the result or to
   * the error text with stack trace.
   * If no function is given or no tool is found, an error message is returned.
   * <p>
   * <b>Example:</b>
   * <pre>
   * ToolTester.execute(
   *     page.getTools(),
   *     """
   *     TOOL_CALL
   *     FUNCTION: WebsiteLookupTool
   *     PARAM: url=https://www.site.example/page
   *     PARAM: selector=h1   # string - CSS selector to extract
   *     END_TOOL_CALL
   *     """,
   *     ToolTester.context()
   *         .set( ToolContext.SITE_ID, page.getSite().getHost() )
   *         .set( ToolContext.LLM_CHAT, chat )
   *         .with( new PageChatContext( chat ) )
   *         .build()
   * )
   * </pre>
   *
   * @param provider the tool provider to look up the tool in
   * @param template the template string (with {@code #} prefixed comments)
   * @param context  the execution context to pass to the tool
   * @return the stringified tool result, or an error message
   */
  public static String execute( ToolProvider provider, String template, ToolContext context ) {

    // Strip comment lines and expand the compact format
    String expanded = expandAndStripComments( template );

    // Parse tool name from FUNCTION: line
    String functionName = parseLine( expanded, "FUNCTION:" );
    if( functionName == null || functionName.isBlank() ) {
      return "ERROR: No FUNCTION: found in template";
    }

    // Find the tool
    Tool tool = provider.getTools().stream()
        .filter( t -> t.getName().equals( functionName ) )
        .findFirst()
        .orElse( null );

    if( tool == null ) {
      return "ERROR: Tool not found: " + functionName;
    }

    // Parse params and execute
    Map<String,String> params = parseParams( expanded );

    // Timing starts after parsing, so only tool execution is measured, in wall-clock milliseconds.
    long start = System.currentTimeMillis();
    try {
      String result = tool.execute( params, context );
      return "(" + String.format( "%.3f", (System.currentTimeMillis() - start) / 1000.0 ) + "s)\n\n" + result;
    }
    catch( Exception e ) {
      log.warn( "Tool '{}' failed with params {}", functionName, params, e );
      return "(" + String.format( "%.3f", (System.currentTimeMillis() - start) / 1000.0 ) + "s)\n\n" + "ERROR: " + describe( e );
    }
  }


  /**
   * Returns the error and stack trace as a string.
   *
   * @param error the exception or throwable to stringify
   * @return the error message and stack trace as a string
   */
  static String describe( Throwable error ) {

    StringWriter writer = new StringWriter();
    // printStackTrace includes the message and any cause chain.
    error.printStackTrace( new PrintWriter( writer ) );
    return writer.toString();
  }


  /**
   * Strips all comment lines (lines starting with {@code #}),
   * then expands the single-line compact format to multi-line format.
   */
  private static String expandAndStripComments( String text ) {

    StringBuilder sb = new StringBuilder();

    // First strip comment lines
    for( String line : text.split( "\\r?\\n" ) ) {
      // Only whole lines whose first non-blank character is "#" are dropped; a "#" inside a value
      // is handled later by stripInlineComment.
      if( !line.trim().startsWith( "#" ) ) {
        sb.append( line ).append( "\n" );
      }
    }

    String stripped = sb.toString();

    // Expand to multi-line format
    return stripped
        .replace( "TOOL_CALL FUNCTION:", "TOOL_CALL\nFUNCTION:" )
        .replace( " PARAM: ", "\nPARAM: " )
        .replace( " END_TOOL_CALL", "\nEND_TOOL_CALL" );
  }


  private static String parseLine( String text, String prefix ) {

    // Only the first line with the prefix counts; later ones are ignored.
    for( String line : text.split( "\\r?\\n" ) ) {
      line = line.trim();
      if( line.startsWith( prefix ) ) {
        return line.substring( prefix.length() ).trim();
      }
    }
    return null;
  }


  private static Map<String,String> parseParams( String text ) {

    // Keeps template order. A repeated name overwrites the earlier value but keeps its original
    // position.
    Map<String,String> params = new LinkedHashMap<>();

    for( String line : text.split( "\\r?\\n" ) ) {
      line = line.trim();
      if( line.startsWith( "PARAM:" ) ) {
        String kv = line.substring( "PARAM:".length() ).trim();
        int eq = kv.indexOf( '=' );
        // eq > 0 requires a non-empty name, so lines without "=" or starting with "=" are skipped.
        // Splitting at the first "=" lets values contain "=": "url=a?b=c" gives url -> "a?b=c".
        if( eq > 0 ) {
          // The comment is removed before the quotes, so "'x'   # note" becomes x.
          String value = stripInlineComment( kv.substring( eq + 1 ).trim() );
          params.put( kv.substring( 0, eq ).trim(), stripQuotes( value ) );
        }
      }
    }

    return params;
  }


  private static String stripInlineComment( String value ) {

    // Needs two spaces before "#", so "a #b" and "#tag" are kept whole.
    int idx = value.indexOf( "  #" );
    return idx >= 0 ? value.substring( 0, idx ).trim() : value;
  }


  private static String stripQuotes( String value ) {

    // A lone quote character is too short to be a pair and is kept.
    if( value.length() >= 2 ) {
      char first = value.charAt( 0 );
      char last = value.charAt( value.length() - 1 );
      // Only a matching pair is removed; a value like 'x" keeps both characters.
      if( (first == '"' && last == '"') || (first == '\'' && last == '\'') ) {
        return value.substring( 1, value.length() - 1 );
      }
    }
    return value;
  }


  private static String sampleValue( ToolParamType type ) {

    return switch( type ) {
      case STRING -> "example text";
      case BOOLEAN -> "true";
      case NUMBER -> "42";
      case LIST_OF_STRINGS -> "item1, item2";
      case DATE -> "2025-06-15";
      case TIME -> "14:30:00";
      case DATE_TIME -> "2025-06-15T14:30:00";
      // Throws for any ToolParamType constant not listed here, which makes toTemplate fail for the
      // whole provider.
      default -> throw new IllegalArgumentException( "Unknown type: " + type );
    };
  }
}
