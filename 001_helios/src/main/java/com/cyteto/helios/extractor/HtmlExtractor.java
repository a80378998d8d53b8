package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Extractor for HTML/XML/XHTML files.
 * Uses Jsoup to parse HTML and extract clean text.
 */
public class HtmlExtractor implements TextExtractor {
	
	private HeliosDeveloperConfig config;
	
	public HtmlExtractor( HeliosDeveloperConfig config ) {
		this.config = config;
	}
	
	@Override
	public ExtractedDocument extract( File inputFile ) throws ExtractionException {
		// A null charset lets Jsoup detect the encoding from a BOM or meta tag, falling back to
		// UTF-8.
		try {
			// Parse HTML with Jsoup
			Document doc = Jsoup.parse( inputFile, null );
			
			ExtractedDocument extracted = new ExtractedDocument( inputFile.getName() );
			
			// Extract title
			String title = extractTitle( doc );
			
			// Extract text segments (by paragraphs/divs)
			List<ExtractedDocument.TextSegment> segments = extractSegments( doc, title );
			extracted.setSegments( segments );
			
			// Build full text
			StringBuilder fullText = new StringBuilder();
			for ( ExtractedDocument.TextSegment segment : segments ) {
				if ( fullText.length() > 0 ) {
					// Segments are joined by a single space, unlike the newline used for DOCX;
					// table text keeps its own row newlines.
					fullText.append( " " );
				}
				fullText.append( segment.getText() );
			}
			extracted.setFullText( fullText.toString() );
			
			return extracted;
			
		} catch ( IOException e ) {
			throw new ExtractionException( "Failed to read HTML file: " + inputFile.getAbsolutePath(), e );
		}
	}
	
	@Override
	public boolean supports( String fileExtension ) {
		// "xml" and "php" files also go through the HTML parser.
		return "html".equalsIgnoreCase( fileExtension ) ||
			   "htm".equalsIgnoreCase( fileExtension ) ||
			   "xml".equalsIgnoreCase( fileExtension ) ||
			   "php".equalsIgnoreCase( fileExtension );
	}
	
	private String extractTitle( Document doc ) {
		// Try HTML <title> element
		String title = doc.title();
		
		// If no title, try <h1>
		if ( title == null || title.trim().isEmpty() ) {
			Elements h1 = doc.select( "h1" );
			if ( !h1.isEmpty() ) {
				// Jsoup returns an empty title rather than null when <title> is absent, so the
				// first <h1> text is used then.
				title = h1.first().text();
			}
		}
		
		return title;
	}
	
	private List<ExtractedDocument.TextSegment> extractSegments( Document doc, String documentTitle ) {
		List<ExtractedDocument.TextSegment> segments = new ArrayList<>();
		
		// Navigation removal below mutates the parsed document. It runs before block selection, so
		// removed parts never reach segments or the whole-body fallback.
		Element root = doc.body() != null ? doc.body() : doc;
		// Remove common TOC and navigation elements (DokuWiki, etc.)
		root.select( "div.toc, div#dw__toc, div.breadcrumbs, div.pagetools, nav, div[role=navigation], ul.toc" ).remove();
		
		// Extract text from common content elements
		String currentChapter = documentTitle; // Default to document title
		String pendingHeading = null; // Accumulate headings to attach to next paragraph
		int lineNumber = 1;
		
		// Blocks come back in document order and include nested matches.
		Elements blocks = root.select( "p, h1, h2, h3, h4, h5, h6, li, dt, dd, blockquote, pre, table" );
		
		for ( Element block : blocks ) {
			// Skip blocks that are inside other block elements we're already processing
			// Check if this block is inside a p, li, dt, dd, blockquote, pre, or table
			boolean insideBlock = block.parents().stream()
				.anyMatch( p -> p.tagName().matches( "p|li|dt|dd|blockquote|pre|table" ) );
			// The enclosing block's text already includes this block, so emitting it again
			// would duplicate it.
			if ( insideBlock ) {
				continue; // Skip, will be processed as part of parent block
			}
			
			// Update chapter title if this is a heading
			if ( block.tagName().matches( "h[1-6]" ) ) {
				// The chapter tracks the raw heading text whether or not titles are included.
				currentChapter = block.text();
				if ( config.isIncludeChapterTitles() ) {
					// Accumulate heading - will be attached to next paragraph
					pendingHeading = pendingHeading == null ? currentChapter : pendingHeading + " " + currentChapter;
					// When titles are excluded, a heading falls through and becomes an ordinary
					// segment.
					continue; // Don't create standalone segment for heading
				}
			}
			
			
			// Use special extraction method if this block contains tables and config says to convert them
			String text = extractText( block );
			// A blank block keeps any pending heading for the next non-blank one.
			if ( text == null || text.trim().isEmpty() ) {
				continue;
			}
			
			// Prepend pending heading if any
			if ( pendingHeading != null ) {
				// The heading is prepended before normalization, so both are normalized together.
				text = pendingHeading + " " + text;
				pendingHeading = null; // Clear after using
			}
			
			// Apply text normalization if configured
			if ( config.isNormalizeWhitespace() ) {
				text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
			}
			if ( config.isRemoveControlChars() ) {
				text = TextNormalizer.removeControlChars( text );
			}
			
			ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, lineNumber );
			
			// Add chapter title if configured and available
			if ( config.isIncludeChapterTitles() && currentChapter != null ) {
				// Before the first heading this is the document title, which may be null.
				segment.setChapterTitle( currentChapter );
			}
			
			segments.add( segment );
			lineNumber++;
		}
		
		// If no segments found, use entire body text
		if ( segments.isEmpty() ) {
			// This fallback also covers pages containing only headings with titles enabled. It
			// produces one segment at line 1 without a chapter title.
			String text = root.text();
			if ( text != null && !text.trim().isEmpty() ) {
				// Apply text normalization if configured
				if ( config.isNormalizeWhitespace() ) {
					text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
				}
				if ( config.isRemoveControlChars() ) {
					text = TextNormalizer.removeControlChars( text );
				}
				
				ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, 1 );
				segments.add( segment );
			}
		}
		
		return segments;
	}
	
	/**
	 * Extract text from an element, handling tables specially if configured.
	 */
	private String extractText( Element element ) {
		// If this element itself is a table, extract as table
		if ( config.isConvertTablesToText() && "table".equalsIgnoreCase( element.tagName() ) ) {
			return extractTableText( element );
		}
		
		// If this element contains tables, extract table children as table text and other children as plain text
		if ( config.isConvertTablesToText() && !element.select( "table" ).isEmpty() ) {
			StringBuilder text = new StringBuilder();
			for ( Node child : element.childNodes() ) {
				if ( child instanceof Element ) {
					Element childElement = (Element) child;
					if ( "table".equalsIgnoreCase( childElement.tagName() ) ) {
						// No separator is added, because table text already ends each row with a
						// newline.
						text.append( extractTableText( childElement ) );
					} else {
						// For non-table elements, use their combined text
						text.append( childElement.text() ).append( " " );
					}
				} else if ( child instanceof TextNode ) {
					text.append( ((TextNode) child).text() ).append( " " );
				}
			}
			return text.toString().trim();
		}
		
		// Default: just get text content
		return element.text();
	}
	
	/**
	 * Extract table content as structured text.
	 * Format: cells separated by " | ", rows separated by "\n".
	 */
	private String extractTableText( Element table ) {
		StringBuilder text = new StringBuilder();
		
		// Process rows
		Elements rows = table.select( "tr" );
		for ( Element row : rows ) {
			// Get cells (td, th)
			Elements cells = row.select( "th, td" );
			
			// Extract text from each cell
			List<String> cellTexts = new ArrayList<>();
			for ( Element cell : cells ) {
				cellTexts.add( cell.text() );
			}
			
			// Join cells with |
			text.append( String.join( " | ", cellTexts ) );
			// Every row ends with a newline; a 2x2 table gives "A | B\nC | D\n", and a row without
			// cells gives a bare newline.
			text.append( "\n" );
		}
		
		return text.toString();
	}
}
