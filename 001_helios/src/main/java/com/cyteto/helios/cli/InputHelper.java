/*
 * Prepares inputs given as local paths or http(s) URLs. downloadUrl streams a URL into a temporary
 * file and picks a name for it, first from the Content-Disposition header and otherwise from the
 * URL itself; that name also sets the temp file's suffix. The extension helpers work on the last
 * dot of a name, and collectFiles flattens a directory tree into InputSource entries.
 */
package com.cyteto.helios.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

public class InputHelper {

	public static boolean isUrl( String input ) {
		return input.startsWith( "http://" ) || input.startsWith( "https://" );
	}
	
	public static DownloadResult downloadUrl( String urlString ) throws IOException {
		URL url = new URL( urlString );
		URLConnection conn = url.openConnection();
		conn.setRequestProperty( "User-Agent", "helios/1.0" );
		conn.connect();
		
		// Try to get filename from Content-Disposition header
		String suggestedName = getFileNameFromHeaders( conn );
		if ( suggestedName == null ) {
			suggestedName = getFileNameFromUrl( urlString );
		}
		
		// suggestedName is never null here because getFileNameFromUrl returns "downloaded.html" on
		// any failure. A name without an extension, such as README, gives a .html temp file.
		String extension = getExtension( suggestedName );
		File tempFile = File.createTempFile( "helios-", "." + ( extension.isEmpty() ? "html" : extension ) );
		
		try ( InputStream in = conn.getInputStream();
			  FileOutputStream out = new FileOutputStream( tempFile ) ) {
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ( ( bytesRead = in.read( buffer ) ) != -1 ) {
				out.write( buffer, 0, bytesRead );
			}
		}
		catch ( IOException e ) {
			tempFile.delete();
			throw e;
		}
		
		return new DownloadResult( tempFile, suggestedName, conn.getContentType() );
	}

	private static String getFileNameFromHeaders( URLConnection conn ) {
		String contentDisposition = conn.getHeaderField( "Content-Disposition" );
		if ( contentDisposition != null ) {
			// The starred form is tried first, and 10 is the length of "filename*=". The part up
			// to '' holds the charset and language, so UTF-8''my%20file.pdf becomes "my file.pdf".
			// If decoding fails, the plain filename= form is tried next.
			int fileNameStarIdx = contentDisposition.indexOf( "filename*=" );
			if ( fileNameStarIdx >= 0 ) {
				String value = contentDisposition.substring( fileNameStarIdx + 10 );
				value = value.split( ";" )[0].trim();
				if ( value.contains( "''" ) ) {
					value = value.substring( value.indexOf( "''" ) + 2 );
				}
				try {
					return java.net.URLDecoder.decode( value, "UTF-8" );
				}
				catch ( Exception e ) {
					
				}
			}
			int fileNameIdx = contentDisposition.indexOf( "filename=" );
			if ( fileNameIdx >= 0 ) {
				String value = contentDisposition.substring( fileNameIdx + 9 );
				value = value.split( ";" )[0].trim();
				// Removes one leading and one trailing double quote, and an empty result counts as
				// no usable name.
				value = value.replaceAll( "^\"|\"$", "" );
				if ( !value.isEmpty() ) {
					return value;
				}
			}
		}
		return null;
	}

	public static String getFileNameFromUrl( String urlString ) {
		try {
			URL url = new URL( urlString );
			String path = url.getPath();
			String query = url.getQuery();
			
			if ( query != null && !query.isEmpty() ) {
				String filename = getFileNameFromQueryParams( query, path );
				if ( filename != null ) {
					return filename;
				}
			}
			
			try {
				path = java.net.URLDecoder.decode( path, "UTF-8" );
			}
			catch ( Exception e ) {
				
			}
			
			if ( path.contains( "/" ) ) {
				path = path.substring( path.lastIndexOf( '/' ) + 1 );
			}
			
			// Decoding runs first, so an encoded %3F or %23 in the last segment has become ? or #
			// by now and is cut here.
			if ( path.contains( "?" ) ) {
				path = path.substring( 0, path.indexOf( '?' ) );
			}
			
			if ( path.contains( "#" ) ) {
				path = path.substring( 0, path.indexOf( '#' ) );
			}
			
			path = path.replaceAll( "[^a-zA-Z0-9._-]", "_" );
			
			if ( path.isEmpty() || path.equals( "_" ) ) {
				String host = url.getHost().replace( ".", "_" );
				String fullPath = url.getPath();
				if ( fullPath != null && !fullPath.isEmpty() && !fullPath.equals( "/" ) ) {
					String cleanPath = fullPath.replaceAll( "[^a-zA-Z0-9]", "_" );
					path = host + cleanPath + ".html";
				}
				else {
					path = host + ".html";
				}
			}
			
			if ( !hasFileExtension( path ) ) {
				path = path + ".html";
			}
			
			return path;
		}
		catch ( Exception e ) {
			return "downloaded.html";
		}
	}

	private static String getFileNameFromQueryParams( String query, String path ) {
		String pathLower = path.toLowerCase();
		// Only pages served by a script are named from the query; for any other path the last path
		// segment is used.
		if ( !pathLower.endsWith( ".php" ) && !pathLower.endsWith( ".asp" ) && 
			 !pathLower.endsWith( ".aspx" ) && !pathLower.endsWith( ".jsp" ) &&
			 !pathLower.endsWith( ".cgi" ) ) {
			return null;
		}
		
		String[] params = query.split( "&" );
		for ( String param : params ) {
			String[] keyValue = param.split( "=", 2 );
			if ( keyValue.length == 2 ) {
				String key = keyValue[0].toLowerCase();
				String value = keyValue[1];
				
				// The first id, page, title or name parameter in query order whose cleaned value
				// is non-empty wins. Keys match in any case, and parameters without '=' are
				// skipped. For example, /index.php?title=Main:Page gives Main_Page.html.
				if ( key.equals( "id" ) || key.equals( "page" ) || 
					 key.equals( "title" ) || key.equals( "name" ) ) {
					try {
						value = java.net.URLDecoder.decode( value, "UTF-8" );
					}
					catch ( Exception e ) {
						
					}
					
					String filename = value.replaceAll( "[:/\\\\]", "_" );
					filename = filename.replaceAll( "[^a-zA-Z0-9._-]", "_" );
					filename = filename.replaceAll( "_+", "_" );
					filename = filename.replaceAll( "^_|_$", "" );
					
					if ( !filename.isEmpty() ) {
						return filename + ".html";
					}
				}
			}
		}
		
		return null;
	}

	public static String getExtension( String filename ) {
		int lastDot = filename.lastIndexOf( '.' );
		// The dot must be neither first nor last, so .bashrc and file. both give an empty
		// extension.
		if ( lastDot > 0 && lastDot < filename.length() - 1 ) {
			return filename.substring( lastDot + 1 );
		}
		return "";
	}

	public static String removeExtension( String filename ) {
		int lastDot = filename.lastIndexOf( '.' );
		// Only the last extension is removed, so archive.tar.gz becomes archive.tar. A name whose
		// only dot is its first character is left alone.
		if ( lastDot > 0 ) {
			return filename.substring( 0, lastDot );
		}
		return filename;
	}

	public static boolean hasFileExtension( String path ) {
		int lastSlash = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) );
		int lastDot = path.lastIndexOf( '.' );
		// The dot must sit after the last / or \, so dir.v1/readme has no extension.
		return lastDot > lastSlash && lastDot < path.length() - 1 && lastDot > 0;
	}

	public static void collectFiles( File dir, List< InputSource > sources ) {
		// listFiles returns null for a non-directory or an I/O error, and in that case sources is
		// left unchanged. Files are appended depth first in listFiles order, which is not sorted.
		File[] children = dir.listFiles();
		if ( children != null ) {
			for ( File child : children ) {
				if ( child.isDirectory() ) {
					collectFiles( child, sources );
				}
				else {
					sources.add( new InputSource( child ) );
				}
			}
		}
	}

	/**
	 * Holds either a local file (url null, isUrl false) or a URL string with the isUrl flag as
	 * given.
	 */
	public static class InputSource {
		
		public final File file;
		public final String url;
		public final boolean isUrl;
		
		public InputSource( File file ) {
			this.file = file;
			this.url = null;
			this.isUrl = false;
		}
		
		public InputSource( String url, boolean isUrl ) {
			this.file = null;
			this.url = url;
			this.isUrl = isUrl;
		}
	}

	public static class DownloadResult {
		
		public final File tempFile;
		public final String suggestedFileName;
		/** The Content-Type header, with any charset; null if the server sent none. */
		public final String contentType;
		
		public DownloadResult( File tempFile, String suggestedFileName, String contentType ) {
			this.tempFile = tempFile;
			this.suggestedFileName = suggestedFileName;
			this.contentType = contentType;
		}
	}
}
