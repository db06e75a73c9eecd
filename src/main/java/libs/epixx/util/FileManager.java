package libs.epixx.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads, writes and lists files and directories. Paths are relative to the working directory
 * (see Debugger.getFullPath) and separated by '/'. Text is stored as UTF-8.
 */
public class FileManager
{
	private static File file(String path)
	{
		return new File(Debugger.getFullPath(path));
	}

	/**
	 * Returns whether a file or directory exists at the path.
	 */
	public static boolean fileExists(String path)
	{
		return file(path).exists();
	}

	/**
	 * Creates one directory level; true on success.
	 */
	public static boolean createDirectory(String path)
	{
		return file(path).mkdir();
	}

	/**
	 * Creates or overwrites the file with the data; true on success.
	 */
	public static boolean writeFile(String path, String data)
	{
		try
		{
			Files.write(file(path).toPath(), data.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			Debugger.printStackTrace(e, 1);
			return false;
		}
	}

	/**
	 * Returns the whole content of the file, or null if it can't be read.
	 */
	public static String readFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Deletes the file; false if it is missing or can't be deleted.
	 */
	public static boolean deleteFile(String path)
	{
		File f = file(path);
		return f.isFile() && f.delete();
	}

	/**
	 * Deletes the directory with everything in it; true on success.
	 */
	public static boolean deleteDirectory(String path)
	{
		return delete(file(path));
	}

	private static boolean delete(File f)
	{
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		return f.delete();
	}

	/**
	 * Returns the sorted names of the directories in the directory, or null if it can't be read.
	 */
	public static Vector listDirectories(String path)
	{
		return list(path, true);
	}

	/**
	 * Returns the sorted names of the files in the directory, or null if it can't be read.
	 */
	public static Vector listFiles(String path)
	{
		return list(path, false);
	}

	private static Vector list(String path, boolean directories)
	{
		File[] files = file(path).listFiles();
		if (files == null)
			return null;
		Arrays.sort(files);
		Vector names = new Vector();
		for (File f : files)
			if (f.isDirectory() == directories)
				names.add(f.getName());
		return names;
	}
}
