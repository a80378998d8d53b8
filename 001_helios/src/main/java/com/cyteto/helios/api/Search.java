package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Programmatic API for performing semantic search on ingested documents.
 *
 * <p>Usage:
 * <pre>
 * Search search = new Search(config, siteConfig);
 * List&lt;SearchResult&gt; results = search.query("transport policy", 5);
 * search.close();
 * </pre>
 */
public class Search {

    private static final Logger log = LogManager.getLogger( Search.class );

    private final HeliosRuntimeConfig config;
    private final String dataDir;
    private final String collectionName;
    private final SiteConfig siteConfig;
    private boolean verbose = false;

    private static final int FILTER_MULTIPLIER = 3;
    private ContextFilter contextFilter;

    private EmbeddingService embeddingService;
    private VectorDatabase vectorDb;
    private BM25Service bm25Service;
    private VocabularyStats vocabStats;

    /**
     * Create a new Search engine.
     * Services are lazily initialized on first query.
     *
     * @param config     HeliosRuntimeConfig (site settings)
     * @param siteConfig SiteConfig (site-specific infrastructure settings)
     */
    public Search( HeliosRuntimeConfig config, SiteConfig siteConfig ) {
        this.config = config;
        this.dataDir = config.getSiteDataDir( siteConfig );
        this.collectionName = config.getCollectionName( siteConfig );
        this.siteConfig = siteConfig;
    }

    /**
     * Set verbose mode for detailed output.
     *
     * @param verbose If true, print verbose diagnostic messages
     * @return this for method chaining
     */
    public Search setVerbose( boolean verbose ) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Set a context filter to select which of the sources found in each search
     * are kept. Filtering is applied to the results after vector search.
     *
     * @param contextFilter The ContextFilter to apply, or null for no filtering
     * @return this for method chaining
     */
    public Search setContextFilter( ContextFilter contextFilter ) {
        this.contextFilter = contextFilter;
        return this;
    }

    private void initServices() throws IOException {
        if ( embeddingService == null ) {
            embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
        }
        if ( vectorDb == null ) {
            vectorDb = VectorDatabaseFactory.create( config, dataDir );
        }
    }

    private void initBM25Service() throws IOException {
        if ( bm25Service != null ) {
            return;
        }

        String vocabFile = dataDir + "/vocab.json";
        if ( verbose )
            log.info( "Loading vocabulary from: " + vocabFile );

        vocabStats = VocabularyStats.load( vocabFile );
        bm25Service = new BM25Service( vocabStats, config.getBm25K1(), config.getBm25B(),
            StopwordLoader.getStopwords( config.getLanguage() ) );
    }

    /**
     * Perform a semantic search query (dense search only).
     *
     * @param queryText Query text
     * @param limit     Maximum number of results to return
     * @return List of search results
     * @throws IOException If search fails
     */
    public List<SearchResult> query( String queryText, int limit ) throws IOException {
        initServices();
        writeParametersFile( queryText, limit, "dense" );

        if ( verbose ) {
            log.info( "Searching for: \"" + queryText + "\"" );
            log.info( "Collection: " + collectionName );
            log.info( "Generating embedding for query..." );
        }

        // Generate query embedding
        double[] queryEmbedding = embeddingService.embed( queryText );

        if ( verbose )
            log.info( "Embedding size: " + queryEmbedding.length );

        // Fetch more results so the filter can reject some and still find enough
        int fetchLimit = (contextFilter != null) ? limit * FILTER_MULTIPLIER : limit;

        // Search vector database (dense only)
        JsonArray results = vectorDb.search( collectionName, queryEmbedding, fetchLimit, verbose );
        return applyFilter( parseResults( results ), limit );
    }

    /**
     * Perform a hybrid search query combining semantic (dense) and keyword (sparse) search.
     *
     * @param queryText Query text
     * @param limit     Maximum number of results to return
     * @return List of search results
     * @throws IOException If search fails
     */
    public List<SearchResult> queryHybrid( String queryText, int limit ) throws IOException {
        if ( !new File( dataDir + "/vocab.json" ).exists() ) {
            log.info( "No vocabulary at " + dataDir + "/vocab.json: using dense search" );
            return query( queryText, limit );
        }
        initServices();
        initBM25Service();
        writeParametersFile( queryText, limit, "hybrid" );

        if ( verbose ) {
            log.info( "Searching for: \"" + queryText + "\"" );
            log.info( "Collection: " + collectionName );
            log.info( "Mode: Hybrid (dense + sparse vectors)" );
            log.info( "Generating embedding for query..." );
        }

        // Generate query embedding
        double[] queryEmbedding = embeddingService.embed( queryText );

        // Generate sparse vector for query
        SparseVector sparseVector = bm25Service.generateSparseVector( queryText );

        if ( verbose ) {
            log.info( "Embedding size: " + queryEmbedding.length );
            log.info( "Sparse vector size: " + sparseVector.size() );
        }

        // Convert sparse vector to JSON format for query
        Gson gson = new Gson();
        JsonObject sparseVectorJson = gson.toJsonTree( sparseVector.toQdrantFormat() ).getAsJsonObject();

        // Fetch more results so the filter can reject some and still find enough
        int fetchLimit = (contextFilter != null) ? limit * FILTER_MULTIPLIER : limit;

        // Hybrid search (combined dense and sparse results)
        JsonArray results = vectorDb.hybridSearch( collectionName, queryEmbedding, sparseVectorJson, fetchLimit, verbose );

        // Fetch more results for score lookup since the same chunk may rank differently
        // in dense vs sparse search
        int scoreLookupLimit = fetchLimit * 3;

        // Get individual dense and sparse results for score lookup
        Map<String, Double> denseScores = buildScoreMap( vectorDb.search( collectionName, queryEmbedding, scoreLookupLimit, false ) );
        Map<String, Double> sparseScores = buildScoreMap( vectorDb.sparseSearch( collectionName, sparseVectorJson, scoreLookupLimit ) );

        return applyFilter( parseResults( results, denseScores, sparseScores ), limit );
    }

    /**
     * Build a map from point ID to score from search results.
     */
    private Map<String, Double> buildScoreMap( JsonArray results ) {
        Map<String, Double> map = new HashMap<>();
        for ( int i = 0; i < results.size(); i++ ) {
            JsonObject r = results.get( i ).getAsJsonObject();
            String id = r.get( "id" ).getAsString();
            double score = r.get( "score" ).getAsDouble();
            map.put( id, score );
        }
        return map;
    }

    /**
     * Write parameters file for troubleshooting.
     */
    private void writeParametersFile( String queryText, int limit, String searchMode ) {
        if ( siteConfig == null ) {
            return;
        }

        Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put( "query", queryText );
        extraParams.put( "limit", String.valueOf( limit ) );
        extraParams.put( "searchMode", searchMode );

        if ( config.getSiteLlmLogDir( siteConfig ) != null ) {
            try {
                config.writeParametersFile( new File( config.getSiteLlmLogDir( siteConfig ), "search-parameters.txt" ), "search",
                    siteConfig.getName(),
                    collectionName,
                    "dense".equals( searchMode ),
                    siteConfig.getSimpleChatServer(),
                    extraParams );
            }
            catch ( IOException e ) {
                log.warn( "Could not write parameters file: " + e.getMessage() );
            }
        }
    }

    /**
     * Apply the context filter to search results, keeping only allowed sources
     * and returning at most {@code limit} results.
     */
    private List<SearchResult> applyFilter( List<SearchResult> results, int limit ) {
        if ( contextFilter == null ) {
            return results;
        }
        List<SearchResult> filtered = new ArrayList<>();
        for ( SearchResult r : results ) {
            String url = (r.getSourceUrl() != null) ? r.getSourceUrl() : r.getDocumentName();
            if ( url == null || contextFilter.allowSource( url ) ) {
                filtered.add( r );
            }
            if ( filtered.size() == limit ) {
                break;
            }
        }
        return filtered;
    }

    private List<SearchResult> parseResults( JsonArray results ) {
        return parseResults( results, null, null );
    }

    private List<SearchResult> parseResults( JsonArray results, Map<String, Double> denseScores, Map<String, Double> sparseScores ) {
        List<SearchResult> searchResults = new ArrayList<>();

        for ( int i = 0; i < results.size(); i++ ) {
            JsonObject result = results.get( i ).getAsJsonObject();
            double score = result.get( "score" ).getAsDouble();
            JsonObject payload = result.getAsJsonObject( "payload" );

            SearchResult.Builder builder = SearchResult.builder().score( score );

            // Set individual dense/sparse scores
            String pointId = result.get( "id" ).getAsString();
            if ( denseScores != null ) {
                builder.denseScore( denseScores.get( pointId ) );
            }
            if ( sparseScores != null ) {
                builder.sparseScore( sparseScores.get( pointId ) );
            }

            if ( payload.has( "text" ) ) {
                builder.text( payload.get( "text" ).getAsString() );
            }
            if ( payload.has( "documentName" ) ) {
                builder.documentName( payload.get( "documentName" ).getAsString() );
            }
            if ( payload.has( "id" ) ) {
                builder.chunkId( payload.get( "id" ).getAsString() );
            }
            if ( payload.has( "source" ) ) {
                JsonObject source = payload.getAsJsonObject( "source" );
                if ( source.has( "sourceUrl" ) ) {
                    builder.sourceUrl( source.get( "sourceUrl" ).getAsString() );
                }
                if ( source.has( "sequenceNumber" ) ) {
                    builder.sequenceNumber( source.get( "sequenceNumber" ).getAsInt() );
                }
            }

            // Extract chapter title if present
            if ( payload.has( "chapterTitle" ) ) {
                builder.chapterTitle( payload.get( "chapterTitle" ).getAsString() );
            }

            // Extract line number if present
            if ( payload.has( "lineNumber" ) ) {
                builder.lineNumber( payload.get( "lineNumber" ).getAsInt() );
            }

            searchResults.add( builder.build() );
        }

        return searchResults;
    }

    /**
     * Close resources. Should be called when done with this Search instance.
     */
    public void close() {
        if ( vectorDb != null ) {
            try {
                vectorDb.close();
            }
            catch ( IOException e ) {
                log.warn( "Error closing vector database: " + e.getMessage() );
            }
            vectorDb = null;
        }
        embeddingService = null;
        bm25Service = null;
        vocabStats = null;
    }

}
