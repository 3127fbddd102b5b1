package edu.ucsd.asr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Vector;

/**
 * Sends commands and arrays to a Matlab-language engine and reads variables back. The engine is
 * GNU Octave, started once as a child process on the first call and driven through its standard
 * input and output. Its packages image and statistics are loaded when installed, the folder
 * matlab/ found on the class path (stubs/matlab/ of the build) is put on its path, and figures are
 * made invisible, so no display is needed.
 */
public class MatlabInterfacer
{
	/** The engine's program, with the options that keep it quiet and free of a display. */
	private static final String[] m_strengineCommand = {"octave-cli", "--quiet", "--norc",
		"--no-history", "--no-window-system"};
	/** The line the engine prints after each command, so that its answer can be told apart. */
	private static final String m_strendMarker = "<<<MatlabInterfacer end of answer>>>";
	/** Starts every line of the engine that reports an error. */
	private static final String m_strerrorPrefix = "??? ";
	/** Ends each line sent to the engine. */
	private static final String m_strnewLine = "\n";

	private static Process m_process;
	private static BufferedWriter m_toEngine;
	private static BufferedReader m_fromEngine;

	/**
	 * Runs a command in the engine. Its answer is not printed, except an error message.
	 * @param command a Matlab command, e.g. "y=reshape(x,28,28);"
	 */
	public static synchronized void sendCommand(String command)
	{
		String[] answer = evaluate(command);
		for (int i = 0; i < answer.length; i++)
		{
			if (answer[i].startsWith(m_strerrorPrefix))
			{
				Print.dialog(answer[i]);
			}
		}
	}

	/**
	 * Runs a command in the engine and prints what the engine answers.
	 * @param command a Matlab command, e.g. "y=x(:,1:55)"
	 */
	public static synchronized void sendCommandAndPrint(String command)
	{
		String[] answer = evaluate(command);
		for (int i = 0; i < answer.length; i++)
		{
			Print.dialog(answer[i]);
		}
	}

	/**
	 * Defines a row vector in the engine.
	 * @param dvalues the values
	 * @param name the variable's name
	 */
	public static synchronized void sendArray(double[] dvalues, String name)
	{
		StringBuffer stringBuffer = new StringBuffer(name + "=[");
		appendRow(stringBuffer, dvalues);
		stringBuffer.append("];");
		sendLine(stringBuffer.toString());
	}

	/**
	 * Defines a row vector in the engine.
	 * @param fvalues the values
	 * @param name the variable's name
	 */
	public static synchronized void sendArray(float[] fvalues, String name)
	{
		sendArray(toDouble(fvalues), name);
	}

	/**
	 * Defines a matrix in the engine, one row of it per row of the array.
	 * @param fvalues the rows, all of the same length
	 * @param name the variable's name
	 */
	public static synchronized void sendArray(float[][] fvalues, String name)
	{
		StringBuffer stringBuffer = new StringBuffer(name + "=[");
		for (int i = 0; i < fvalues.length; i++)
		{
			if (i > 0)
			{
				// Inside the brackets a new line starts a new row.
				stringBuffer.append(m_strnewLine);
			}
			appendRow(stringBuffer, toDouble(fvalues[i]));
		}
		stringBuffer.append("];");
		sendLine(stringBuffer.toString());
	}

	/**
	 * Gives back a variable of the engine.
	 * @param name the variable's name
	 * @return its elements in column-major order (a matrix read column after column)
	 */
	public static synchronized double[] getVector(String name)
	{
		String[] answer = evaluate("fprintf('%d\\n',numel(" + name + "));fprintf('%.17g\\n',double(" + name + "(:)));");
		if (answer.length == 0 || answer[0].startsWith(m_strerrorPrefix))
		{
			End.throwError("Could not get the variable " + name + " from the engine: " +
				(answer.length == 0 ? "no answer" : answer[0]));
		}
		int nlength = Integer.parseInt(answer[0].trim());
		if (answer.length != nlength + 1)
		{
			End.throwError("The engine gave " + (answer.length - 1) + " values of " + name + " instead of " + nlength);
		}
		double[] dvalues = new double[nlength];
		for (int i = 0; i < nlength; i++)
		{
			dvalues[i] = parseNumber(answer[i + 1].trim());
		}
		return dvalues;
	}

	/**
	 * Plots the values against their index in a figure of the engine.
	 * @param nvalues the values
	 * @param title the figure's title
	 * @param nfigure the figure's number
	 */
	public static synchronized void plotArray(int[] nvalues, String title, int nfigure)
	{
		double[] dvalues = new double[nvalues.length];
		for (int i = 0; i < nvalues.length; i++)
		{
			dvalues[i] = nvalues[i];
		}
		sendArray(dvalues, "plotArrayValues");
		sendCommand("figure(" + nfigure + "); plot(plotArrayValues); title('" + title.replace("'", "''") + "');");
	}

	//--------------------------------------------------------------------------

	/** Runs a command inside try/catch (an error must not end the engine) and gives its answer. */
	private static String[] evaluate(String command)
	{
		String escaped = command.replace("'", "''");
		return sendLine("try, eval('" + escaped + "'); catch matlabInterfacerError, disp(['" +
			m_strerrorPrefix + "' matlabInterfacerError.message]); end");
	}

	/** Sends one line and gives the engine's answer, line by line, up to the end marker. */
	private static String[] sendLine(String line)
	{
		startEngineIfNecessary();
		Vector answer = new Vector();
		try
		{
			m_toEngine.write(line);
			m_toEngine.write(m_strnewLine + "disp('" + m_strendMarker + "'); fflush(stdout);" + m_strnewLine);
			m_toEngine.flush();
			String s;
			while ((s = m_fromEngine.readLine()) != null && !s.equals(m_strendMarker))
			{
				answer.addElement(s);
			}
			if (s == null)
			{
				End.throwError("The engine ended: " + answer);
			}
		}
		catch (IOException e)
		{
			End.throwError("Could not talk to the engine: " + e.getMessage());
		}
		String[] lines = new String[answer.size()];
		answer.copyInto(lines);
		return lines;
	}

	private static void startEngineIfNecessary()
	{
		if (m_process != null)
		{
			return;
		}
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(m_strengineCommand);
			// Messages on the engine's standard error come with its answer, in order.
			processBuilder.redirectErrorStream(true);
			m_process = processBuilder.start();
		}
		catch (IOException e)
		{
			End.throwError("Could not start the engine (GNU Octave, program " + m_strengineCommand[0] + "): " + e.getMessage());
		}
		m_toEngine = new BufferedWriter(new OutputStreamWriter(m_process.getOutputStream()));
		m_fromEngine = new BufferedReader(new InputStreamReader(m_process.getInputStream()));

		String setUp = "more off; warning('off','Octave:shadowed-function'); warning('off','Octave:gnuplot-graphics');" +
			" set(0,'defaultfigurevisible','off');" +
			" try, pkg load image; end; try, pkg load statistics; end;";
		String directory = getFunctionsDirectory();
		if (directory != null)
		{
			setUp += " addpath('" + directory.replace("'", "''") + "');";
		}
		sendLine(setUp);
	}

	/** The folder matlab/ on the class path, which holds the .m functions the programs call. */
	private static String getFunctionsDirectory()
	{
		URL url = MatlabInterfacer.class.getClassLoader().getResource("matlab/normhist.m");
		if (url == null || !url.getProtocol().equals("file"))
		{
			return null;
		}
		try
		{
			return new File(url.toURI()).getParent();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void appendRow(StringBuffer stringBuffer, double[] dvalues)
	{
		for (int i = 0; i < dvalues.length; i++)
		{
			if (i > 0)
			{
				stringBuffer.append(',');
			}
			stringBuffer.append(formatNumber(dvalues[i]));
		}
	}

	private static String formatNumber(double dvalue)
	{
		if (Double.isNaN(dvalue))
		{
			return "NaN";
		}
		if (Double.isInfinite(dvalue))
		{
			return dvalue > 0 ? "Inf" : "-Inf";
		}
		// Double.toString gives the shortest text that reads back as the same double.
		return Double.toString(dvalue);
	}

	private static double parseNumber(String s)
	{
		if (s.equals("Inf"))
		{
			return Double.POSITIVE_INFINITY;
		}
		if (s.equals("-Inf"))
		{
			return Double.NEGATIVE_INFINITY;
		}
		return Double.parseDouble(s);
	}

	private static double[] toDouble(float[] fvalues)
	{
		double[] dvalues = new double[fvalues.length];
		for (int i = 0; i < fvalues.length; i++)
		{
			dvalues[i] = fvalues[i];
		}
		return dvalues;
	}
}
