/*
 * Holds the BM25 vocabulary: term-to-ID maps both ways, document frequency per ID, corpus document
 * count and average document length. VocabularyBuilder fills it through addTerm and the setters.
 * BM25Service reads it through getTermId, calculateIdf and getAvgDocLength. Gson saves and loads
 * it as JSON.
 */
package com.cyteto.helios.embedding;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistics for BM25 vocabulary.
 * Contains term-to-ID mappings, document frequencies, and average document length.
 */
public class VocabularyStats {
	
	private Map<String, Integer> termToId = new HashMap<>();
	private Map<Integer, String> idToTerm = new HashMap<>();
	private Map<Integer, Integer> documentFrequency = new HashMap<>();
	private int totalDocuments = 0;
	private double avgDocLength = 0.0;
	
	public VocabularyStats() {}
	
	public int getTermId( String term ) {
		// Unknown terms give -1, which BM25Service uses to leave the term out of the sparse
		// vector.
		return termToId.getOrDefault( term, -1 );
	}
	
	public String getTerm( int id ) {
		return idToTerm.get( id );
	}
	
	public int getDocumentFrequency( int termId ) {
		return documentFrequency.getOrDefault( termId, 0 );
	}
	
	public int getTotalDocuments() {
		return totalDocuments;
	}
	
	public double getAvgDocLength() {
		return avgDocLength;
	}
	
	public int getVocabularySize() {
		return termToId.size();
	}
	
	public void setTotalDocuments( int total ) {
		this.totalDocuments = total;
	}
	
	public void setAvgDocLength( double avg ) {
		this.avgDocLength = avg;
	}
	
	public void addTerm( String term, int df ) {
		// IDs count up from 0 in call order, so the builder's descending-frequency order gives ID
		// 0 to the most common term.
		int id = termToId.size();
		termToId.put( term, id );
		idToTerm.put( id, term );
		documentFrequency.put( id, df );
	}
	
	/**
	 * Calculate IDF for a term.
	 */
	public double calculateIdf( int termId ) {
		int df = getDocumentFrequency( termId );
		// A zero frequency, as for an unknown ID, gives zero weight instead of a large log value.
		if ( df == 0 ) {
			return 0.0;
		}
		// The +1 keeps the log argument above 1, so IDF stays positive even when df exceeds half
		// of N; for N=100 and df=10, ln(90.5/10.5 + 1) ≈ 2.26.
		return Math.log( (totalDocuments - df + 0.5) / (df + 0.5) + 1.0 );
	}
	
	/**
	 * Save vocabulary statistics to JSON file.
	 */
	public void save( String filepath ) throws IOException {
		save( filepath, false );
	}
	
	/**
	 * Save vocabulary statistics to JSON file with optional pretty printing.
	 */
	public void save( String filepath, boolean pretty ) throws IOException {
		Gson gson;
		if ( pretty ) {
			gson = new GsonBuilder().setPrettyPrinting().create();
		} else {
			gson = new Gson();
		}
		// Writing in explicit UTF-8 keeps non-ASCII terms intact whatever the platform default,
		// and an existing file is overwritten.
		try ( java.io.Writer writer = java.nio.file.Files.newBufferedWriter(
				java.nio.file.Paths.get( filepath ), java.nio.charset.StandardCharsets.UTF_8 ) ) {
			gson.toJson( this, writer );
		}
	}
	
	/**
	 * Load vocabulary statistics from JSON file.
	 */
	public static VocabularyStats load( String filepath ) throws IOException {
		Gson gson = new Gson();
		try ( java.io.Reader reader = java.nio.file.Files.newBufferedReader(
				java.nio.file.Paths.get( filepath ), java.nio.charset.StandardCharsets.UTF_8 ) ) {
			// Gson writes the integer map keys as JSON strings and converts them back from the
			// declared field types.
			return gson.fromJson( reader, VocabularyStats.class );
		}
	}
}
