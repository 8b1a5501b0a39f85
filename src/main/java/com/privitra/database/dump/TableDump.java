package com.privitra.database.dump;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.privitra.util.CharSplitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a table to a text file and reads it back: a header comment line, a line of column names,
 * then one line per row, every field followed by the separator.
 */
public final class TableDump {
	
	/**
	 * Writes nothing and creates no file when the cursor has no rows; otherwise the file is
	 * overwritten.
	 */
	public static void exportTable(String tableName, Cursor cursor, String[] columns, File destination, char colSep) throws IOException {
		
		
		// The caller's cursor position is restored after the rows have been walked.
		int startPos = cursor.getPosition();
		int rowCount = cursor.getCount();
		if( cursor.moveToFirst() ) {
			
			int colsCount = columns.length;
			int[] columnIndexes = new int[colsCount];
			BufferedWriter bw = new BufferedWriter( new FileWriter(destination) );
			bw.write("/*table="+tableName+colSep+"count="+rowCount+colSep+"columns="+colsCount+"*/\n");
			for (int i = 0; i < colsCount; i++) {
				columnIndexes[i] = cursor.getColumnIndex( columns[i] );
				bw.write( columns[i] );
				// Every column name, the last included, is followed by a separator, so each line
				// ends with one.
				bw.write( colSep );
			}
			bw.write( '\n' );
			
			do {
				for (int i = 0; i < colsCount; i++) {
					// Values are read as strings, and a null is written as an empty field, so it
					// comes back as an empty string on import. '%', the separator and line breaks
					// are written as %XX, so a value stays one field of one line.
					String v = cursor.getString( columnIndexes[i] );
					if(v != null) {
						bw.write( v.replace("%", "%25").replace("\n", "%0A").replace("\r", "%0D")
								.replace(String.valueOf(colSep), escapedSeparator(colSep)) );
					} 
					bw.write( colSep );
				}
				bw.write( '\n' );
			}while(cursor.moveToNext()); 

			bw.flush();
			bw.close();
			
			cursor.moveToPosition(startPos);
		}
	}
	
	/**
	 * Rows are written with insert or replace, so an imported row whose key already exists
	 * overwrites the stored row. Any failure, checked or not, reaches the caller unwrapped.
	 */
	public static void importTable(SQLiteDatabase db, File source, char colSep) {
		
		try {
			BufferedReader br = new BufferedReader( new FileReader(source) );
			try {
				// Stage 1: read header info, content: /*table=<name><sep>count=<n><sep>columns=<m>*/
				String firstLine = br.readLine();
				if(firstLine != null) {
					firstLine = firstLine.trim();
				}
				// The header is checked after trimming, so surrounding whitespace is accepted.
				boolean hasHeader = firstLine!=null && 
									firstLine.startsWith("/*") && 
									firstLine.endsWith("*/");
				if(!hasHeader) {
					throw new Exception("invalid file format, no table header");
				}
				
				CharSplitter splitter = new CharSplitter(firstLine.substring(2, firstLine.length()-2), colSep);
				// table=<xxx>
				String tableName = splitter.nextToken();
				// Keeps only the text after the first '='. Without an '=', indexOf gives -1 and
				// the whole token is kept.
				tableName = tableName.substring( tableName.indexOf('=')+1 );
				// count=<xxx>
				String countToken = splitter.nextToken();
				int rowCount = Integer.parseInt( 
									countToken.substring( 
										countToken.indexOf('=')+1 ));
				// columns=<xxx>
				String columnsToken = splitter.nextToken();
				int colsCount = Integer.parseInt(
								columnsToken.substring(
									columnsToken.indexOf('=')+1 ));
				
				if(tableName == null) {
					throw new Exception("invalid file format, no table name");
				}
				
				// A header count of 0 ends the import before the column line is read, even if row
				// lines follow.
				if(rowCount == 0) {
					return;
				}
				
				// Stage 2: read column names then construct SQL (multiple insert or replace)
				splitter.reset( br.readLine() , colSep);
				// Only the first colsCount names are read, so the empty token after the trailing
				// separator is ignored.
				String[] columnNames = new String[colsCount];
				for (int i = 0; i < colsCount; i++) {
					columnNames[i] = splitter.nextToken();
				}
				
				// insert or replace into <table> (a, b, c) values (?, ?, ?) - all columns from file
				StringBuilder sql = new StringBuilder();
				sql.append("insert or replace into ").append( quoteIdentifier(tableName) ).append(" (");
				for (int i = 0; i < colsCount; i++) {
					if(i>0) {
						sql.append(", ");
					}
					sql.append( quoteIdentifier(columnNames[i]) );
				}
				sql.append(") values (");
				for (int i = 0; i < colsCount; i++) {
					if(i>0) {
						sql.append(", ");
					}
					sql.append('?');
				}
				sql.append(")");
				
				// One compiled statement is reused for every row, with only its bindings replaced.
				SQLiteStatement stmt = db.compileStatement( sql.toString() );
				try {
					String currentLine = null;
					while( (currentLine = br.readLine()) != null	) {
						splitter.reset(currentLine , colSep);
						for (int i = 0; i < colsCount; i++) {
							String v = splitter.nextToken();
							// A line with fewer fields than columns binds the missing ones as empty
							// strings. Statement parameters are numbered from 1. The %XX escapes
							// written by exportTable are undone, "%25" last.
							stmt.bindString(i+1, v!=null?v.replace(escapedSeparator(colSep), String.valueOf(colSep))
									.replace("%0D", "\r").replace("%0A", "\n").replace("%25", "%"):"");
						}
						stmt.execute();
					}
				}finally {
					stmt.close();
				}
				
			}finally {
				br.close();	
			}
		}catch (Throwable t) {
			// Rethrows the original exception, checked ones included, although the method declares
			// none.
			throw sneakyThrow(t);
		}
	}
	
	// the separator's escape in a value, for example "%09" for a tab
	private static String escapedSeparator(char colSep) {
		return String.format("%%%02X", (int) colSep);
	}
	
	// wraps a table or column name in double quotes, doubling any embedded quote
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	// rethrows any exception, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
