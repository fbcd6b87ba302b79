/*
 * Three possible outcomes, rtNone, rtExit or rtRefresh, with no attached behaviour.
 */
package app.poseidon.helpers;

public enum rtResult
	{
	rtNone,
	rtExit,
	rtRefresh
	}
