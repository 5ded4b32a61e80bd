/*
 * Decodes gzip, deflate, bzip2, Brotli or LZMA files wholly into memory, and can write the result
 * beside the source under its name without the compression suffix. decompressToFile calls
 * decompressToBytes, writes the bytes, and deletes the source when the two names differ. Each
 * format branch opens its own stream, copies it into one shared in-memory buffer and closes the
 * stream in finally; any exception yields null. readLine stands apart from the rest and reads one
 * line of single-byte characters from a stream.
 */
package com.quasato.apps.webd.utils;

import com.quasato.apps.webd.provider.ProviderContract;
import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;

public class FileDecompressor
{
	public static String TAG = "IoUtils";

	/**
	 * Writes the decoded bytes to the filename minus its compression suffix and returns that name.
	 * Returns null if the source is gone or cannot be decoded, or the write throws.
	 */
	public static String decompressToFile(int compressionFormat, String filename)
	{
		String result = null;
		byte[] dataIn = decompressToBytes(compressionFormat, filename);
		// Both must hold: decoding succeeded and the source still exists at this point.
		if (dataIn != null && new File(filename).exists())
		{
			String outputFilename = FileUtils.stripCompressionSuffix(filename);
			File fileOutput = new File(outputFilename);
			try
			{
				// Guava writes the whole array and replaces any existing file, so when the
				// stripped name equals the source name the source itself is overwritten and kept.
				com.google.common.io.Files.write(dataIn, fileOutput);
				// Remove the compressed source once the output is written beside it
				if (!outputFilename.equals(filename))
				{
					new File(filename).delete();
				}
				result = outputFilename;
			}
			catch (IOException ex)
			{
			}    		    		
		}
		return result;
	}
	
	/**
	 * Each byte becomes one char taken from its low 8 bits, so multibyte UTF-8 is not decoded. The
	 * result is null only when the stream is already at its end, an empty line gives "", the
	 * terminator is never included, and a last line without one is returned as is.
	 */
	public static String readLine(InputStream input) throws IOException 
	{
	    if (input == null)
	    {
	      throw new NullPointerException("null input stream");
	    }

	    StringBuffer sbl = new StringBuffer();

	    // 1st char
	    int bkey = input.read();
	    if (bkey == -1) // end of stream
	    {
	        return null;
	    }
	    while (bkey > -1) 
	    {
	        char ch = (char) (bkey & 0xff);

	        if (ch == '\n' || ch == '\r')
	        {
	            break;
	        }

	        sbl.append(ch);
	        bkey = input.read();
	    }
	    // The byte after a '\r' is always read and dropped, which removes the '\n' of a CRLF pair.
	    if (bkey == '\r') // kill the \n (in case of windows line separator)
	    {
	        input.read();
	    }
	    
	    return sbl.toString();
	}	
	
	/**
	 * The format code (one of the COMPRESSION_ codes) picks the reader. A failure, such as a
	 * missing, truncated or corrupt file, and an unknown code give null, so no partial data is
	 * returned.
	 */
	public static byte[] decompressToBytes(int compressionFormat, String filename)
	{
		// Shared by all branches; every failure returns null before this buffer is used, so
		// partial output never reaches a caller.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (compressionFormat == ProviderContract.COMPRESSION_GZIP)
		{
			GzipCompressorInputStream in = null;
			try
			{
				FileInputStream fin = new FileInputStream(filename);
				in = new GzipCompressorInputStream(fin);
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > -1)
				{
					output.write(buffer, 0, n);
				}				
				in.close();
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ex)
			{
				// The finally block still runs after this return and closes the stream.
				return null;
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}
			}
		}
		else if (compressionFormat == ProviderContract.COMPRESSION_DEFLATE)
		{
			DeflateCompressorInputStream in = null;
			try
			{
				FileInputStream fin = new FileInputStream(filename);
				in = new DeflateCompressorInputStream(fin);
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > -1)
				{
					output.write(buffer, 0, n);
				}				
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ex)
			{
				return null;
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}
			}
		}
		else if (compressionFormat == ProviderContract.COMPRESSION_BZIP2)
		{
			BZip2CompressorInputStream in = null;
			try
			{
				FileInputStream fin = new FileInputStream(filename);
				in = new BZip2CompressorInputStream(fin);
				byte[] buffer = new byte[1024];
				int n;
				while (-1 != (n = in.read(buffer)))
				{
					output.write(buffer, 0, n);
				}				
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ex)
			{
				return null;
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}
			}
		}
		else if (compressionFormat == ProviderContract.COMPRESSION_BROTLI)
		{
			// Brotli reads with a 64 KB buffer, and its finally block closes the file stream as
			// well as the decoder.
			BrotliInputStream in = null;
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(filename);
				byte[] buffer = new byte[1024 * 64]; 
				int n;
				
				in = new BrotliInputStream(fin);
				while (-1 != (n = in.read(buffer)))
				{
					output.write(buffer, 0, n);
				}				
			}
			catch (Exception ex)
			{
				return null;
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}
				try
				{
					if (fin != null)
					{
						fin.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}				
			}
		}		
		else if (compressionFormat == ProviderContract.COMPRESSION_LZMA)
		{
			LZMACompressorInputStream in = null;
			try
			{
				FileInputStream fin = new FileInputStream(filename);
				in = new LZMACompressorInputStream(fin);
				byte[] buffer = new byte[1024];
				int n;
				while ((-1 != (n = in.read(buffer))))
				{
					output.write(buffer, 0, n);
				}				
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ex)
			{
				return null;
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception innerEx)
				{
					
				}
			}
		}
		else
		{
			// An unknown format code gives null without opening the file.
			return null;
		}
		
		return output.toByteArray();
	}
}
