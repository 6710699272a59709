/*
 * Describes one stored file by size, timestamps, data type, row id, name, hash text, path and MIME
 * type, keyed for JSON by the SerializedName values. equals compares every field, and hashCode
 * uses only the row id, so equal objects always share a hash.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

public class FileInfo {

	@SerializedName( "filesize" )
	public long fileSize;
	
	@SerializedName( "timestamp" )
	public long timestamp;
	
	@SerializedName( "datetaken" )
	public long dateTaken;

	@SerializedName( "datatype" )
	public int dataType;
	
	@SerializedName( "_id" )
	public long rowId;
	
	@SerializedName( "name" )
	public String name;
	
	@SerializedName( "hashcode" )
	public String hashCodeText;
	
	@SerializedName( "actualpath" )
	public String actualPath;
	
	@SerializedName( "mimetype" )
	public String mimeType;
	
	@Override
	public boolean equals( Object o ) {
		boolean ret = false;
		if ( o == null ) return ret;
		ret = true;
		FileInfo info = null;
		try {
			// A non-FileInfo argument makes this cast throw, which is caught and turned into
			// false.
			info = (FileInfo) o;
		} catch ( Exception e ) {
			return false;
		}
		if ( info.fileSize != this.fileSize ) {
			ret = false;
		}
		if ( info.timestamp != this.timestamp ) {
			ret = false;
		}
		if ( info.dateTaken != this.dateTaken ) {
			ret = false;
		}
		if ( info.dataType != this.dataType ) {
			ret = false;
		}
		if ( info.rowId != this.rowId ) {
			ret = false;
		}
		// Two strings match when both are null or both are equal, and exactly one null is a
		// mismatch. The same rule applies to the hash text, path and MIME type below.
		if ( this.name != null || info.name != null ) {
			if ( this.name == null || info.name == null ) {
				ret = false;
			} else if ( !info.name.equals( name ) ) {
				ret = false;
			}
		}
		if ( this.hashCodeText != null || info.hashCodeText != null ) {
			if ( this.hashCodeText == null || info.hashCodeText == null ) {
				ret = false;
			} else if ( !info.hashCodeText.equals( this.hashCodeText ) ) {
				ret = false;
			}
		}
		if ( this.actualPath != null || info.actualPath != null ) {
			if ( this.actualPath == null || info.actualPath == null ) {
				ret = false;
			} else if ( !info.actualPath.equals( this.actualPath ) ) {
				ret = false;
			}
		}
		if ( this.mimeType != null || info.mimeType != null ) {
			if ( this.mimeType == null || info.mimeType == null ) {
				ret = false;
			} else if ( !info.mimeType.equals( this.mimeType ) ) {
				ret = false;
			}
		}

		return ret;
	}
	
	@Override
	public int hashCode() {
		// The long id is cut to its low 32 bits, so rowId 4294967297 hashes to 1.
		return (int) this.rowId;
	}
}
