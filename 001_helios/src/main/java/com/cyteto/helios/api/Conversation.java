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
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chat session for answering questions.
 *
 * <p>A conversation is stateful: questions and answers are kept in a history that is sent along with
 * each following question and used to rewrite follow-up questions for the search.
 */
public class Conversation {

    private static final Logger log = LogManager.getLogger(Conversation.class);


    private final HeliosRuntimeConfig config;
    private final boolean             verbose;
    private final boolean             denseOnly;
    private final List<Message>       history      = new ArrayList<>();
    private final SiteConfig          siteConfig;
    private       ProgressTracker     progressTracker;
    private       ContextFilter       contextFilter;
    private       boolean             parametersWritten = false;  // Track if we've written parameters for this session

    private EmbeddingService embeddingService;
    private VectorDatabase   vectorDb;
    private LlmClient        llmService;
    private BM25Service      bm25Service;

    private AtomicInteger llmRequestSeq  = null;
    private int           logConversationId = 0;
    private int           logQuestionId     = 0;


    public Conversation( HeliosRuntimeConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly ) {

        this( config, siteConfig, verbose, denseOnly, null );
    }


    public Conversation( HeliosRuntimeConfig config, SiteConfig siteConfig, boolean verbose,
                   boolean denseOnly, ProgressTracker progressTracker ) {

        this.config          = config;
        this.siteConfig      = siteConfig;
        this.verbose         = verbose;
        this.denseOnly       = denseOnly;
        this.progressTracker = progressTracker;
    }


    public void setLlmRequestSeq( AtomicInteger seq ) {
        this.llmRequestSeq = seq;
    }


    /**
     * Passes conversation/question context for per-call LLM log files.
     */
    public void setLogContext( int conversationId, int questionId, AtomicInteger seq ) {
        this.logConversationId = conversationId;
        this.logQuestionId     = questionId;
        this.llmRequestSeq     = seq;
    }


    /**
     * Sets the progress tracker used by {@link #ask} to report back-end progress.
     *
     * @param progressTracker tracker to use; may be {@code null} to disable progress reporting
     */
    public void setProgressTracker( ProgressTracker progressTracker ) {
        this.progressTracker = progressTracker;
    }


    /**
     * Sets a context filter for source-level access control.
     * Sources that the filter rejects are omitted from the RAG context before the LLM is called.
     *
     * @param contextFilter the filter to apply
     */
    public void setContextFilter( ContextFilter contextFilter ) {
        this.contextFilter = contextFilter;
    }


    private void initServices() throws IOException {

        if( siteConfig.isUseRag() ) {
            if( embeddingService == null ) {
                embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
            }

            if( vectorDb == null ) {
                vectorDb = VectorDatabaseFactory.create( config, config.getSiteDataDir( siteConfig ) );
            }

            if( bm25Service == null && !denseOnly ) {
                String vocabFile = config.getSiteDataDir( siteConfig ) + "/vocab.json";
                if( new File( vocabFile ).exists() ) {
                    VocabularyStats vocabStats = VocabularyStats.load( vocabFile );
                    bm25Service = new BM25Service( vocabStats, config.getBm25K1(), config.getBm25B(),
                        StopwordLoader.getStopwords( config.getLanguage() ) );
                }
            }
        }

        if( llmService == null ) {
            llmService = LlmClientFactory.create( siteConfig.getSimpleChatServer() );
        }
    }


    /**
     * Sends a question to the site. With RAG enabled the question is embedded, a vector
     * similarity search retrieves relevant context, and the LLM answers with that context
     * in its system prompt. Without RAG the question is sent to the LLM without retrieved context.
     *
     * <p>Conversation history is maintained automatically. With RAG enabled, follow-up questions
     * have their references rewritten into self-contained search queries before the vector search
     * is run.
     *
     * @param question the question to send.
     * @return the answer and collected sources.
     */
    public Answer ask( String question ) {
        return ask( question, Collections.emptyList() );
    }

    /**
     * Sends a question with one or more attached files.
     *
     * <p>The files are merged into the user prompt by {@link Attachments}; warnings about attachments
     * are appended to the answer text.
     *
     * @param question the user's question text.
     * @param files    list of files to attach. May be empty.
     * @return the answer and the source URLs consumed during retrieval.
     */
    public Answer ask( String question, List<File> files ) {

        try {
            initServices();

            List<String> attachmentWarnings = new ArrayList<>();
            String userQuestion = Attachments.append( question, files, config, verbose, attachmentWarnings );

            if( !siteConfig.isUseRag() ) {
                String systemPrompt = PromptBuilder.buildAnsweringPrompt( siteConfig, null );
                ChatResponse chatResponse = llmService.chat( systemPrompt, history, userQuestion );
                String answerText = Attachments.withWarnings( chatResponse.getText(), attachmentWarnings );

                history.add( Message.user( userQuestion ) );
                history.add( Message.assistant( answerText ) );

                return new Answer( answerText, Collections.emptyList(), chatResponse.getTokenUsage() );
            }

            // Write parameters file on first question (only once per session)
            if( !parametersWritten ) {
                parametersWritten = true;
                Map<String, String> extraParams = new LinkedHashMap<>();
                extraParams.put( "searchMode", denseOnly ? "dense" : "hybrid" );

                if( config.getSiteLlmLogDir( siteConfig ) != null ) {
                    try {
                        config.writeParametersFile(
                                new java.io.File( config.getSiteLlmLogDir( siteConfig ), "conversation-parameters.txt" ),
                                "conversation", siteConfig.getName(), config.getCollectionName( siteConfig ), denseOnly,
                                siteConfig.getSimpleChatServer(), extraParams );
                    }
                    catch( java.io.IOException e ) {
                        log.warn( "Could not write parameters file: " + e.getMessage() );
                    }
                }
            }

            int totalSteps = history.isEmpty() ? 4 : 5;
            if( progressTracker != null ) {
                progressTracker.start( totalSteps );
            }

            log.info( "Question: " + question );
            log.info( "" );

            // Rewrite follow-up questions into self-contained search queries using conversation history
            String searchQuery = question;
            if( !history.isEmpty() ) {
                if( progressTracker != null ) {
                    progressTracker.step( "Rewriting query for context" );
                }
                searchQuery = rewriteQuery( question );
                if( verbose ) {
                    log.info( "Rewritten search query: " + searchQuery );
                }
            }

            // Generate embedding for the rewritten (or original) query
            if( progressTracker != null ) {
                progressTracker.step( "Generating embedding" );
            }
            if( verbose ) {
                log.info( "Generating embedding for question..." );
            }
            double[] questionEmbedding = embeddingService.embed( searchQuery );

            if( progressTracker != null ) {
                progressTracker.step( "Searching vector database" );
            }
            if( verbose ) {
                log.info( "Retrieving relevant context from collection '" + config.getCollectionName( siteConfig ) + "'..." );
            }
            JsonArray results = search( searchQuery, questionEmbedding );

            if( results.size() == 0 ) {
                log.info( "No relevant context found in the collection." );
                log.info( "Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ) );
                if( progressTracker != null ) {
                    progressTracker.complete();
                }
                return new Answer( Attachments.withWarnings( "No relevant context found in the collection. Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ), attachmentWarnings ),
                        Collections.emptyList() );
            }

            if( verbose ) {
                logSearchResults( results );
            }

            // Expand chunks to include surrounding chunks
            if( progressTracker != null ) {
                progressTracker.step( "Expanding context window" );
            }
            Map<String, JsonObject> expandedChunks = expandChunks( results );

            if( contextFilter != null ) {
                expandedChunks.entrySet().removeIf( entry -> {
                    JsonObject payload = entry.getValue();
                    if( !payload.has( "source" ) ) return false;
                    JsonObject source = payload.getAsJsonObject( "source" );
                    if( !source.has( "sourceUrl" ) ) return false;
                    return !contextFilter.allowSource( source.get( "sourceUrl" ).getAsString() );
                } );
            }

            Set<String> sourceUrls = new LinkedHashSet<>();
            for( JsonObject payload : expandedChunks.values() ) {
                if( payload.has( "source" ) ) {
                    JsonObject source = payload.getAsJsonObject( "source" );
                    if( source.has( "sourceUrl" ) ) {
                        sourceUrls.add( source.get( "sourceUrl" ).getAsString() );
                    }
                }
            }

            String systemPrompt = buildSystemPrompt( expandedChunks );

            writeLlmRequestFiles( systemPrompt, userQuestion, searchQuery, sourceUrls );

            if( verbose ) {
                logContext( systemPrompt );
                logLlmRequest( systemPrompt, userQuestion );
            }

            if( progressTracker != null ) {
                progressTracker.step( "Waiting for LLM response" );
            }

            LocalDateTime chatRequestTime = LocalDateTime.now();
            long chatStartMs = System.currentTimeMillis();
            ChatResponse chatResponse = llmService.chat( systemPrompt, history, userQuestion );
            long chatAnswerMs = System.currentTimeMillis() - chatStartMs;

            if( progressTracker != null ) {
                progressTracker.complete();
            }

            String answerText = Attachments.withWarnings( chatResponse.getText(), attachmentWarnings );

            writeChatCallFile( llmService.getModelId(), systemPrompt, history, userQuestion, answerText, chatRequestTime, chatAnswerMs );

            history.add( Message.user( userQuestion ) );
            history.add( Message.assistant( answerText ) );

            if( !sourceUrls.isEmpty() ) {
                log.info( "" );
                log.info( "Sources:" );
                for( String sourceUrl : sourceUrls ) {
                    log.info( "  - " + sourceUrl );
                }
            }

            return new Answer( answerText, new ArrayList<>( sourceUrls ), chatResponse.getTokenUsage() );
        }
        catch( StopProgressException e ) {
            throw new RuntimeException( "Conversation was stopped by user.", e );
        }
        catch( IOException e ) {
            log.error( e.getMessage() );
            throw new RuntimeException( e );
        }
    }


    /**
     * Returns the conversation history accumulated so far.
     *
     * @return immutable list of messages in chronological order
     */
    public List<Message> getHistory() {
        return Collections.unmodifiableList( history );
    }


    /**
     * Clears the conversation history.
     */
    public void clearHistory() {
        history.clear();
    }


    /**
     * Closes the underlying vector database connection.
     */
    public void close() throws IOException {

        if( vectorDb != null ) {
            vectorDb.close();
            vectorDb = null;
        }
    }


    /**
     * Retrieves relevant text chunks from the site's vector collection for the given query,
     * without calling the LLM for a full answer.
     *
     * @param query the text to search for
     * @return concatenated relevant passages, or empty string if nothing found
     */
    public String retrieveContext( String query ) throws IOException {

        initServices();

        double[] embedding = embeddingService.embed( query );
        JsonArray results = search( query, embedding );

        if( results.size() == 0 ) {
            return "";
        }

        Map<String, JsonObject> chunks = expandChunks( results );

        StringBuilder sb = new StringBuilder();
        int i = 1;
        for( JsonObject payload : chunks.values() ) {
            if( payload.has( "text" ) ) {
                sb.append( "--- Example " ).append( i++ ).append( " ---\n" );
                sb.append( payload.get( "text" ).getAsString() ).append( "\n" );
            }
        }
        return sb.toString();
    }


    private JsonArray search( String query, double[] embedding ) throws IOException {

        if( bm25Service != null ) {
            SparseVector sparseVector = bm25Service.generateSparseVector( query );

            Gson gson = new Gson();
            JsonObject sparseVectorJson = gson.toJsonTree( sparseVector.toQdrantFormat() ).getAsJsonObject();

            return vectorDb.hybridSearch(
                    config.getCollectionName( siteConfig ), embedding, sparseVectorJson, config.getContextWindow(), verbose );
        }
        else {
            return vectorDb.search( config.getCollectionName( siteConfig ), embedding, config.getContextWindow(), verbose );
        }
    }


    private Map<String, JsonObject> expandChunks( JsonArray results ) throws IOException {

        int windowSize = config.getContextWindow();
        Map<String, JsonObject> expandedChunks = new TreeMap<>( PromptBuilder.CHUNK_ORDER );

        for( int i = 0; i < results.size(); i++ ) {
            JsonObject result = results.get( i ).getAsJsonObject();
            JsonObject payload = result.getAsJsonObject( "payload" );

            if( payload.has( "source" ) ) {
                JsonObject source = payload.getAsJsonObject( "source" );
                if( source.has( "documentName" ) && source.has( "sequenceNumber" ) ) {
                    String docName = source.get( "documentName" ).getAsString();
                    int seq = source.get( "sequenceNumber" ).getAsInt();

                    int minSeq = Math.max( 0, seq - windowSize );
                    int maxSeq = seq + windowSize;

                    JsonArray windowChunks = vectorDb.getChunksBySequence(
                            config.getCollectionName( siteConfig ), docName, minSeq, maxSeq );

                    for( int j = 0; j < windowChunks.size(); j++ ) {
                        JsonObject chunk = windowChunks.get( j ).getAsJsonObject();
                        JsonObject chunkPayload = chunk.getAsJsonObject( "payload" );

                        if( chunkPayload.has( "source" ) ) {
                            JsonObject chunkSource = chunkPayload.getAsJsonObject( "source" );
                            if( chunkSource.has( "sequenceNumber" ) ) {
                                int chunkSeq = chunkSource.get( "sequenceNumber" ).getAsInt();
                                String key = docName + ":" + chunkSeq;
                                expandedChunks.put( key, chunkPayload );
                            }
                        }
                    }
                }
            }
        }

        return expandedChunks;
    }


    /**
     * Uses the LLM to rewrite the current question into a self-contained search query,
     * resolving references like "it", "that", "the same" using conversation history.
     */
    private String rewriteQuery( String question ) throws IOException {

        StringBuilder userMessage = new StringBuilder();
        userMessage.append( "Conversation history:\n" );
        for( Message msg : history ) {
            userMessage.append( msg.getRole().getValue() ).append( ": " ).append( msg.getContent() ).append( "\n" );
        }
        userMessage.append( "\nFollow-up question: " ).append( question );

        String rewritten = llmService.chat(
                "Rewrite the following follow-up question into a self-contained search query that resolves all references from the conversation history. Output only the rewritten query, nothing else.",
                userMessage.toString()
        ).getText();

        return rewritten.trim();
    }


    private String buildSystemPrompt( Map<String, JsonObject> expandedChunks ) {

        return PromptBuilder.buildAnsweringPrompt( siteConfig, expandedChunks );
    }


    private void logSearchResults( JsonArray results ) {

        log.info( "" );
        log.info( "========================================" );
        log.info( "Search Results from Vector Database:" );
        log.info( "========================================" );

        for( int i = 0; i < results.size(); i++ ) {
            JsonObject result = results.get( i ).getAsJsonObject();
            double score = result.get( "score" ).getAsDouble();
            JsonObject payload = result.getAsJsonObject( "payload" );

            log.info( "Result " + ( i + 1 ) + ":" );
            log.info( "  Score: " + String.format( "%.4f", score ) );

            if( payload.has( "documentName" ) ) {
                log.info( "  Document: " + payload.get( "documentName" ).getAsString() );
            }

            if( payload.has( "source" ) ) {
                JsonObject source = payload.getAsJsonObject( "source" );
                if( source.has( "sourceUrl" ) ) {
                    log.info( "  Source: " + source.get( "sourceUrl" ).getAsString() );
                }
            }

            if( payload.has( "id" ) ) {
                log.info( "  Chunk ID: " + payload.get( "id" ).getAsString() );
            }

            if( payload.has( "text" ) ) {
                String text = payload.get( "text" ).getAsString();
                log.info( "  Text: " + text );
            }

            log.info( "" );
        }

        log.info( "========================================" );
        log.info( "" );
    }


    private void logContext( String systemPrompt ) {

        log.info( "========================================" );
        log.info( "Retrieved Context:" );
        log.info( "========================================" );
        log.info( systemPrompt );
        log.info( "========================================" );
        log.info( "" );
    }


    private void logLlmRequest( String systemPrompt, String question ) {

        log.info( "========================================" );
        log.info( "Complete LLM Request:" );
        log.info( "========================================" );
        log.info( "SYSTEM PROMPT:" );
        log.info( "----------------------------------------" );
        log.info( systemPrompt );
        log.info( "----------------------------------------" );
        log.info( "" );
        if( !history.isEmpty() ) {
            log.info( "CONVERSATION HISTORY:" );
            log.info( "----------------------------------------" );
            for( Message msg : history ) {
                log.info( "[" + msg.getRole() + "] " + msg.getContent() );
            }
            log.info( "----------------------------------------" );
            log.info( "" );
        }
        log.info( "USER QUESTION:" );
        log.info( "----------------------------------------" );
        log.info( question );
        log.info( "----------------------------------------" );
        log.info( "" );
        log.info( "Sending to LLM..." );
        log.info( "" );
    }


    private void writeLlmRequestFiles( String systemPrompt, String originalQuestion, String rewrittenQuestion, Set<String> sourceUrls ) throws IOException {

        String llmLogDir = config.getSiteLlmLogDir( siteConfig );
        if( llmLogDir == null ) {
            return;
        }

        File llmRequestFile = new File( llmLogDir, "llm-question.txt" );
        llmRequestFile.getParentFile().mkdirs();

        try( BufferedWriter writer = Files.newBufferedWriter( llmRequestFile.toPath(), StandardCharsets.UTF_8 ) ) {
            writer.write( "=== SYSTEM PROMPT ===\n\n" );
            writer.write( systemPrompt );

            if( !history.isEmpty() ) {
                writer.write( "\n=== CONVERSATION HISTORY ===\n\n" );
                for( Message msg : history ) {
                    writer.write( "[" + msg.getRole() + "] " + msg.getContent() + "\n\n" );
                }
            }

            writer.write( "\n=== USER QUESTION (original) ===\n\n" );
            writer.write( originalQuestion );
            writer.write( "\n" );

            if( !originalQuestion.equals( rewrittenQuestion ) ) {
                writer.write( "\n=== USER QUESTION (rewritten for search) ===\n\n" );
                writer.write( rewrittenQuestion );
                writer.write( "\n" );
            }

            if( !sourceUrls.isEmpty() ) {
                writer.write( "\n=== SOURCES ===\n\n" );
                for( String sourceUrl : sourceUrls ) {
                    writer.write( "- " + sourceUrl + "\n" );
                }
            }
        }

        log.info( "LLM request saved to: " + llmRequestFile.getPath() );

        File llmJsonFile = new File( config.getSiteLlmLogDir( siteConfig ), "llm-question.json" );

        JsonArray messages = new JsonArray();

        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty( "role", "system" );
        systemMsg.addProperty( "content", systemPrompt );
        messages.add( systemMsg );

        for( Message msg : history ) {
            JsonObject historyMsg = new JsonObject();
            historyMsg.addProperty( "role", msg.getRole().getValue() );
            historyMsg.addProperty( "content", msg.getContent() );
            messages.add( historyMsg );
        }

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty( "role", "user" );
        userMsg.addProperty( "content", originalQuestion );
        messages.add( userMsg );

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty( "model", siteConfig.getSimpleChatServer().getModel() );
        requestBody.add( "messages", messages );
        requestBody.addProperty( "stream", false );
        requestBody.addProperty( "originalQuestion", originalQuestion );
        if( !originalQuestion.equals( rewrittenQuestion ) ) {
            requestBody.addProperty( "rewrittenQuestion", rewrittenQuestion );
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try( BufferedWriter jsonWriter = Files.newBufferedWriter( llmJsonFile.toPath(), StandardCharsets.UTF_8 ) ) {
            gson.toJson( requestBody, jsonWriter );
        }

        log.info( "Ollama API request saved to: " + llmJsonFile.getPath() );
        log.info( "" );
    }


    private void writeChatCallFile( String modelId, String systemPrompt, List<Message> history, String question, String response,
                                    LocalDateTime requestTime, long answerMs ) {

        if( llmRequestSeq == null ) return;
        String llmLogDir = config.getSiteLlmLogDir( siteConfig );
        if( llmLogDir == null ) return;
        File logDir = new File( llmLogDir );
        logDir.mkdirs();
        int    seq     = llmRequestSeq.getAndIncrement();
        String base    = logConversationId > 0
                ? String.format( "C%04d-Q%04d-R%04d", logConversationId, logQuestionId, seq )
                : String.format( "%04d", seq );
        String llmName = ( modelId != null && !modelId.isBlank() ) ? "chat (" + modelId + ")" : "chat";
        String ts = requestTime.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" ) );

        try( BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter( new FileOutputStream( new File( logDir, base + "-request.txt" ) ), StandardCharsets.UTF_8 ) ) ) {
            w.write( "LLM:         " + llmName + "\n" );
            w.write( "TIMESTAMP:   " + ts + "\n" );
            w.write( "\n=== SYSTEM PROMPT ===\n\n" );
            w.write( systemPrompt );
            w.write( "\n" );
            if( !history.isEmpty() ) {
                w.write( "\n=== HISTORY ===\n\n" );
                for( Message msg : history ) {
                    w.write( "[" + msg.getRole().getValue() + "] " + msg.getContent() + "\n\n" );
                }
            }
            w.write( "\n=== REQUEST ===\n\n" );
            w.write( question );
            w.write( "\n" );
        }
        catch( IOException e ) {
            log.warn( "Could not write chat request file {}: {}", base, e.getMessage() );
        }

        try( BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter( new FileOutputStream( new File( logDir, base + "-response.txt" ) ), StandardCharsets.UTF_8 ) ) ) {
            w.write( "LLM:         " + llmName + "\n" );
            w.write( "TIMESTAMP:   " + ts + "\n" );
            w.write( "ANSWER TIME: " + answerMs + " ms\n" );
            w.write( "\n=== RESPONSE ===\n\n" );
            w.write( response != null ? response : "(null)" );
            w.write( "\n" );
        }
        catch( IOException e ) {
            log.warn( "Could not write chat response file {}: {}", base, e.getMessage() );
        }
    }


}
