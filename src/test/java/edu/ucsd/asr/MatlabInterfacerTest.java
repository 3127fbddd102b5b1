package edu.ucsd.asr;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatlabInterfacerTest
{
	/** A vector and a matrix sent, commands run on them, and the results read back column-major. */
	@Test
	public void engineComputesOnSentArrays()
	{
		MatlabInterfacer.sendArray(new double[] {1, 2, 3, 4, 5, 6}, "v");
		MatlabInterfacer.sendCommand("m=reshape(v,2,3)'; w=m(:)*2;");
		assertArrayEquals(new double[] {2, 6, 10, 4, 8, 12}, MatlabInterfacer.getVector("w"), 0);

		MatlabInterfacer.sendArray(new float[][] {{0.5f, 1}, {3, 4}}, "f");
		MatlabInterfacer.sendCommand("g=f(2,:)-f(1,:);");
		assertArrayEquals(new double[] {2.5, 3}, MatlabInterfacer.getVector("g"), 0);
	}

	/** An error in one command does not end the engine; an unknown variable can't be read back. */
	@Test
	public void errorsLeaveTheEngineRunning()
	{
		MatlabInterfacer.sendCommand("noSuchFunction(3)");
		MatlabInterfacer.sendCommand("z=normhist([1 2 2 3],3);");
		assertArrayEquals(new double[] {0.375, 0.75, 0.375}, MatlabInterfacer.getVector("z"), 1e-12);
		try
		{
			MatlabInterfacer.getVector("noSuchVariable");
			throw new AssertionError("no error for an unknown variable");
		}
		catch (Error e)
		{
			if (!e.getMessage().contains("noSuchVariable"))
			{
				throw e;
			}
		}
	}
}
