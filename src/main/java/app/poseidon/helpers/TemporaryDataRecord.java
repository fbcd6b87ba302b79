/*
 * Pairs a long Time with an int Value in public, mutable fields.
 */
package app.poseidon.helpers;

public class TemporaryDataRecord
	{
	public long Time;
	public int Value;
	public TemporaryDataRecord(long time, int value)
		{
		Time = time;
		Value = value;
		}
	}
