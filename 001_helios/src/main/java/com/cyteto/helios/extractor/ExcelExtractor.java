/*
 * Reads every sheet of an Excel workbook, row by row, into an ExtractedDocument. Each row with at
 * least one non-blank cell becomes a segment tagged with its sheet name and its row number as the
 * sheet shows it. The row text is cleaned as the config asks, then appended to the full text, one
 * row per line, so the segments and the full text match.
 */
package com.cyteto.helios.extractor;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.util.TextNormalizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Extractor for Excel workbooks (xlsx, xls) through Apache POI. Each non-empty row becomes one
 * segment, its cells joined by " | " as in HTML tables, with the sheet name as chapter title.
 */
public class ExcelExtractor implements TextExtractor {

    private HeliosDeveloperConfig config;

    public ExcelExtractor( HeliosDeveloperConfig config ) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract( File inputFile ) throws ExtractionException {
        // Opens the workbook read-only with no password. The try block closes it on every path.
        try ( Workbook workbook = WorkbookFactory.create( inputFile, null, true ) ) {
            ExtractedDocument doc = new ExtractedDocument( inputFile.getName() );
            // DataFormatter renders each cell as its formatted display text, so numbers and dates
            // appear as the sheet shows them rather than as raw values.
            DataFormatter formatter = new DataFormatter();
            StringBuilder fullText = new StringBuilder();

            for ( Sheet sheet : workbook ) {
                // Only rows and cells present in the file are iterated, so gaps do not produce
                // empty segments.
                for ( Row row : sheet ) {
                    List<String> cells = new ArrayList<>();
                    for ( Cell cell : row ) {
                        String value = formatter.formatCellValue( cell ).trim();
                        // Blank cells are dropped before joining, so the cells "a", "", "b" give
                        // "a | b" with no empty field.
                        if ( !value.isEmpty() ) {
                            cells.add( value );
                        }
                    }
                    // A row whose cells are all blank yields no segment. The row numbers of later
                    // rows still come from the sheet, so they keep their place.
                    if ( cells.isEmpty() ) {
                        continue;
                    }
                    String text = String.join( " | ", cells );
                    // Whitespace is normalized before control characters are removed. Without
                    // preserveParagraphs, line breaks inside a cell become single spaces.
                    if ( config.isNormalizeWhitespace() ) {
                        text = TextNormalizer.normalize( text, config.isPreserveParagraphs() );
                    }
                    if ( config.isRemoveControlChars() ) {
                        text = TextNormalizer.removeControlChars( text );
                    }
                    // getRowNum is 0-based, so the first row of a sheet is stored as 1.
                    ExtractedDocument.TextSegment segment = new ExtractedDocument.TextSegment( text, row.getRowNum() + 1 );
                    segment.setChapterTitle( sheet.getSheetName() );
                    doc.addSegment( segment );
                    fullText.append( text ).append( "\n" );
                }
            }
            doc.setFullText( fullText.toString() );
            return doc;
        }
        catch ( Exception e ) {
            // Any failure, whether a format POI cannot read, an I/O error or a bad cell, ends up
            // here as one ExtractionException for the whole file.
            throw new ExtractionException( "Failed to read Excel file: " + inputFile.getAbsolutePath(), e );
        }
    }

    @Override
    public boolean supports( String fileExtension ) {
        // The extension is compared without regard to case, so "XLSX" is accepted.
        return "xlsx".equalsIgnoreCase( fileExtension ) || "xls".equalsIgnoreCase( fileExtension );
    }
}
