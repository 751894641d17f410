/*
 * File helpers: copying files, folders and streams, deleting folder trees, and extracting
 * archives. uncompressFile handles .zip and .jar names with java.util.zip, writing each entry only
 * if its canonical path stays inside the output folder, and hands any other file name to
 * CompressedFile, which runs unrar. Failures are mostly printed rather than thrown; only a missing
 * archive raises an exception. The public debug flag turns on progress output during zip
 * extraction.
 */
package ch.galvovel.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DiskTools {

	public static boolean debug = true;

	public DiskTools()
	{
		// nothing
	}

	/**
	 * Copy a file
	 */
	public static void copy(File source, File destination, boolean recursive)
	{
		// A missing source is ignored silently.
		if (!source.exists()) return;
		if (recursive && source.isDirectory())
		{
			// mkdir creates only the last folder level, so the destination's parent must already
			// exist.
			destination.mkdir();
			File[] liste = source.listFiles();
			for (int i=0 ; i<liste.length ; i++)
			{
				copy(liste[i],new File(destination,liste[i].getName()),recursive);
			}
			return;
		}
		byte[] buffer = new byte[1024*16];
		try {
			FileInputStream in = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(destination);
			// Copies in 16 KB chunks until read returns -1.
			int nbr_car=in.read(buffer,0,buffer.length);
			while (nbr_car!=-1)
			{
				out.write(buffer,0,nbr_car);
				nbr_car=in.read(buffer,0,buffer.length);
			}
			out.close();
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the source stream itself on success, so the caller hands over ownership of it.
	 */
	public static void copy(InputStream source, File destination)
	{
		byte[] buffer = new byte[1024*16];
		try {
			FileOutputStream out = new FileOutputStream(destination);
			int nbr_car=source.read(buffer,0,buffer.length);
			while (nbr_car!=-1)
			{
				out.write(buffer,0,nbr_car);
				nbr_car=source.read(buffer,0,buffer.length);
			}
			out.close();
			source.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Effacement récursif de répertoire
	 */
	public static void deltree(File dir)
	{
		// Deletes depth-first so each folder is empty when its own delete runs; a missing folder
		// is a no-op.
		if (!dir.exists()) return;
		File[] files = dir.listFiles();
		for (int i=0 ; i<files.length ; i++)
		{
			File current_file = files[i];
			System.out.println(current_file);
			if (current_file.isDirectory()) deltree(current_file);
			else current_file.delete();
		}
		dir.delete();
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		// Canonical paths resolve .. segments and links, so an entry such as ../x.txt under /out
		// resolves outside it and fails the prefix test.
		String dir_path = directory.getCanonicalPath();
		String file_path = file.getCanonicalPath();
		if (file_path.equals(dir_path)) return true;
		// The added separator keeps a sibling such as /out2/a from matching /out.
		if (!dir_path.endsWith(File.separator)) dir_path += File.separator;
		return file_path.startsWith(dir_path);
	}

	public static boolean uncompressFile(File compressed_file, File out_directory)
	{
		if (!compressed_file.exists()) throw new RuntimeException("could not find the file to uncompress: "+compressed_file.getAbsolutePath());
		if (!out_directory.exists()) out_directory.mkdir();
		// Chosen by case-sensitive file name suffix only; any other name goes to unrar.
		if (compressed_file.getName().endsWith(".zip") || compressed_file.getName().endsWith(".jar"))
		{
			try {
				ZipFile zf = new ZipFile(compressed_file);
				if (debug) System.out.println("Uncompressing "+compressed_file.getName()+" ...");
				int nbr_files = zf.size();

				int i=1;
				boolean ok = true;
				Enumeration e = zf.entries();
				while (e.hasMoreElements())
				{
					ZipEntry ze = (ZipEntry) e.nextElement();
					File out_file = new File(out_directory,ze.getName());
					if (!isInsideDirectory(out_directory, out_file))
					{
						System.err.println("ERROR (DiskTools.uncompressFile) : entry outside of the output directory skipped: "+ze.getName());
					}
					else if (ze.isDirectory())
					{
						out_file.mkdirs();
					}
					else
					{
						try {
							// a zip need not hold an entry for each folder
							out_file.getParentFile().mkdirs();
							InputStream in = zf.getInputStream(ze);
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(out_file));
							byte[] buffer = new byte[1024*16];
							int n = in.read(buffer);
							while (n>0)
							{
								out.write(buffer,0,n);
								n = in.read(buffer);
							}
							in.close();
							out.close();
						}
						catch (IOException e3)
						{
							e3.printStackTrace();
							ok = false;
						}

					}
					// Percentage of entries handled so far: with 4 entries it prints 25%, 50%,
					// 75%, 100%, each overwriting the last through the carriage return.
					if (debug) { System.out.print((i*100/nbr_files)+"%"+"\r"); i++; }
				}
				// False if any entry failed to write; entries skipped as outside the folder leave
				// it unchanged.
				return ok;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			(new CompressedFile(compressed_file)).uncompressTo(out_directory);
		}
		// Extraction errors in CompressedFile are printed there, not returned, so the unrar path
		// reports true whenever control gets back here.
		return true;
	}
}
