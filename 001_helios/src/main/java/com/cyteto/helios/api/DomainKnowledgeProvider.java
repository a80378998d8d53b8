package com.cyteto.helios.api;

/**
 * A tool provider that also supplies domain knowledge for the system prompt of a request.
 */
public interface DomainKnowledgeProvider {

    /**
     * @param context the request's context ("siteName", "question", ...)
     * @return the domain knowledge text, or null for none
     */
    String getDomainKnowledge( ToolContext context );
}
