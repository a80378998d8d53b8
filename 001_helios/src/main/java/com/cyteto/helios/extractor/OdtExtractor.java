/*
 * Pulls the text of an OpenDocument text file by opening it as a zip archive, parsing its
 * content.xml entry into a DOM and collecting every text:p element, then every text:h element.
 * extractTextFromNodes makes each non-blank element one segment and appends its unprocessed text
 * to the shared full-text buffer, while extractTextFromNode flattens one element's descendants
 * into a string. Headings therefore come after all paragraphs rather than in document order. Any
 * failure, a missing content.xml included, leaves extract as an ExtractionException naming the
 * file.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdtExtractor implements TextExtractor {

    private HeliosDeveloperConfig config;

    public OdtExtractor(HeliosDeveloperConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File inputFile) throws ExtractionException {

        try {
            ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );
            StringBuilder fullText = new StringBuilder();
            int paragraphCount = 0;

            try (ZipFile zipFile = new ZipFile(inputFile)) {
                // Read content.xml from ODT file
                ZipEntry contentEntry = zipFile.getEntry("content.xml");

                if (contentEntry == null) {
                    // This is thrown inside the outer try, so the catch at the end wraps it in a
                    // second ExtractionException that carries the file path.
                    throw new ExtractionException("Invalid ODT file: content.xml not found");
                }

                try (InputStream is = zipFile.getInputStream(contentEntry)) {

                    // Parse XML
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                    // Disable external entities for security
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    // With the feature above, parse rejects any content.xml that carries a DOCTYPE
                    // declaration; these two lines turn off external entity loading.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document xmlDoc = builder.parse(is);

                    // Extract text:p (paragraph) elements
                    NodeList paragraphs = xmlDoc.getElementsByTagName("text:p");

                    // getElementsByTagName returns matches at any depth in document order, so a
                    // paragraph nested in a table cell or a note is collected as its own entry.
                    paragraphCount += extractTextFromNodes(paragraphs, doc, fullText);

                    // Also extract text:h (heading) elements
                    NodeList headings = xmlDoc.getElementsByTagName("text:h");
                    // Heading numbering restarts at 1, so a heading and a paragraph can carry the
                    // same segment number.
                    paragraphCount += extractTextFromNodes(headings, doc, fullText);

                }
            }

            if (doc.getSegments().isEmpty() && fullText.length() > 0) {
                // Fallback: if no segments created, use full text as single segment
                String text = fullText.toString().trim();
                if (!text.isEmpty()) {
                    // Apply normalization if configured
                    if (config.isNormalizeWhitespace()) {
                        text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
                    }
                    if (config.isRemoveControlChars()) {
                        text = TextNormalizer.removeControlChars( text );
                    }

                    ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(text, 1);
                    doc.addSegment(segment);
                }
            }

            // The full text holds each element's text before normalization, each one followed by a
            // blank line.
            doc.setFullText(fullText.toString());
            return doc;

        } catch (Exception e) {
            throw new ExtractionException("Failed to extract text from ODT file: " + inputFile.getAbsolutePath(), e);
        }

    }

    /**
     * Returns how many segments were added. A segment's number is the element's 1-based index in
     * its list, blank elements counted, so paragraphs "A", "" and "B" give segments numbered 1 and
     * 3.
     */
    private int extractTextFromNodes(NodeList nodes, ExtractedDocument doc, StringBuilder fullText) {
        int count = 0;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = extractTextFromNode(node);
            if (text != null && !text.trim().isEmpty()) {
                // The full text is appended before normalization and control-character removal, so
                // it keeps the element's original spacing.
                fullText.append(text).append("\n\n");

                // Apply normalization if configured
                if (config.isNormalizeWhitespace()) {
                    text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
                }
                if (config.isRemoveControlChars()) {
                    text = TextNormalizer.removeControlChars( text );
                }

                ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment(text, i + 1);
                doc.addSegment(segment);
                count++;
            }
        }
        return count;
    }

    /**
     * Concatenates all descendant text nodes with no separators; text:tab adds a tab and
     * text:line-break a newline. Other elements without a text node, such as text:s, add nothing.
     * Nested paragraphs and headings, such as a footnote body, are left out: they are collected
     * on their own.
     */
    private String extractTextFromNode(Node node) {
        StringBuilder text = new StringBuilder();

        // Extract text from text nodes, tabs and line breaks only
        if (node.getNodeType() == Node.TEXT_NODE) {
            text.append(node.getNodeValue());
        } else if ("text:tab".equals(node.getNodeName())) {
            text.append('\t');
        } else if ("text:line-break".equals(node.getNodeName())) {
            text.append('\n');
        }

        // Recursively process children
        NodeList children = node.getChildNodes();
        // A text node has no children, so for it this loop adds nothing; only elements gather text
        // from below.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ("text:p".equals(child.getNodeName()) || "text:h".equals(child.getNodeName())) {
                continue;
            }
            String childText = extractTextFromNode(child);
            if (childText != null && !childText.isEmpty()) {
                text.append(childText);
            }
        }

        return text.toString();
    }

    @Override
    public boolean supports(String fileExtension) {
        // Only the odt extension is accepted, matched regardless of case.
        return "odt".equalsIgnoreCase(fileExtension);
    }
}
