/*
 * Wraps Commons IO so that reading and writing text files and creating temp files report failure
 * as IllegalArgumentException instead of a checked IOException. The two byte-array helpers still
 * throw IOException. createFileFromByteArray goes through createTempFile and then writes the bytes
 * with a plain stream, giving the caller a new temp file that holds exactly those bytes.
 */
package ch.pelvovia.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtils {
	
	private static Log mLogger = LogFactory.getFactory().getInstance(FileUtils.class);

	
	public static String readFileToString(File file)
	{
		try
		{
			// The overload without a charset decodes with the platform default encoding, and
			// writeStringToFile below encodes the same way.
			return org.apache.commons.io.FileUtils.readFileToString(file);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Failed to read " + file, e);
		}
	}

	public static void writeStringToFile(File file, String data)
	{
		try
		{
			org.apache.commons.io.FileUtils.writeStringToFile(file, data);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Failed to save " + file, e);
		}
	}
	
    private static String generateFileId() {
        // The prefix is the decimal form of a random non-negative int, and File.createTempFile
        // still appends its own random part to keep the name unique.
        return new StringBuffer().append(RandomUtils.nextInt()).toString();
    }

    public static File createTempFile(String fileExtension) {
        try {
            // A null extension makes createTempFile use ".tmp".
            return File.createTempFile(generateFileId(), fileExtension);
        } catch (IOException e) {
            mLogger.error("Failed to create temp file", e);
            throw new IllegalArgumentException("Failed to create temp file", e);
        }
    }	
    
    public static byte[] readFileToByteArray(File file) throws IOException
    {
    	// The buffer is sized from the file length before the file is opened, and readFully throws
    	// EOFException if fewer bytes arrive than that.
    	byte[] content = new byte[(int)file.length()];
		FileInputStream fis = new FileInputStream(file);
		try {
			IOUtils.readFully(fis, content);
		}
		finally {
			// Close errors are swallowed, so a read failure is the exception that reaches the
			// caller.
			IOUtils.closeQuietly(fis);
		}
		
		return content;    	
    }
	
	public static File createFileFromByteArray(byte [] data, String extension) throws IOException
	{		
		File file = createTempFile(extension);
		
		// The temp file already exists at this point, and opening the stream truncates it before
		// the bytes are written.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	
		return file;
	}	
}
