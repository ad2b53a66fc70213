package zenvarix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only directories pass this filter; plain files are rejected.
 */
public final class FileUtil{

	public static final FileFilter isDirectoryFilter = new FileFilter(){
		public boolean accept( File file ){
			return file.isDirectory();
		}
	};

	/**
	 * Copies what is left of the stream into the file. The stream is left open:
	 * it may be a JarInputStream between two entries.
	 */
	public static void writeFile( File toFile, InputStream in ) throws IOException{
		FileOutputStream out = new FileOutputStream( toFile );
		try{
			in.transferTo( out );
		}finally{
			out.close();
		}
	}

	public static void copyFile( File fromFile, File toFile, boolean overwrite ) throws IOException{
		// An existing target is kept as it is unless overwrite is set.
		if( toFile.exists() && !overwrite ){
			return;
		}
		FileInputStream in = new FileInputStream( fromFile );
		try{
			writeFile( toFile, in );
		}finally{
			in.close();
		}
	}

	public static void copyDirectoryContent( File fromDir, File toDir, boolean overwrite ) throws IOException{
		for( File file : fromDir.listFiles() ){
			File target = new File( toDir, file.getName() );
			if( file.isDirectory() ){
				// The target folder is made before recursing, so the files copied into it have a
				// folder to land in.
				target.mkdirs();
				copyDirectoryContent( file, target, overwrite );
			}else{
				copyFile( file, target, overwrite );
			}
		}
	}

	/** Deletes the folder and all that it holds. */
	public static void deleteDir( File dir ){
		File[] files = dir.listFiles();
		if( files != null ){
			for( File file : files ){
				deleteDir( file );
			}
		}
		// The folder goes last because a folder must be empty to be deleted. A plain file has no
		// listing, so it is deleted directly.
		dir.delete();
	}

	/** The file of that name in the folder; a name that leads out of the folder is refused. */
	public static File fileInside( File dir, String name ) throws IOException{
		File file = new File( dir, name );
		// Both sides are normalized so ".." segments resolve before comparing, and startsWith
		// matches whole path elements. With dir /a/b, the name "../c" becomes /a/c and is refused;
		// /a/bc is not inside /a/b either.
		if( !file.toPath().toAbsolutePath().normalize().startsWith( dir.toPath().toAbsolutePath().normalize() ) ){
			throw new IOException( name + " lies outside " + dir );
		}
		return file;
	}

	public static String readFullyAsString( InputStream in ) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo( out );
		// The bytes are decoded with the platform's default charset.
		return out.toString();
	}

	private FileUtil(){}

}
