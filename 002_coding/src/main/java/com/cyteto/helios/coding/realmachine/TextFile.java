package com.cyteto.helios.coding.realmachine;

import com.cyteto.helios.coding.machine.MachineException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes text files in the encoding they are stored in.
 *
 * Code files are usually UTF-8, but in Europe a good share of them are not:
 * a German comment with umlauts in Latin-15, or a French one in CP1252. Reading
 * such a file as UTF-8 gives replacement characters, and writing it back that
 * way destroys it. Files are therefore decoded as UTF-8 when that succeeds and
 * as Latin-15 otherwise, and always written back in the encoding they were
 * read with. Pure ASCII files are taken to be in the default charset.
 *
 */
public class TextFile {

    /** Latin-15, known on the JVM as ISO-8859-15, carries the German and French letters. */
    public static final Charset LATIN = Charset.forName( "ISO-8859-15" );

    /** Files larger than this are not decoded; use grep or the shell for those. */
    public static final long MAX_SIZE = 10 * 1024 * 1024;


    private final String content;
    private final Charset charset;


    public TextFile( String content, Charset charset ) {
        this.content = content;
        this.charset = charset;
    }

    public String getContent() {
        return content;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Reads a file.
     *
     * @throws MachineException when the file is too large or looks binary
     * @throws IOException when the file cannot be read
     */
    public static TextFile read( Path path, Charset defaultCharset )
            throws IOException, MachineException {
        // Size is checked before reading, so an oversized file is never loaded. The limit is
        // 10,485,760 bytes.
        if( Files.size( path ) > MAX_SIZE )
            throw new MachineException( "File is larger than 10 MB; use grep or the shell to look into it." );

        byte[] bytes = Files.readAllBytes( path );

        // Checked before decoding because the Latin-15 fall-back decodes any bytes and would
        // accept a binary file as text.
        if( isBinary( bytes ) )
            throw new MachineException( "File appears to be binary, not text." );

        return decode( bytes, defaultCharset );
    }

    static TextFile decode( byte[] bytes, Charset defaultCharset ) {
        // ASCII bytes carry no evidence of an encoding, so the file is tagged with the default
        // charset. Later non-ASCII text is written in that charset. An empty file counts as ASCII.
        if( isAscii( bytes ) )
            return new TextFile( new String( bytes, StandardCharsets.US_ASCII ), defaultCharset );

        // REPORT makes an invalid sequence throw instead of becoming a replacement character. That
        // exception is what triggers the Latin-15 fall-back.
        CharsetDecoder utf8 = StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput( CodingErrorAction.REPORT )
            .onUnmappableCharacter( CodingErrorAction.REPORT );

        try {
            return new TextFile( utf8.decode( ByteBuffer.wrap( bytes ) ).toString(), StandardCharsets.UTF_8 );
        } catch( CharacterCodingException notUtf8 ) {
            // Latin-15 maps every byte, so this cannot fail.
            return new TextFile( new String( bytes, LATIN ), LATIN );
        }
    }

    /**
     * Writes content back in the given charset.
     *
     * @throws MachineException when the content contains characters the charset
     *     cannot represent; the agent is then told to use only characters of
     *     that charset
     * @throws IOException when the file cannot be written
     */
    public static void write( Path path, String content, Charset charset )
            throws IOException, MachineException {
        // REPORT makes a character outside the charset fail instead of being silently replaced.
        CharsetEncoder encoder = charset
            .newEncoder()
            .onMalformedInput( CodingErrorAction.REPORT )
            .onUnmappableCharacter( CodingErrorAction.REPORT );

        ByteBuffer buffer;
        try {
            buffer = encoder.encode( CharBuffer.wrap( content ) );
        } catch( CharacterCodingException e ) {
            throw new MachineException( "The text contains characters that cannot be written in " +
                charset.name() + ", the encoding of this file. Use only characters available in " +
                charset.name() + "." );
        }

        // Only the encoded bytes are copied; the buffer's backing array may be longer than its
        // content.
        byte[] bytes = new byte[ buffer.remaining() ];
        buffer.get( bytes );

        // The destination may lie in a directory that does not exist yet.
        Path parent = path.getParent();
        if( parent != null )
            Files.createDirectories( parent );

        Files.write( path, bytes );
    }

    /** Binary files carry zero bytes where text never does. */
    public static boolean isBinary( byte[] bytes ) {
        // Only the first 8192 bytes are inspected, so a zero byte further on goes unnoticed. An
        // empty file is not binary.
        int n = Math.min( bytes.length, 8192 );
        for( int i = 0; i < n; i++ )
            if( bytes[ i ] == 0 )
                return true;
        return false;
    }

    private static boolean isAscii( byte[] bytes ) {
        for( byte b : bytes )
            if( b < 0 )
                return false;
        return true;
    }


}
