package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Programmatic API for asking questions.
 *
 * <p>This class performs question-answering by retrieving relevant context
 * and using an LLM to generate a response.
 */
public class Question {

    private static final Logger log = LogManager.getLogger( Question.class );


    /**
     * Perform a RAG question-answering operation.
     *
     * @param config        Runtime configuration
     * @param siteConfig    Site configuration
     * @param question      Question to answer
     * @param verbose       If true, output detailed progress
     * @param denseOnly     If true, use only dense (semantic) search
     * @return Answer containing the response
     */
    public Answer perform(HeliosRuntimeConfig config, SiteConfig siteConfig, String question,
                          boolean verbose, boolean denseOnly) {
        return perform( config, siteConfig, question, Collections.emptyList(), verbose, denseOnly );
    }

    /**
     * Perform a RAG question-answering operation with attachments.
     *
     * <p>The attachments are appended to the question sent to the LLM; any
     * attachment warnings are added to the answer text. Context retrieval is
     * driven by the question text alone, not the attachments.
     *
     * @param config        Runtime configuration
     * @param siteConfig    Site configuration
     * @param question      Question to answer
     * @param files         Attachment files to append (may be empty)
     * @param verbose       If true, output detailed progress
     * @param denseOnly     If true, use only dense (semantic) search
     * @return Answer containing the response, cited sources and token usage
     */
    public Answer perform(HeliosRuntimeConfig config, SiteConfig siteConfig, String question,
                          List<File> files, boolean verbose, boolean denseOnly) {
        try {
            List<String> attachmentWarnings = new ArrayList<>();
            String userInput = Attachments.append( question, files, config, verbose, attachmentWarnings );

            // Write parameters file for troubleshooting
            Map<String, String> extraParams = new LinkedHashMap<>();
            extraParams.put( "question", question );
            extraParams.put( "searchMode", denseOnly ? "dense" : "hybrid" );
            if ( config.getSiteLlmLogDir( siteConfig ) != null ) {
                try {
                    config.writeParametersFile( new File( config.getSiteLlmLogDir( siteConfig ), "question-parameters.txt" ), "question",
                        siteConfig.getName(),
                        config.getCollectionName( siteConfig ),
                        denseOnly,
                        siteConfig.getSimpleChatServer(),
                        extraParams );
                }
                catch ( IOException e ) {
                    // Log warning but don't fail the operation
                    log.warn( "Could not write parameters file: " + e.getMessage() );
                }
            }

            log.info( "Question: " + question );
            log.info( "" );

            // Initialize LLM service
            LlmClient llmService = LlmClientFactory.create( siteConfig.getSimpleChatServer() );

            // If RAG is disabled, just use the LLM directly
            if ( !siteConfig.isUseRag() ) {
                String systemPrompt = PromptBuilder.buildAnsweringPrompt( siteConfig, null );

                // Write the simplified LLM request to files for troubleshooting
                writeLlmRequestFiles( config, siteConfig, systemPrompt, userInput, Collections.emptySet() );

                ChatResponse chatResponse = llmService.chat( systemPrompt, userInput );
                return new Answer( Attachments.withWarnings( chatResponse.getText(), attachmentWarnings ), Collections.emptyList(),
                    chatResponse.getTokenUsage() );
            }

            // Initialize services
            EmbeddingService embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
            VectorDatabase vectorDb = VectorDatabaseFactory.create( config, config.getSiteDataDir( siteConfig ) );

            // Check if BM25 vocabulary exists for hybrid search
            String vocabFile = config.getSiteDataDir( siteConfig ) + "/vocab.json";
            VocabularyStats vocabStats = null;
            BM25Service bm25Service = null;
            if ( !denseOnly && new File( vocabFile ).exists() ) {
                vocabStats = VocabularyStats.load( vocabFile );
                bm25Service = new BM25Service( vocabStats, config.getBm25K1(), config.getBm25B(),
                    StopwordLoader.getStopwords( config.getLanguage() ) );
            }

            // Generate query embedding
            if ( verbose )
                log.info( "Generating embedding for question..." );
            double[] questionEmbedding = embeddingService.embed( question );

            // Search for relevant context (use hybrid search with sparse vectors if available)
            if ( verbose )
                log.info( "Retrieving relevant context from collection '" + config.getCollectionName( siteConfig ) + "'..." );

            JsonArray results;
            if ( bm25Service != null ) {
                // Generate BM25 sparse vector for question
                SparseVector sparseVector = bm25Service.generateSparseVector( question );
                Gson gson = new Gson();
                JsonObject sparseVectorJson = gson.toJsonTree( sparseVector.toQdrantFormat() ).getAsJsonObject();

                // Use hybrid search
                results = vectorDb.hybridSearch( config.getCollectionName( siteConfig ), questionEmbedding, sparseVectorJson, config.getContextWindow(),
                    verbose );
            }
            else {
                // Fallback to dense-only search
                results = vectorDb.search( config.getCollectionName( siteConfig ), questionEmbedding, config.getContextWindow(), verbose );
            }

            if ( results.size() == 0 ) {
                log.info( "No relevant context found in the collection." );
                log.info( "Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ) );
                return new Answer( "No relevant context found in the collection. Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ),
                    Collections.emptyList() );
            }

            // Display search results
            if ( verbose ) {
                log.info( "" );
                log.info( "========================================" );
                log.info( "Search Results from Vector Database:" );
                log.info( "========================================" );
                for ( int i = 0; i < results.size(); i++ ) {
                    JsonObject result = results.get( i ).getAsJsonObject();
                    double score = result.get( "score" ).getAsDouble();
                    JsonObject payload = result.getAsJsonObject( "payload" );

                    log.info( "Result " + (i + 1) + ":" );
                    log.info( "  Score: " + String.format( "%.4f", score ) );

                    // Display document name
                    if ( payload.has( "documentName" ) ) {
                        log.info( "  Document: " + payload.get( "documentName" ).getAsString() );
                    }

                    // Display source URL
                    if ( payload.has( "source" ) ) {
                        JsonObject source = payload.getAsJsonObject( "source" );
                        if ( source.has( "sourceUrl" ) ) {
                            log.info( "  Source: " + source.get( "sourceUrl" ).getAsString() );
                        }
                    }

                    // Display chunk ID
                    if ( payload.has( "id" ) ) {
                        log.info( "  Chunk ID: " + payload.get( "id" ).getAsString() );
                    }

                    // Display text content
                    if ( payload.has( "text" ) ) {
                        String text = payload.get( "text" ).getAsString();
                        log.info( "  Text: " + text );
                    }

                    log.info( "" );
                }
                log.info( "========================================" );
                log.info( "" );
            }

            // Get context window size
            int windowSize = config.getContextWindow();

            // For each matched chunk, get neighboring chunks
            // Use a Map to avoid duplicates (keyed by documentName + sequenceNumber)
            Map<String, JsonObject> expandedChunks = new TreeMap<>( PromptBuilder.CHUNK_ORDER );

            for ( int i = 0; i < results.size(); i++ ) {
                JsonObject result = results.get( i ).getAsJsonObject();
                JsonObject payload = result.getAsJsonObject( "payload" );

                // Extract source information from payload
                if ( payload.has( "source" ) ) {
                    JsonObject source = payload.getAsJsonObject( "source" );

                    if ( source.has( "documentName" ) && source.has( "sequenceNumber" ) ) {
                        String docName = source.get( "documentName" ).getAsString();
                        int seq = source.get( "sequenceNumber" ).getAsInt();

                        // Calculate range of sequence numbers to fetch, ensuring non-negative
                        int minSeq = Math.max( 0, seq - windowSize );
                        int maxSeq = seq + windowSize;

                        if ( verbose ) {
                            log.info( "Expanding window for chunk seq=" + seq + " to range [" + minSeq + "-" + maxSeq + "]" );
                        }

                        // Query for chunks in this range
                        JsonArray windowChunks = vectorDb.getChunksBySequence( config.getCollectionName( siteConfig ), docName, minSeq, maxSeq );

                        // Add all chunks from window to the expanded set
                        for ( int j = 0; j < windowChunks.size(); j++ ) {
                            JsonObject chunk = windowChunks.get( j ).getAsJsonObject();
                            JsonObject chunkPayload = chunk.getAsJsonObject( "payload" );

                            if ( chunkPayload.has( "source" ) ) {
                                JsonObject chunkSource = chunkPayload.getAsJsonObject( "source" );
                                if ( chunkSource.has( "sequenceNumber" ) ) {
                                    int chunkSeq = chunkSource.get( "sequenceNumber" ).getAsInt();
                                    String key = docName + ":" + chunkSeq;

                                    // Store in map (automatically deduplicates)
                                    expandedChunks.put( key, chunkPayload );
                                }
                            }
                        }
                    }
                }
            }

            // Collect source URLs from expanded chunks
            Set<String> sourceUrls = new LinkedHashSet<>();
            for ( JsonObject payload : expandedChunks.values() ) {
                if ( payload.has( "source" ) ) {
                    JsonObject source = payload.getAsJsonObject( "source" );
                    if ( source.has( "sourceUrl" ) ) {
                        sourceUrls.add( source.get( "sourceUrl" ).getAsString() );
                    }
                }
            }

            // Build context for LLM from expanded chunks
            String systemPrompt = PromptBuilder.buildAnsweringPrompt( siteConfig, expandedChunks );

            // Write the complete LLM request to files for troubleshooting
            writeLlmRequestFiles( config, siteConfig, systemPrompt, userInput, sourceUrls );

            if ( verbose ) {
                log.info( "========================================" );
                log.info( "Retrieved Context:" );
                log.info( "========================================" );
                log.info( systemPrompt );
                log.info( "========================================" );
                log.info( "" );
            }

            // Display complete LLM request
            if ( verbose ) {
                log.info( "========================================" );
                log.info( "Complete LLM Request:" );
                log.info( "========================================" );
                log.info( "SYSTEM PROMPT:" );
                log.info( "----------------------------------------" );
                log.info( systemPrompt );
                log.info( "----------------------------------------" );
                log.info( "" );
                log.info( "USER QUESTION:" );
                log.info( "----------------------------------------" );
                log.info( userInput );
                log.info( "----------------------------------------" );
                log.info( "" );
                log.info( "Sending to LLM..." );
                log.info( "" );
            }

            ChatResponse chatResponse = llmService.chat( systemPrompt, userInput );
            String answer = Attachments.withWarnings( chatResponse.getText(), attachmentWarnings );

            // Display source links
            if ( !sourceUrls.isEmpty() ) {
                log.info( "" );
                log.info( "Sources:" );
                for ( String sourceUrl : sourceUrls ) {
                    log.info( "  - " + sourceUrl );
                }
            }

            vectorDb.close();

            return new Answer( answer, new ArrayList<>( sourceUrls ), chatResponse.getTokenUsage() );

        }
        catch ( IOException e ) {
            log.error( e.getMessage() );
            throw new RuntimeException( e );
        }
    }

    /**
     * Write the complete LLM request (system prompt and user question) to files
     * for troubleshooting and transparency.
     *
     * @param config        Runtime configuration
     * @param siteConfig    Site configuration
     * @param systemPrompt  The system prompt sent to the LLM
     * @param question      The user's question
     * @param sourceUrls    Source URLs referenced in the context
     */
    private void writeLlmRequestFiles( HeliosRuntimeConfig config, SiteConfig siteConfig,
                                       String systemPrompt, String question, Set<String> sourceUrls ) {
        String logDir = config.getSiteLlmLogDir( siteConfig );
        if ( logDir == null ) {
            return; // No log directory configured
        }

        try {
            // Write plain text format
            File llmRequestFile = new File( logDir, "llm-question.txt" );
            llmRequestFile.getParentFile().mkdirs();

            try ( BufferedWriter writer = Files.newBufferedWriter( llmRequestFile.toPath(),
                StandardCharsets.UTF_8 ) ) {
                // Write system prompt
                writer.write( "=== SYSTEM PROMPT ===\n\n" );
                writer.write( systemPrompt );

                // Write user question
                writer.write( "\n=== USER QUESTION ===\n\n" );
                writer.write( question );
                writer.write( "\n" );

                // Write sources if any
                if ( !sourceUrls.isEmpty() ) {
                    writer.write( "\n=== SOURCES ===\n\n" );
                    for ( String sourceUrl : sourceUrls ) {
                        writer.write( "- " + sourceUrl + "\n" );
                    }
                }
            }
            log.info( "LLM request saved to: " + llmRequestFile.getPath() );

            // Write JSON format (chat request body)
            File llmJsonFile = new File( logDir, "llm-question.json" );

            // Build the messages array with system prompt and user question
            JsonArray messages = new JsonArray();

            // System message
            JsonObject systemMsg = new JsonObject();
            systemMsg.addProperty( "role", "system" );
            systemMsg.addProperty( "content", systemPrompt );
            messages.add( systemMsg );

            // User message
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty( "role", "user" );
            userMsg.addProperty( "content", question );
            messages.add( userMsg );

            // Build the request object
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty( "model", siteConfig.getSimpleChatServer().getModel() );
            requestBody.add( "messages", messages );
            requestBody.addProperty( "stream", false );

            // Write with pretty printing
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try ( BufferedWriter jsonWriter = Files.newBufferedWriter( llmJsonFile.toPath(),
                StandardCharsets.UTF_8 ) ) {
                gson.toJson( requestBody, jsonWriter );
            }
            log.info( "LLM request (JSON) saved to: " + llmJsonFile.getPath() );

        }
        catch ( IOException e ) {
            log.warn( "Could not write LLM request files: " + e.getMessage() );
        }
    }

}
