/*
 * Pairs a command code, PAGE or ZOOM, with an integer parameter that defaults to zero.
 */
package app.poseidon.helpers;

public class HistoryRecord
	{
	public int command;
	public int parameter;
	public static final int PAGE=0;
	public static final int ZOOM=1;

	public HistoryRecord(int cmd)
		{
		command=cmd;
		parameter=0;
		}
	public HistoryRecord(int cmd, int par)
		{
		command=cmd;
		parameter=par;
		}
	}
