package com.cyteto.helios.stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the model behind the chat endpoints of {@link ModelServerStub}. It is no language
 * model: each protocol turns its request into a {@link Request}, and the first rule of
 * {@link #RULES} that answers computes the reply from that request. Add a rule by inserting it
 * into the list at the place where it should take precedence.
 */
public final class ModelReplies {

    /** A rule answers with a reply, or with null to leave the request to the next rule. */
    public interface Rule {
        Reply apply( Request request );
    }

    /** One turn of the conversation: role "user" or "assistant", its text and any tool results. */
    public static final class Turn {
        public final String role;
        public final String text;
        public final List<String> toolResults = new ArrayList<>();

        public Turn( String role, String text ) {
            this.role = role;
            this.text = text != null ? text : "";
        }
    }

    /** A chat request, the same for every protocol. Tools map their name to the input schema. */
    public static final class Request {
        public String system = "";
        public final List<Turn> turns = new ArrayList<>();
        public final Map<String, JsonObject> tools = new LinkedHashMap<>();

        /** The text of the last user turn that has text, or "". */
        public String lastUserText() {
            for ( int i = turns.size() - 1; i >= 0; i-- ) {
                Turn t = turns.get( i );
                if ( t.role.equals( "user" ) && !t.text.isBlank() ) {
                    return t.text;
                }
            }
            return "";
        }
    }

    /** Either a text or a call of a tool with its arguments. */
    public static final class Reply {
        public final String text;
        public final String toolName;
        public final JsonObject toolArguments;

        private Reply( String text, String toolName, JsonObject toolArguments ) {
            this.text = text;
            this.toolName = toolName;
            this.toolArguments = toolArguments;
        }

        public static Reply text( String text ) {
            return new Reply( text, null, null );
        }

        public static Reply toolCall( String name, JsonObject arguments ) {
            return new Reply( "", name, arguments );
        }

        public boolean isToolCall() {
            return toolName != null;
        }
    }

    private static final Pattern WORD = Pattern.compile( "[\\p{L}\\p{N}_]+" );
    private static final Pattern KEY_VALUE = Pattern.compile( "([\\w.-]+)=(?:\"([^\"]*)\"|(\\S+))" );

    /** The rules in the order they are tried; the last one always answers. */
    public static final List<Rule> RULES = new ArrayList<>( List.of(
            AgentReplies::rewriteFollowUp,
            AgentReplies::planAction,
            AgentReplies::quoteTextToolResults,
            ModelReplies::quoteToolResults,
            ModelReplies::callNamedTool,
            ModelReplies::bestMatchingLine ) );

    private ModelReplies() {
    }

    public static Reply reply( Request request ) {
        for ( Rule rule : RULES ) {
            Reply reply = rule.apply( request );
            if ( reply != null ) {
                return reply;
            }
        }
        throw new IllegalStateException( "no rule answered" );
    }

    /** (a) When the last turn carries tool results, a text that quotes them. */
    static Reply quoteToolResults( Request request ) {
        if ( request.turns.isEmpty() ) {
            return null;
        }
        List<String> results = request.turns.get( request.turns.size() - 1 ).toolResults;
        if ( results.isEmpty() ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( "The tool returned:" );
        for ( String result : results ) {
            sb.append( "\n\"" ).append( result ).append( '"' );
        }
        return Reply.text( sb.toString() );
    }

    /**
     * (b) When tools are offered and the last user message names one of them, a call of that
     * tool. Its arguments are the key=value pairs of the message (a value may be in double
     * quotes); numbers and booleans are converted where the tool's schema asks for them.
     */
    static Reply callNamedTool( Request request ) {
        String message = request.lastUserText();
        for ( Map.Entry<String, JsonObject> tool : request.tools.entrySet() ) {
            // The name must stand as a word of its own: "read_file" is not named by "read_files".
            if ( !Pattern.compile( "(?<![\\w-])" + Pattern.quote( tool.getKey() ) + "(?![\\w-])" ).matcher( message ).find() ) {
                continue;
            }
            JsonObject properties = tool.getValue() != null && tool.getValue().has( "properties" )
                    ? tool.getValue().getAsJsonObject( "properties" ) : new JsonObject();
            JsonObject arguments = new JsonObject();
            Matcher kv = KEY_VALUE.matcher( message );
            while ( kv.find() ) {
                String key = kv.group( 1 );
                String value = kv.group( 2 ) != null ? kv.group( 2 ) : kv.group( 3 );
                String type = properties.has( key ) && properties.getAsJsonObject( key ).has( "type" )
                        ? properties.getAsJsonObject( key ).get( "type" ).getAsString() : "string";
                try {
                    if ( type.equals( "integer" ) ) {
                        arguments.addProperty( key, Long.parseLong( value ) );
                    } else if ( type.equals( "number" ) ) {
                        arguments.addProperty( key, Double.parseDouble( value ) );
                    } else if ( type.equals( "boolean" ) ) {
                        arguments.addProperty( key, Boolean.parseBoolean( value ) );
                    } else {
                        arguments.addProperty( key, value );
                    }
                } catch ( NumberFormatException e ) {
                    arguments.addProperty( key, value );
                }
            }
            return Reply.toolCall( tool.getKey(), arguments );
        }
        return null;
    }

    /**
     * (c) The line of the system prompt or of the earlier turns that shares most words with the
     * last user message (the first such line on a tie), or that message echoed when no line
     * shares a word with it.
     */
    static Reply bestMatchingLine( Request request ) {
        String question = request.lastUserText();
        Set<String> asked = words( question );
        List<String> lines = new ArrayList<>( List.of( request.system.split( "\n" ) ) );
        int last = request.turns.size() - 1;
        while ( last >= 0 && !request.turns.get( last ).text.equals( question ) ) {
            last--;
        }
        for ( int i = 0; i < last; i++ ) {
            lines.addAll( List.of( request.turns.get( i ).text.split( "\n" ) ) );
        }
        String best = null;
        int bestShared = 0;
        for ( String line : lines ) {
            Set<String> shared = words( line );
            shared.retainAll( asked );
            if ( shared.size() > bestShared ) {
                best = line.trim();
                bestShared = shared.size();
            }
        }
        return Reply.text( best != null ? best : "You asked: " + question.trim() );
    }

    /** The distinct lower-case words of a text, those of one or two characters left out. */
    public static Set<String> words( String text ) {
        Set<String> words = new LinkedHashSet<>();
        Matcher m = WORD.matcher( text.toLowerCase( Locale.ROOT ) );
        while ( m.find() ) {
            if ( m.group().length() > 2 ) {
                words.add( m.group() );
            }
        }
        return words;
    }
}
