package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Extractor for DOCX files (Microsoft Word, Office 2007+).
 * Uses Apache POI to parse DOCX documents and extract text.
 */
public class DocxExtractor implements TextExtractor {
	
	private HeliosDeveloperConfig config;
	
	public DocxExtractor( HeliosDeveloperConfig config ) {
		this.config = config;
	}
	
	@Override
	public ExtractedDocument extract( File inputFile ) throws ExtractionException {
		try ( FileInputStream fis = new FileInputStream( inputFile );
			  XWPFDocument document = new XWPFDocument( fis ) ) {
			
			// The document name keeps the file extension; only the title strips it.
			ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
			
			// Extract title (from document properties or filename)
			String title = extractTitle( document, inputFile );
			
			// Extract text segments (by paragraphs)
			List<ExtractedDocument.TextSegment> segments = extractSegments( document, title );
			extracted.setSegments( segments );
			
			// Build full text
			StringBuilder fullText = new StringBuilder();
			// Full text is built from the already filtered and normalized segments, so excluded
			// headings are absent and segments are separated by newlines.
			for ( ExtractedDocument.TextSegment segment : segments ) {
				if ( fullText.length() > 0 ) {
					fullText.append( "\n" );
				}
				fullText.append( segment.getText() );
			}
			extracted.setFullText( fullText.toString() );
			
			return extracted;
			
		} catch ( IOException e ) {
			throw new ExtractionException( "Failed to read DOCX file: " + inputFile.getAbsolutePath(), e );
		}
	}
	
	@Override
	public boolean supports( String fileExtension ) {
		// The extension is compared without a leading dot, so ".docx" does not match.
		return "docx".equalsIgnoreCase( fileExtension );
	}
	
	private String extractTitle( XWPFDocument document, File inputFile ) {
		String title = null;
		
		// Try document properties first
		if ( document.getProperties() != null && 
			 document.getProperties().getCoreProperties() != null ) {
			// The core-properties title is used only as a chapter-title fallback.
			title = document.getProperties().getCoreProperties().getTitle();
		}
		
		// Fall back to filename
		if ( title == null || title.trim().isEmpty() ) {
			String filename = inputFile.getName();
			int lastDot = filename.lastIndexOf( '.' );
			// lastDot > 0 keeps a name that starts with its only dot whole; "report.v2.docx"
			// becomes "report.v2".
			if ( lastDot > 0 ) {
				title = filename.substring( 0, lastDot );
			} else {
				title = filename;
			}
		}
		
		return title;
	}
	
	private List<ExtractedDocument.TextSegment> extractSegments( XWPFDocument document, String documentTitle ) {
		List<ExtractedDocument.TextSegment> segments = new ArrayList<>();
		List<XWPFParagraph> paragraphs = document.getParagraphs();
		
		int lineNumber = 1;
		String currentHeading = null;
		
		for ( XWPFParagraph paragraph : paragraphs ) {
			String text = paragraph.getText();
			// Blank paragraphs do not advance lineNumber, so it counts emitted segments, not
			// paragraphs.
			if ( text == null || text.trim().isEmpty() ) {
				continue;
			}
			
			// Check if this is a heading (Heading 1, Heading 2, Title style, etc.)
			String style = paragraph.getStyle();
			// This is a case-insensitive prefix match on the style value, so "Heading1", "heading
			// 2" and "TitleLarge" all count.
			boolean isHeading = style != null && 
				(style.toLowerCase().startsWith( "heading" ) || 
				 style.toLowerCase().startsWith( "title" ));
			
			if ( isHeading ) {
				currentHeading = text.trim();
				// Excluded headings still update currentHeading but produce no segment and use no
				// line number.
				if ( !config.isIncludeChapterTitles() ) {
					// Skip headings if configured to not include them
					continue;
				}
			}
			
			// Apply text normalization if configured
			if ( config.isNormalizeWhitespace() ) {
				// Whitespace normalization runs before control-character removal.
				text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
			}
			if ( config.isRemoveControlChars() ) {
				text = TextNormalizer.removeControlChars( text );
			}
			
			// Create segment for this paragraph
			ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber );
			
			// Add chapter title if configured
			if ( config.isIncludeChapterTitles() ) {
				// A heading's own chapter title is its normalized text, while following paragraphs
				// get the trimmed raw heading text.
				if ( isHeading ) {
					// This paragraph itself is a heading
					segment.setChapterTitle( text );
				} else if ( currentHeading != null ) {
					// Use the most recent heading as chapter title
					segment.setChapterTitle( currentHeading );
				} else if ( documentTitle != null ) {
					// Fall back to document title if no heading found yet
					segment.setChapterTitle( documentTitle );
				}
			}
			
			segments.add( segment );
			// Only added segments advance the counter.
			lineNumber++;
		}
		
		return segments;
	}
}
