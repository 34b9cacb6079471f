/*
 * As a Runnable, copies an input stream to a print stream one character at a time until end of
 * stream or a read error.
 */
package se.garnevex.intellij;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StreamRedirector implements Runnable
{
	private InputStream in = null;
	private PrintStream out = null;

	public void run()
	{
		InputStreamReader isr = new InputStreamReader(in);
		while(true)
		{
			int i = 0;
			try
			{
				i = isr.read();
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				break;
			}
			// -1 means end of stream.
			if (i == -1) break;
			out.print((char) i);
		}
	}

	public StreamRedirector(InputStream in, PrintStream out)
	{
		this.in = in;
		this.out = out;
	}
}
