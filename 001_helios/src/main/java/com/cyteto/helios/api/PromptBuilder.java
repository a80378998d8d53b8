package com.cyteto.helios.api;

import com.cyteto.helios.site.SiteConfig;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds the system prompts of the answering LLM calls and the agent's planner, and the
 * instructions the agent's prompts share.
 */
final class PromptBuilder {

    /** Orders "document:sequence" chunk keys by document, then by sequence number. */
    static final Comparator<String> CHUNK_ORDER = Comparator
            .comparing( ( String key ) -> key.substring( 0, key.lastIndexOf( ':' ) ) )
            .thenComparingInt( key -> Integer.parseInt( key.substring( key.lastIndexOf( ':' ) + 1 ) ) );

    private PromptBuilder() {
    }

    /**
     * The system prompt that answers a question from the site's knowledge.
     *
     * @param site   the site: title, topic, domain knowledge, allow-world-knowledge
     * @param chunks retrieved chunk payloads in prompt order, or null when the site uses no RAG
     */
    static String buildAnsweringPrompt( SiteConfig site, Map<String, JsonObject> chunks ) {
        StringBuilder sb = siteHeader( "You are a helpful assistant", site );
        if ( chunks == null ) {
            sb.append( site.isAllowWorldKnowledge()
                    ? "\nAnswer from the domain knowledge above and from your general knowledge.\n"
                    : "\nAnswer only from the domain knowledge above. If it does not hold the answer, say that you do not know.\n" );
        }
        else {
            sb.append( "\nContext:\n" );
            for ( JsonObject payload : chunks.values() ) {
                if ( payload.has( "text" ) ) {
                    sb.append( "\n--- Source: " ).append( sourceOf( payload ) ).append( " ---\n" );
                    sb.append( payload.get( "text" ).getAsString() ).append( "\n" );
                }
            }
            sb.append( "\nAnswer the question from the context above and name the sources you used.\n" );
            sb.append( site.isAllowWorldKnowledge()
                    ? "Where the context is not enough, you may add your general knowledge; say when you do.\n"
                    : "Use only the context. If it does not hold the answer, say that you do not know.\n" );
        }
        sb.append( "Answer in the language of the question.\n" );
        return sb.toString();
    }

    /**
     * The planner's system prompt: the actions it may choose, in the reply format that
     * AgentConversation.parseAction reads ("ACTION: NAME" and the parameter line of the action).
     * The search actions are offered only when the site uses RAG.
     *
     * @param toolSection "" or the TOOL_CALL bullet followed by the tool choice section
     */
    static String buildPlannerPrompt( SiteConfig site, String toolSection ) {
        StringBuilder sb = siteHeader( "You are the planner of an assistant", site );
        sb.append( "\nDecide how the user's last message is best answered. Do not answer it yourself.\n" );
        sb.append( "Reply with one line\nACTION: <action name>\n" );
        sb.append( "followed by the parameter line the action asks for, and nothing else.\n" );
        sb.append( "\nActions:\n" );
        if ( site.isUseRag() ) {
            sb.append( "- SEARCH_AND_ANSWER — the question is about the knowledge base: search it and answer\n" );
            sb.append( "- SEARCH_ITERATIVE — the question needs several searches; add QUERIES: <query> | <query>\n" );
            sb.append( "- SUMMARIZE — the user wants a summary; add TOPIC: <what to summarize>\n" );
            sb.append( "- COMPARE — the user wants things compared; add ENTITIES: <first> | <second>\n" );
            sb.append( "- GENERATE — the user wants a text written from the knowledge base; add TASK: <the text to write>\n" );
            sb.append( "- TRANSLATE — the user wants knowledge base content translated; add LANGUAGE: <target language>\n" );
        }
        sb.append( site.isAllowWorldKnowledge() || !site.isUseRag()
                ? "- ANSWER_DIRECT — the question can be answered without a search\n"
                : "- ANSWER_DIRECT — the question is answered by the domain knowledge above alone\n" );
        sb.append( "- ASK_CLARIFICATION — the question is too unclear to answer; add QUESTION: <your question to the user>\n" );
        sb.append( "- OUT_OF_SCOPE — the question lies outside the topic\n" );
        sb.append( "- CHITCHAT — a greeting, thanks or small talk\n" );
        sb.append( toolSection );
        return sb.toString();
    }

    /** The chat contexts the tools can use, or "" when there are none. */
    static String buildContextSection( List<ChatContext> contexts ) {
        if ( contexts == null || contexts.isEmpty() ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( "\nThe context holds:\n" );
        for ( ChatContext context : contexts ) {
            sb.append( "- " ).append( context.getType() ).append( ": " ).append( context.getLabel() );
            if ( notBlank( context.describe() ) ) {
                sb.append( " — " ).append( context.describe().trim() );
            }
            sb.append( "\n" );
        }
        return sb.toString();
    }

    static String toolErrorInstruction() {
        return "\nA tool result that starts with \"Error:\" means the call failed. Read the error, then call the tool\n"
                + "again with corrected parameters or choose another tool. If it cannot be fixed, tell the user what\n"
                + "went wrong; never present an error as a result.\n";
    }

    /** Teaches the &lt;artifact&gt; blocks that {@link UrlLinkifier} leaves unchanged. */
    static String artifactInstruction() {
        return "\nWhen the answer contains a self-contained piece the user may want to copy or save (a document,\n"
                + "code, a table), write the prose first and put that piece after it in a block\n"
                + "<artifact title=\"<short title>\">...</artifact>.\n";
    }

    static String urlPreservationInstruction() {
        return "\nCopy every URL exactly as it is written in the results and the context: never shorten, change or\n"
                + "invent one. Write links as [text](url).\n";
    }

    /** The role, "for" the site's title, then its topic and domain knowledge where set. */
    private static StringBuilder siteHeader( String role, SiteConfig site ) {
        StringBuilder sb = new StringBuilder( role );
        if ( notBlank( site.getTitle() ) ) {
            sb.append( " for " ).append( site.getTitle().trim() );
        }
        sb.append( ".\n" );
        if ( notBlank( site.getTopic() ) ) {
            sb.append( "Topic: " ).append( site.getTopic().trim() ).append( "\n" );
        }
        if ( notBlank( site.getDomainKnowledge() ) ) {
            sb.append( "\nDomain knowledge:\n" ).append( site.getDomainKnowledge().trim() ).append( "\n" );
        }
        return sb;
    }

    private static String sourceOf( JsonObject payload ) {
        JsonObject source = payload.has( "source" ) ? payload.getAsJsonObject( "source" ) : new JsonObject();
        if ( source.has( "sourceUrl" ) ) {
            return source.get( "sourceUrl" ).getAsString();
        }
        return source.has( "documentName" ) ? source.get( "documentName" ).getAsString() : "unknown";
    }

    private static boolean notBlank( String s ) {
        return s != null && !s.isBlank();
    }
}
