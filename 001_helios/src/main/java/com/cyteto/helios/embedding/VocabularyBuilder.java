package com.cyteto.helios.embedding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder for creating vocabulary statistics from processed documents.
 * 
 * Build order:
 * 1. First, all documents need to be processed (chunks generated with text)
 * 2. Then, process each chunk's text through processDocument()
 * 3. Finally, call build() to create the vocabulary
 * 
 * Everything must be done in memory due to:
 * - avgDocLength calculation requires processing all documents
 * - IDF calculation requires full corpus statistics
 */
public class VocabularyBuilder {
	
	/**
	 * Counts the documents containing each term, not its total occurrences.
	 */
	private final Map<String, Integer> documentFrequency = new HashMap<>();
	private int totalDocuments = 0;
	private long totalTokens = 0;
	private final int maxVocabSize;
	
	// Temporary BM25 service for tokenization only
	private final BM25Service tempBM25;
	
	public VocabularyBuilder( int maxVocabSize, java.util.Set<String> stopwords ) {
		this.maxVocabSize = maxVocabSize;
		// Only tokenize() is used, so the empty stats never matter. The stopwords should match
		// those of the scoring BM25Service, or document lengths and avgdl are counted differently.
		this.tempBM25 = new BM25Service( new VocabularyStats(), 1.5, 0.75, stopwords );
	}
	
	public VocabularyBuilder( int maxVocabSize ) {
		this( maxVocabSize, StopwordLoader.getStopwords( "en" ) );
	}
	
	public VocabularyBuilder() {
		this( 100000, StopwordLoader.getStopwords( "en" ) );
	}
	
	/**
	 * Process a document's text to build vocabulary statistics.
	 * Must be called for all documents before build() is called.
	 */
	public void processDocument( String text ) {
		List<String> tokens = tempBM25.tokenize( text );
		// Documents left empty after filtering add nothing to N or to the average length.
		if ( tokens.isEmpty() ) {
			return;
		}
		
		totalDocuments++;
		totalTokens += tokens.size();
		
		// Count unique terms in this document for document frequency
		Set<String> uniqueTerms = new HashSet<>( tokens );
		for ( String term : uniqueTerms ) {
			documentFrequency.merge( term, 1, Integer::sum );
		}
	}
	
	/**
	 * Process all chunks from JSONL file to build vocabulary.
	 */
	public void processJsonlChunks( JsonArray chunks ) {
		for ( int i = 0; i < chunks.size(); i++ ) {
			JsonObject chunk = chunks.get( i ).getAsJsonObject();
			// Chunks without "text" are skipped. An element that is not a JSON object throws.
			if ( chunk.has( "text" ) ) {
				String text = chunk.get( "text" ).getAsString();
				processDocument( text );
			}
		}
	}
	
	/**
	 * Build the final vocabulary statistics.
	 * Call this after all documents have been processed.
	 * 
	 * This will:
	 * - Sort terms by document frequency (keep most common terms)
	 * - Calculate average document length
	 * - Create term ID mappings
	 */
	public VocabularyStats build() {
		VocabularyStats stats = new VocabularyStats();
		stats.setTotalDocuments( totalDocuments );
		// N and avgdl cover all terms, including those cut from the vocabulary. With no processed
		// documents this is 0.0 / 0, which gives NaN.
		stats.setAvgDocLength( (double) totalTokens / totalDocuments );
		
		// Sort terms by document frequency (descending)
		List<Map.Entry<String, Integer>> sortedTerms = new ArrayList<>( documentFrequency.entrySet() );
		// Ties keep HashMap iteration order, which decides the cutoff and the IDs among equal
		// frequencies.
		sortedTerms.sort( ( a, b ) -> b.getValue().compareTo( a.getValue() ) );
		
		// Take top N most common terms
		int vocabSize = Math.min( maxVocabSize, sortedTerms.size() );
		
		// addTerm assigns IDs in this order, so ID 0 is the most frequent term.
		for ( int i = 0; i < vocabSize; i++ ) {
			Map.Entry<String, Integer> entry = sortedTerms.get( i );
			stats.addTerm( entry.getKey(), entry.getValue() );
		}
		
		return stats;
	}
	
	/**
	 * Get statistics about the processed documents.
	 */
	public Map<String, Object> getStatistics() {
		Map<String, Object> stats = new HashMap<>();
		stats.put( "totalDocuments", totalDocuments );
		stats.put( "totalTokens", totalTokens );
		stats.put( "uniqueTerms", documentFrequency.size() );
		// With zero documents this average is NaN.
		stats.put( "avgDocLength", (double) totalTokens / totalDocuments );
		return stats;
	}
}
