/*
 * Turns a Markdown file into an ExtractedDocument by decoding it as UTF-8, parsing it with the
 * CommonMark parser and making each top-level block of the tree one plain-text segment. blockText
 * chooses the handling for each block kind, and inlineText with appendText walks a block's
 * descendants, keeping text and code literals and dropping HTML. Each segment is trimmed, then
 * normalized and stripped of control characters as the config asks. Every segment is numbered 1,
 * and the full text joins the processed segments, each followed by a blank line.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Block;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public class MarkdownExtractor implements TextExtractor {

    /**
     * One parser is built once for the class and reused by every extract call.
     */
    private static final Parser PARSER = Parser.builder().build();

    private final HeliosDeveloperConfig config;

    public MarkdownExtractor(HeliosDeveloperConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File inputFile) throws ExtractionException {
        try {
            // Malformed or unmappable bytes are replaced rather than reported, so a badly encoded
            // file still yields text instead of an ExtractionException.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), decoder))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line terminator, so CRLF and CR endings both reach the
                    // parser as a single newline.
                    sb.append(line).append("\n");
                }
            }
            String raw = sb.toString();
            Node document = PARSER.parse(raw);

            ExtractedDocument doc = new ExtractedDocument(inputFile.getName());
            List<String> segments = new ArrayList<>();
            // Only direct children of the document node become segments; anything nested is
            // flattened into its top-level block's segment.
            collectSegments(document, segments);

            StringBuilder fullText = new StringBuilder();
            for (String seg : segments) {
                String text = seg.trim();
                if (text.isEmpty()) {
                    continue;
                }
                // Normalization runs before control-character removal, and the full text receives
                // the processed segment rather than the raw block.
                if (config.isNormalizeWhitespace()) {
                    text = TextNormalizer.normalize(text, config.isPreserveParagraphs());
                }
                if (config.isRemoveControlChars()) {
                    text = TextNormalizer.removeControlChars(text);
                }
                // Markdown has no pages, so every segment carries 1 as its number.
                doc.addSegment(new ExtractedDocument.TextSegment(text, 1));
                // Each segment, the last one included, is followed by two newlines, so a non-empty
                // full text ends with a blank line.
                fullText.append(text).append("\n\n");
            }

            // Fallback for a file that has text but yields no block text, such as one holding only
            // HTML blocks or thematic breaks. The raw Markdown, markup included, becomes the
            // single segment and the full text without normalization.
            if (doc.getSegments().isEmpty() && !raw.isBlank()) {
                doc.addSegment(new ExtractedDocument.TextSegment(raw.trim(), 1));
                fullText.append(raw.trim());
            }

            doc.setFullText(fullText.toString());
            return doc;

        } catch (IOException e) {
            throw new ExtractionException("Failed to read markdown file: " + inputFile.getAbsolutePath(), e);
        }
    }

    @Override
    public boolean supports(String fileExtension) {
        return "md".equalsIgnoreCase(fileExtension) || "markdown".equalsIgnoreCase(fileExtension);
    }

    /**
     * Null or blank results are skipped, so a thematic break or an HTML-only block adds no
     * segment.
     */
    private void collectSegments(Node root, List<String> out) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNext()) {
            String text = blockText(node);
            if (text != null && !text.isBlank()) {
                out.add(text);
            }
        }
    }

    /**
     * Maps one top-level block to its text, or null for a thematic break. Example: a bullet list
     * with the items "one" and "two" yields "one\ntwo\n". Any other block kind falls through to
     * the generic inlineText walk.
     */
    private String blockText(Node node) {
        if (node instanceof Paragraph
                || node instanceof Heading
                || node instanceof BlockQuote
                || node instanceof FencedCodeBlock
                || node instanceof IndentedCodeBlock
                || node instanceof HtmlBlock) {
            // An HtmlBlock reaches appendText, which skips it, so this returns an empty string for
            // it.
            return inlineText(node);
        }
        // Each list item becomes one line. Nested blocks inside an item, such as a nested list,
        // follow on lines of their own.
        if (node instanceof BulletList || node instanceof OrderedList) {
            StringBuilder sb = new StringBuilder();
            for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                // A list item is none of the literal or HTML kinds, so appendText walks its child
                // blocks and puts a newline before every one after the first.
                String t = inlineText(item).trim();
                if (!t.isEmpty()) {
                    sb.append(t).append("\n");
                }
            }
            return sb.toString();
        }
        if (node instanceof ThematicBreak) {
            return null;
        }
        return inlineText(node);
    }

    private String inlineText(Node node) {
        StringBuilder sb = new StringBuilder();
        appendText(node, sb);
        return sb.toString();
    }

    /**
     * Nodes that carry a literal append it and stop; only the final branch recurses, so children
     * are visited only for container nodes such as paragraphs, emphasis and links.
     */
    private void appendText(Node node, StringBuilder sb) {
        if (node instanceof Text) {
            sb.append(((Text) node).getLiteral());
        } else if (node instanceof Code) {
            sb.append(((Code) node).getLiteral());
        } else if (node instanceof FencedCodeBlock) {
            sb.append(((FencedCodeBlock) node).getLiteral());
        } else if (node instanceof IndentedCodeBlock) {
            sb.append(((IndentedCodeBlock) node).getLiteral());
        } else if (node instanceof HtmlBlock) {
            // Skip HTML blocks
        } else if (node instanceof HtmlInline) {
            // Skip inline HTML
        } else if (node instanceof SoftLineBreak) {
            // A soft break becomes a space, so a wrapped paragraph reads as one line; a hard break
            // keeps its newline.
            sb.append(" ");
        } else if (node instanceof HardLineBreak) {
            sb.append("\n");
        } else {
            for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
                // Sibling blocks, such as a quote's two paragraphs, are kept apart by a newline.
                if (child instanceof Block && child.getPrevious() != null) {
                    sb.append("\n");
                }
                appendText(child, sb);
            }
        }
    }
}
