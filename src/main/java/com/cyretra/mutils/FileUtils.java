/*
 * Copies streams and files, and deletes folder trees. The stream copy is the core: copyFile, which
 * the path-based overload calls, opens a FileInputStream and then a FileOutputStream and hands them
 * to it with close set to true. The flagged copyFile and copyFiles only decide which files to pass on.
 * deleteDirectory recurses depth-first, so a folder is deleted only after its contents.
 */
package com.cyretra.mutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * files utils: simple and very necessary methods
 *
 */
public final class FileUtils {
	/** copy all data from an input stream to an output stream  
	 * @param <T>   the output stream type
	 * @param os    the output stream to put data to
	 * @param is    the inputstream to get datta from
	 * @param close boolean to close both os and is streams when copying ends
	 * @return      the copied outputstream  */
	public static <T extends OutputStream> T copy(T os, InputStream is, boolean close) throws IOException {
		// When close is true, the output is flushed and closed after a good copy, so a failure there
		// is thrown. The finally block closes both streams even if read or write throws; errors from
		// flush and close are swallowed there so they never replace an exception already in flight.
		try {
			int   MAX    = 4096;
			int   len;
			byte[] buffer = new byte[MAX];

			while ((len = is.read(buffer))>0) os.write(buffer, 0, len);
			if (close) { os.flush(); os.close(); }

		} finally {
			if (close) {
				try { os.flush();             } catch (Exception ex) {}
				try { os.close();             } catch (Exception ex) {}
				try { is.close();             } catch (Exception ex) {}
			}
		}
		return os;
	}


	/** copy all data from an inputfile to an outputfile  
	 * @param dstfn  filename of the output file
	 * @param srcfn  filename of the input file
	 */
	public static void copy(String dstfn, String srcfn) throws IOException {
		copyFile(new File(dstfn), new File(srcfn));
	}


	/** copy all data from an input file to an output file  
	 * @param dst  output file
	 * @param src  input file
	 */
	public static void copyFile(File dst, File src) throws IOException {
		// The source is opened first, so one that can't be opened leaves the destination as it was;
		// the finally closes it if the destination can't be opened.
		InputStream is = new FileInputStream(src);
		try { copy(new FileOutputStream(dst), is, true); } finally { is.close(); }
	}


	/** copy a file to another if source file is newer than destination or it does not exist 
	 * @param dst          output file
	 * @param src          input file
	 * @param onlyifnewer  flag for copy only if source file is newer
	 */
	public static void copyFile(File dst, File src, boolean onlyifnewer) throws IOException {
		// Copies when dst is missing, when the flag is false, or when dst is strictly older; equal
		// timestamps skip the copy.
		if (!dst.exists() || (!onlyifnewer) || (dst.lastModified()<src.lastModified())) copyFile(dst, src);
	}


	/** copy all files in a folder to other, with a prefix added to destination  
	 * does not search in subfolders 
	 * existing destination files are overwritten
	 * @param dstdir    output folder
	 * @param dstprefix prefix, added to source file name
	 * @param srcdir    input folder
	 */
	public static void copyFiles(File dstdir, String dstprefix, File srcdir) throws IOException {
		// list returns null when srcdir is not a readable directory, and then nothing is copied;
		// subfolders fail isFile and are skipped.
		String[] fns = srcdir.list();
		if (fns!=null) {
			for (String fn : fns) {
				File srcfile = new File(srcdir, fn);
				if (srcfile.isFile()) copyFile(new File(dstdir, dstprefix + fn), srcfile); 
			}
		}
	}


	/** copy all files in a folder to other
	 * does not search in subfolders 
	 * existing destination files are overwritten
	 * @param dstdir    output folder
	 * @param srcdir    input folder
	 */
	public static void copyFiles(File dstdir, File srcdir) throws IOException {
		copyFiles(dstdir, "", srcdir);
	}


	/** deletes a folder recursively 
	 * @param path   the folder to erase   */
	public static boolean deleteDirectory(File path) throws FileNotFoundException {
		if (!path.exists()) throw new FileNotFoundException(path.getAbsolutePath());
		boolean res = true;
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			// The && short-circuits: after the first failed deletion the remaining entries are not
			// attempted, and false propagates up to the caller.
			if (files!=null) for(File f : files) res = res && deleteDirectory(f);
		}
		return res && path.delete();
	}


	// hidden constructor
	private FileUtils() {
	}
}
