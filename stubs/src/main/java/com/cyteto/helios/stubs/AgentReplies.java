package com.cyteto.helios.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules of {@link ModelReplies} that stand in for the model behind helios' conversation and agent:
 * the rewrite of a follow-up question, the planner's choice of action, and the answer to the
 * text-protocol tool results.
 */
final class AgentReplies {

    /** The reply-format line that marks the planner prompt. */
    static final String PLANNER_MARK = "ACTION: <action name>";

    private static final Pattern LISTED_TOOL = Pattern.compile( "(?m)^- ([\\w.-]+)\\(" );
    private static final Pattern TOOL_RESULT = Pattern.compile( "(?m)^Tool: .*\\nResult: ([\\s\\S]*?)(?=\\n\\n|\\z)" );

    private AgentReplies() {
    }

    /**
     * For the planner prompt: a TOOL_CALL block when the question names a listed tool (PARAM
     * lines from its key=value pairs), else SEARCH_AND_ANSWER when RAG is offered, else
     * ANSWER_DIRECT.
     */
    static ModelReplies.Reply planAction( ModelReplies.Request request ) {
        if ( !request.system.contains( PLANNER_MARK ) ) {
            return null;
        }
        String question = request.lastUserText();
        int toolList = request.system.indexOf( "Available tools:" );
        Matcher tool = LISTED_TOOL.matcher( toolList < 0 ? "" : request.system.substring( toolList ) );
        while ( tool.find() ) {
            ModelReplies.Reply call = ModelReplies.callNamedTool( oneTool( question, tool.group( 1 ) ) );
            if ( call != null ) {
                StringBuilder sb = new StringBuilder( "TOOL_CALL\nFUNCTION: " ).append( call.toolName ).append( "\n" );
                call.toolArguments.entrySet().forEach( arg -> sb.append( "PARAM: " ).append( arg.getKey() ).append( "=" )
                        .append( arg.getValue().getAsString() ).append( "\n" ) );
                return ModelReplies.Reply.text( sb.append( "END_TOOL_CALL" ).toString() );
            }
        }
        return ModelReplies.Reply.text( request.system.contains( "- SEARCH_AND_ANSWER" )
                ? "ACTION: SEARCH_AND_ANSWER" : "ACTION: ANSWER_DIRECT" );
    }

    /** When the last user message carries "Tool: …" / "Result: …" blocks, a text that quotes the results. */
    static ModelReplies.Reply quoteTextToolResults( ModelReplies.Request request ) {
        Matcher result = TOOL_RESULT.matcher( request.lastUserText() );
        List<String> results = new ArrayList<>();
        while ( result.find() ) {
            results.add( result.group( 1 ).trim() );
        }
        if ( results.isEmpty() ) {
            return null;
        }
        ModelReplies.Request quoted = new ModelReplies.Request();
        ModelReplies.Turn turn = new ModelReplies.Turn( "user", "" );
        turn.toolResults.addAll( results );
        quoted.turns.add( turn );
        return ModelReplies.quoteToolResults( quoted );
    }

    /**
     * For the rewrite of a follow-up question into a search query: the follow-up question, then
     * the words of the last earlier user question that it does not hold.
     */
    static ModelReplies.Reply rewriteFollowUp( ModelReplies.Request request ) {
        String message = request.lastUserText();
        int followUp = message.lastIndexOf( "\nFollow-up question: " );
        if ( !request.system.startsWith( "Rewrite the following follow-up question" ) || followUp < 0 ) {
            return null;
        }
        String question = message.substring( followUp + "\nFollow-up question: ".length() ).trim();
        int earlier = message.lastIndexOf( "\nuser: ", followUp );
        Set<String> topic = ModelReplies.words( earlier < 0 ? "" : message.substring( earlier, message.indexOf( '\n', earlier + 1 ) ) );
        topic.removeAll( ModelReplies.words( question ) );
        topic.remove( "user" );
        return ModelReplies.Reply.text( ( question + " " + String.join( " ", topic ) ).trim() );
    }

    private static ModelReplies.Request oneTool( String question, String name ) {
        ModelReplies.Request request = new ModelReplies.Request();
        request.turns.add( new ModelReplies.Turn( "user", question ) );
        request.tools.put( name, null );
        return request;
    }
}
