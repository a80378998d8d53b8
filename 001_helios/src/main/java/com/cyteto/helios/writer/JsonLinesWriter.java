package com.cyteto.helios.writer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyteto.helios.chunker.Chunk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Writes chunks to JSON Lines (JSONL) format.
 * Each chunk is written as a single line of JSON unless pretty printing is enabled.
 */
public class JsonLinesWriter {

	private Gson gson;
	private boolean pretty;


	public JsonLinesWriter() {
		this( false );
	}


	public JsonLinesWriter( boolean pretty ) {
		this.pretty = pretty;

		// Pretty output spreads each chunk over several lines, so the file then holds one JSON
		// value per chunk but not one per line.
		if( pretty ) {
			gson = new GsonBuilder().setPrettyPrinting().create();
		}
		else {
			gson = new GsonBuilder().create();
		}
	}


	/**
	 * Writes chunks to a JSONL file
	 * @param chunks The chunks to write
	 * @param outputFile The output file
	 */
	public void write( List<Chunk> chunks, File outputFile ) throws IOException {
		File parentDir = outputFile.getParentFile();
		if( parentDir != null ) {
			// A failed mkdirs is not checked here; it surfaces as an IOException when the file is
			// opened.
			parentDir.mkdirs();
		}

		// Default open options create the file or truncate an existing one; an empty list leaves
		// an empty file.
		try( BufferedWriter writer = Files.newBufferedWriter(
				outputFile.toPath(), StandardCharsets.UTF_8 ) ) {

			for( Chunk chunk : chunks ) {
				String json = gson.toJson( chunk );
				writer.write( json );
				writer.newLine();
			}
		}
	}


	/**
	 * Writes chunks to a JSONL file in append mode
	 * @param chunks The chunks to write
	 * @param outputFile The output file
	 */
	public void append( List<Chunk> chunks, File outputFile ) throws IOException {
		File parentDir = outputFile.getParentFile();
		if( parentDir != null ) {
			parentDir.mkdirs();
		}

		try( BufferedWriter writer = Files.newBufferedWriter(
				outputFile.toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND ) ) {

			for( Chunk chunk : chunks ) {
				String json = gson.toJson( chunk );
				writer.write( json );
				writer.newLine();
			}
		}
	}


	/**
	 * Appends each chunk to a file named after its source document
	 * @param chunks The chunks
	 * @param outputDir The output directory
	 */
	public void writePerDocument( List<Chunk> chunks, File outputDir ) throws IOException {
		outputDir.mkdirs();

		File lastFile = null;
		// Each chunk reopens its file in append mode, so interleaved documents still reach their
		// own files, and rerunning adds duplicate lines.
		for( Chunk chunk : chunks ) {
			String docName = chunk.getSource().getDocumentName();

			// Create output file name
			String baseName = removeExtension( docName );
			// Names differing only in extension, such as "report.pdf" and "report.docx", share one
			// file.
			File outputFile = new File( outputDir, baseName + ".jsonl" );

			// Report the target file whenever it changes
			if( lastFile == null || !lastFile.equals( outputFile ) ) {
				System.out.println( "  -> " + outputFile );
				lastFile = outputFile;
			}

			// Write chunk
			try( BufferedWriter writer = Files.newBufferedWriter(
					outputFile.toPath(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND ) ) {

				String json = gson.toJson( chunk );
				writer.write( json );
				writer.newLine();
			}
		}
	}


	/**
	 * Removes the file extension from a filename
	 * @param filename The filename
	 * @return The filename without extension
	 */
	private String removeExtension( String filename ) {
		int lastDot = filename.lastIndexOf( '.' );
		// Requiring the dot past index 0 keeps ".notes" whole; "a.b.txt" becomes "a.b".
		if( lastDot > 0 ) {
			return filename.substring( 0, lastDot );
		}
		return filename;
	}

}
