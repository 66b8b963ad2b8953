/*
 * Holds one alert: its time value, location text, title and event name.
 */
package ru.teltezo.clientuts;

public class ModelAlert
{
	public String title;
	public String ll;
	public String event;
	public int time;

	public ModelAlert(int time, String ll, String title, String event)
	{
		this.time  = time;
		this.ll    = ll;
		this.title = title;
		this.event = event;
	}
}
