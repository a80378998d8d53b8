package com.cyteto.helios.embedding;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A sparse vector of BM25 term weights: parallel arrays of term ids and their values.
 */
public class SparseVector {

	private final int[] indices;
	private final float[] values;

	public SparseVector( int[] indices, float[] values ) {
		this.indices = indices;
		this.values = values;
	}

	/**
	 * Builds the vector from term id to weight, with the ids in ascending order.
	 */
	public static SparseVector fromMap( Map<Integer, Float> termScores ) {
		Map<Integer, Float> sorted = new TreeMap<>( termScores );
		int[] indices = new int[ sorted.size() ];
		float[] values = new float[ sorted.size() ];
		int i = 0;
		for ( Map.Entry<Integer, Float> entry : sorted.entrySet() ) {
			indices[ i ] = entry.getKey();
			values[ i++ ] = entry.getValue();
		}
		return new SparseVector( indices, values );
	}

	public int size() {
		return indices.length;
	}

	/**
	 * The form the vector stores take, serialised by Gson as {"indices":[...],"values":[...]}.
	 */
	public Object toQdrantFormat() {
		Map<String, Object> format = new LinkedHashMap<>();
		format.put( "indices", indices );
		format.put( "values", values );
		return format;
	}
}
