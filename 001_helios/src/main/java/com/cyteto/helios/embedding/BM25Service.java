package com.cyteto.helios.embedding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service for generating BM25 sparse vectors from text.
 * 
 * BM25 (Best Matching 25) score formula:
 * score(D, Q) = Σ IDF(qi) * (f(qi, D) * (k1 + 1)) / (f(qi, D) + k1 * (1 - b + b * |D| / avgdl))
 * 
 * Where:
 * - D = document, Q = query, qi = i-th term in query
 * - f(qi, D) = term frequency in document
 * - |D| = document length (number of terms)
 * - avgdl = average document length across corpus
 * - k1 = term frequency saturation parameter (default: 1.5)
 * - b = length normalization parameter (default: 0.75)
 * 
 * IDF: log((N - df(qi) + 0.5) / (df(qi) + 0.5) + 1)
 * Where:
 * - N = total number of documents
 * - df(qi) = document frequency of term qi
 */
public class BM25Service {
	
	private final VocabularyStats vocabStats;
	private final double k1; // Term frequency saturation (default: 1.5)
	private final double b;  // Length normalization (default: 0.75)
	private final Set<String> stopwords;
	
	/**
	 * Tokens are runs of letters (any script), digits and underscore, so "e-mail" yields "mail"
	 * only, because "e" falls under the length filter below.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile( "\\w+", Pattern.UNICODE_CHARACTER_CLASS );
	
	public BM25Service( VocabularyStats vocabStats, double k1, double b, Set<String> stopwords ) {
		this.vocabStats = vocabStats;
		this.k1 = k1;
		this.b = b;
		// A null set disables stopword filtering; the three-character minimum still applies.
		this.stopwords = stopwords != null ? stopwords : new HashSet<>();
	}
	
	public BM25Service( VocabularyStats vocabStats, double k1, double b ) {
		this( vocabStats, k1, b, StopwordLoader.getStopwords( "en" ) );
	}
	
	public BM25Service( VocabularyStats vocabStats ) {
		this( vocabStats, 1.5, 0.75, StopwordLoader.getStopwords( "en" ) );
	}
	
	/**
	 * Tokenize text into terms, removing stopwords and punctuation.
	 */
	public List<String> tokenize( String text ) {
		List<String> tokens = new ArrayList<>();
		// Lowercasing happens before matching, so stopword entries only match if they are
		// lowercase. A null text throws NullPointerException.
		String lowerText = text.toLowerCase();
		Matcher matcher = WORD_PATTERN.matcher( lowerText );
		
		while ( matcher.find() ) {
			String token = matcher.group();
			// Duplicates are kept so the list size can serve both as term counts and as document
			// length.
			if ( !stopwords.contains( token ) && token.length() > 2 ) {
				tokens.add( token );
			}
		}
		
		return tokens;
	}
	
	/**
	 * Generate BM25 sparse vector for the given text.
	 */
	public SparseVector generateSparseVector( String text ) {
		List<String> tokens = tokenize( text );
		if ( tokens.isEmpty() ) {
			// Text with no usable tokens gives an empty vector rather than an error.
			return new SparseVector( new int[ 0 ], new float[ 0 ] );
		}
		
		// Term frequencies in this document
		Map<String, Integer> termFreq = new HashMap<>();
		for ( String token : tokens ) {
			termFreq.merge( token, 1, Integer::sum );
		}
		
		// BM25 calculation
		int docLength = tokens.size();
		// docLength counts every kept token, including terms not in the vocabulary, which is the
		// same counting VocabularyBuilder uses for avgdl.
		double avgDocLen = vocabStats.getAvgDocLength();
		Map<Integer, Float> termScores = new HashMap<>();
		
		for ( Map.Entry<String, Integer> entry : termFreq.entrySet() ) {
			String term = entry.getKey();
			int tf = entry.getValue();
			
			// Get term ID, skip if not in vocabulary
			int termId = vocabStats.getTermId( term );
			// Terms outside the vocabulary get no entry but still lengthen the document.
			if ( termId == -1 ) {
				continue;
			}
			
			// Calculate IDF
			double idf = vocabStats.calculateIdf( termId );
			
			// BM25 formula
			double numerator = tf * (k1 + 1.0);
			// docLength is promoted to double, so no integer truncation. With k1=1.5, b=0.75,
			// tf=2, docLength=10 and avgDocLen=20: 5 / (2 + 1.5 * 0.625) = 5 / 2.9375 ≈ 1.70,
			// times IDF.
			double denominator = tf + k1 * (1.0 - b + b * (docLength / avgDocLen));
			double bm25Score = idf * (numerator / denominator);
			
			// Each termId appears at most once, because the map keys are distinct terms and term
			// IDs are one-to-one.
			termScores.put( termId, (float) bm25Score );
		}
		
		return SparseVector.fromMap( termScores );
	}
}
