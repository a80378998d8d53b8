package com.cyteto.helios.api;

import com.cyteto.helios.site.SiteConfig;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Map;

/**
 * Builds the system prompts of the answering LLM calls.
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
        StringBuilder sb = new StringBuilder( "You are a helpful assistant" );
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
        sb.append( "\n" );
        if ( chunks == null ) {
            sb.append( site.isAllowWorldKnowledge()
                    ? "Answer from the domain knowledge above and from your general knowledge.\n"
                    : "Answer only from the domain knowledge above. If it does not hold the answer, say that you do not know.\n" );
        }
        else {
            sb.append( "Answer the question from the context below and name the sources you used.\n" );
            sb.append( site.isAllowWorldKnowledge()
                    ? "Where the context is not enough, you may add your general knowledge; say when you do.\n"
                    : "Use only the context. If it does not hold the answer, say that you do not know.\n" );
        }
        sb.append( "Answer in the language of the question.\n" );
        if ( chunks != null ) {
            sb.append( "\nContext:\n" );
            for ( JsonObject payload : chunks.values() ) {
                if ( payload.has( "text" ) ) {
                    sb.append( "\n--- Source: " ).append( sourceOf( payload ) ).append( " ---\n" );
                    sb.append( payload.get( "text" ).getAsString() ).append( "\n" );
                }
            }
        }
        return sb.toString();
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
