package com.cyteto.helios.coding.simulated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.cyteto.helios.api.Tool;
import com.cyteto.helios.api.ToolContext;
import com.cyteto.helios.api.ToolOutcome;
import com.cyteto.helios.api.ToolParam;
import com.cyteto.helios.coding.machine.MachineException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Helios tool seen the Linux way: a command with a --help, parameters as
 * flags, output you can pipe and redirect, and a disciplined exit code - 0 when
 * it is done, 1 when it found nothing, 2 when something failed - with the
 * message on standard error.
 *
 * With --json, a tool whose result is items delivers them as data: one JSON
 * object per line, followed by a line "# shown of total". A result without
 * items gives an error rather than wrapped text.
 */
public class HeliosToolCommand implements Command {

  private static final String JSON = "json";

  /**
   * serializeNulls keeps null fields, so every line shows the same keys; with HTML escaping off,
   * <, > and & stay as they are.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();


  /** Resolves the context a call runs in when the command runs - so one registry serves contexts that do not exist yet. */
  public interface ContextSource {

    /** The context. */
    ToolContext get();

  }


  private final Tool tool;
  private final ContextSource context;
  private final boolean mutating;


  /**
   * Creates the command for the given tool.
   *
   * @param tool the tool to run
   * @param context the source of the context to run in
   * @param mutating whether the tool may change anything
   */
  public HeliosToolCommand( Tool tool, ContextSource context, boolean mutating ) {
    this.tool = tool;
    this.context = context;
    this.mutating = mutating;
  }


  @Override
  public String getName() {
    return tool.getName();
  }


  @Override
  public String getSummary() {
    return tool.getDescription();
  }


  @Override
  public String getUsage() {
    StringBuilder sb = new StringBuilder( tool.getName() );
    List<ToolParam> params = tool.getParameters();
    sb.append( params.isEmpty() ? "" : " [--parameter value ...]" ).append( '\n' );
    sb.append( "  " ).append( tool.getDescription() ).append( '\n' );

    // Pads the names to the longest one so the types and descriptions line up: with id and query,
    // --id gets three trailing spaces.
    int width = 0;
    for( ToolParam p : params ) {
      width = Math.max( width, p.getName().length() );
    }
    for( ToolParam p : params ) {

      StringBuilder name = new StringBuilder( p.getName() );
      while( name.length() < width ) {
        name.append( ' ' );
      }
      sb.append( "  --" ).append( name ).append( "  " ).append( p.getType() ).append( "  " ).append( p.getDescription() ).append( '\n' );

    }
    // Uses the same json() check as run, so --json is listed only where it is accepted.
    if( json() ) {
      sb.append( "  --json  the result as data: one JSON object per line, then a line # <count> of <total>\n" );
    }
    sb.append( "  Exit status: 0 done, 1 nothing found, 2 failed (the message goes to standard error).\n" );
    return sb.toString();
  }


  @Override
  public boolean isMutating() {
    return mutating;
  }


  /**
   * Whether --json is offered: tools with items, and only when the tool does
   * not claim the name for itself - a parameter json of its own always wins.
   */
  private boolean json() {
    if( !tool.providesItems() ) {
      return false;
    }
    for( ToolParam p : tool.getParameters() ) {
      if( p.getName().equals( JSON ) ) {
        return false;
      }
    }
    return true;
  }


  @Override
  public int run( CommandContext ctx ) throws MachineException {

    // A copy, so removing --json leaves the context's list alone. Only the first --json is
    // removed; a second one reaches parse and fails as an unknown parameter, since json() is false
    // when the tool has its own json parameter.
    List<String> args = new ArrayList<>( ctx.getArgs() );

    // --json is consumed here, not passed down to the tool.
    boolean asJson = json() && args.remove( "--json" );

    Map<String, String> params;
    try {
      // A bad argument exits 2 before the tool runs or the context is resolved.
      params = parse( args );
    } catch( MachineException e ) {
      ctx.error( e.getMessage() );
      return 2;
    }

    ToolOutcome outcome;
    try {
      // The context is resolved only now, on each run. Any exception from the tool, unchecked ones
      // included, becomes exit 2; toString stands in when the message is null.
      outcome = tool.run( params, context.get() );
    } catch( Exception e ) {
      ctx.error( e.getMessage() != null ? e.getMessage() : e.toString() );
      return 2;
    }

    String text = outcome.getText();

    switch( outcome.getStatus() ) {
      case NOT_FOUND:
        // the discipline travels with the output: 1 = nothing found.
        ctx.error( text.trim() );
        return 1;

      case FAILED: {
        // text tools carry the discipline in the text itself.
        String message = text.startsWith( "Error:" ) ? text.substring( "Error:".length() ) : text;
        ctx.error( message.trim() );
        return 2;
      }

      default:
        if( asJson ) {
          List<?> items = outcome.getItems();
          // A tool that returns text only has null items; with --json that is a failure, and the
          // text is not printed.
          if( items == null ) {
            ctx.error( "this call gives no data; run it without --json" );
            return 2;
          }
          for( Object item : items ) {
            ctx.println( GSON.toJson( toJson( item ) ) );
          }
          // The total can exceed the items shown: 20 items of 135 give "# 20 of 135".
          ctx.println( "# " + items.size() + " of " + outcome.getTotal() );
          return 0;
        }

        ctx.print( text );
        // Adds a final newline when the text lacks one; empty text prints nothing at all.
        if( !text.isEmpty() && !text.endsWith( "\n" ) ) {
          ctx.print( "\n" );
        }
        return 0;

    }
  }


  /**
   * Converts an item into JSON. JSON values pass through, booleans, numbers,
   * maps, iterables and arrays are converted; anything else is done with its
   * string.
   */
  static JsonElement toJson( Object value ) {
    if( value == null ) {
      return JsonNull.INSTANCE;
    }
    // JSON values pass unchanged, so a JsonArray is not rebuilt through the Iterable case below.
    if( value instanceof JsonElement ) {
      return (JsonElement)value;
    }
    if( value instanceof Boolean ) {
      return new JsonPrimitive( (Boolean)value );
    }
    if( value instanceof Number ) {
      return new JsonPrimitive( (Number)value );
    }
    if( value instanceof Map ) {
      JsonObject o = new JsonObject();
      for( Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet() ) {
        // Keys become strings, and a null key becomes "null"; two keys with the same string form
        // leave only the later value.
        o.add( String.valueOf( e.getKey() ), toJson( e.getValue() ) );
      }
      return o;
    }
    if( value instanceof Iterable ) {
      JsonArray a = new JsonArray();
      for( Object v : (Iterable<?>)value ) {
        a.add( toJson( v ) );
      }
      return a;
    }
    // Primitive arrays such as int[] are not Object[] and reach the string case below.
    if( value instanceof Object[] ) {
      JsonArray a = new JsonArray();
      for( Object v : (Object[])value ) {
        a.add( toJson( v ) );
      }
      return a;
    }
    return new JsonPrimitive( String.valueOf( value ) );
  }


  /**
   * Reads parameters the Linux way: --name value, --name=value, and a parameter
   * written without a value is true. Bare arguments are an error.
   */
  Map<String, String> parse( List<String> args ) throws MachineException {

    // Insertion order keeps the tool's declared order in the "known:" list of the error message.
    Map<String, ToolParam> known = new LinkedHashMap<>();
    for( ToolParam p : tool.getParameters() ) {
      known.put( p.getName(), p );
    }

    Map<String, String> params = new LinkedHashMap<>();

    for( int i = 0; i < args.size(); i++ ) {

      String a = args.get( i );

      if( !a.startsWith( "--" ) ) {
        throw new MachineException( "unexpected argument '" + a + "'; parameters are given as --name value, see " + tool.getName() + " --help" );
      }

      String name = a.substring( 2 );
      String value = null;
      // Splits at the first '=' only: --filter=a=b gives name filter and value a=b; --name= gives
      // an empty value.
      int eq = name.indexOf( '=' );
      if( eq >= 0 ) {
        value = name.substring( eq + 1 );
        name = name.substring( 0, eq );
      }

      // Checked after the split, so --name=value is validated by its name alone.
      if( !known.containsKey( name ) ) {
        throw new MachineException( "unknown parameter --" + name + "; known: " + known.keySet() );
      }

      // A loose value cannot start with "--", which has to be written --name=--x; a value such as
      // -5 is taken as it is.
      if( value == null ) {
        // the next argument is the value unless it is another parameter; then this one is true.
        if( i + 1 < args.size() && !args.get( i + 1 ).startsWith( "--" ) ) {
          value = args.get( ++i );
        } else {
          value = "true";
        }
      }

      // A repeated parameter keeps its last value.
      params.put( name, value );

    }

    return params;
  }

}
