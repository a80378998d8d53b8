package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Splits each PDF page into paragraphs, and every segment is tagged with its 1-based page number.
 */
public class PdfExtractor implements TextExtractor {

    private HeliosDeveloperConfig config;

    public PdfExtractor(HeliosDeveloperConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File inputFile) throws ExtractionException {
        try (PDDocument document = Loader.loadPDF(inputFile)) {
            ExtractedDocument extracted = new ExtractedDocument(inputFile.getName());

            // Try to extract document title from PDF metadata
            String title = extractTitle(document, inputFile);

            // Extract text segments
            List<ExtractedDocument.TextSegment> segments = extractSegments(document, title);
            extracted.setSegments(segments);

            // Build full text
            StringBuilder fullText = new StringBuilder();
            // Segments are joined with a single space here, not with a blank line.
            for (ExtractedDocument.TextSegment segment : segments) {
                if (fullText.length() > 0) {
                    fullText.append(" ");
                }
                fullText.append(segment.getText());
            }
            extracted.setFullText(fullText.toString());

            return extracted;

        } catch (IOException e) {
            // Load and text errors are wrapped with the file path. Try-with-resources closes the
            // document either way.
            throw new ExtractionException("Failed to read PDF file: " + inputFile.getAbsolutePath(), e);
        }
    }

    @Override
    public boolean supports(String fileExtension) {
        return "pdf".equalsIgnoreCase(fileExtension);
    }

    /**
     * Extract document title from PDF metadata or filename.
     */
    private String extractTitle(PDDocument document, File inputFile) {
        String title = null;

        // Try to get title from PDF metadata
        if (document.getDocumentInformation() != null) {
            title = document.getDocumentInformation().getTitle();
        }

        // Fallback to filename without extension
        if (title == null || title.trim().isEmpty()) {
            String filename = inputFile.getName();
            // lastDot > 0 keeps a name that starts with a dot whole. "report.v2.pdf" gives
            // "report.v2", while ".pdf" stays ".pdf".
            int lastDot = filename.lastIndexOf('.');
            if (lastDot > 0) {
                title = filename.substring(0, lastDot);
            } else {
                title = filename;
            }
        }

        return title;
    }

    /**
     * Extract text segments from PDF pages.
     * Each segment represents a paragraph or logical text block.
     */
    private List<ExtractedDocument.TextSegment> extractSegments(PDDocument document, String documentTitle)
            throws IOException
    {
        List<ExtractedDocument.TextSegment> segments = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper();

        int totalPages = document.getNumberOfPages();

        for (int pageNum = 1; pageNum <= totalPages; pageNum++) {
            // Extract text from current page
            stripper.setStartPage(pageNum);
            // Both bounds are set on every pass, so the one stripper can be reused for each page.
            stripper.setEndPage(pageNum);
            String pageText = stripper.getText(document);

            if (pageText == null || pageText.trim().isEmpty()) {
                continue;
            }

            // Split into paragraphs (double newline = paragraph break)
            String[] paragraphs = pageText.split("\\n\\s*\\n");

            for (String paragraph : paragraphs) {
                String text = paragraph.trim();

                // Skip empty paragraphs
                if (text.isEmpty()) {
                    continue;
                }

                // Apply normalization if configured
                if (config.isNormalizeWhitespace()) {
                    text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
                }
                if (config.isRemoveControlChars()) {
                    text = TextNormalizer.removeControlChars( text );
                }

                // Create segment
                ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(text, pageNum);

                // Set chapter title if configured (using document title)
                if (config.isIncludeChapterTitles() && documentTitle != null) {
                    // The chapter title is always the document title, never a heading taken from
                    // the text.
                    segment.setChapterTitle(documentTitle);
                }

                // Set page number if configured
                if (config.isIncludePageNumbers()) {
                    // The constructor already received pageNum. This sets it again only when the
                    // option is on.
                    segment.setPageNumber(pageNum);
                }

                segments.add(segment);
            }
        }

        // If no paragraphs were found, fall back to the text of the whole document
        if (segments.isEmpty()) {
            // A fresh stripper is needed because the old one is still limited to the last page.
            stripper = new PDFTextStripper();
            String text = stripper.getText(document);

            // The fallback text is not trimmed before normalization. Its segment is tagged page 1
            // and gets no chapter title.
            if (text != null && !text.trim().isEmpty()) {
                // Apply normalization if configured
                if (config.isNormalizeWhitespace()) {
                    text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
                }
                if (config.isRemoveControlChars()) {
                    text = TextNormalizer.removeControlChars( text );
                }

                ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(text, 1);
                segments.add(segment);
            }
        }

        return segments;
    }

}
