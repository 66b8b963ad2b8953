/*
 * Holds one event of a unit: its time value, location text, name and attributes.
 */
package ru.teltezo.clientuts;

public final class ModelEvent
{
	public int    time;
	public String ll;
	public String event;
    public String attrs;

	public ModelEvent(int time, String latlng, String event_name, String event_attrs)
	{
		this.time  = time;
		this.ll    = latlng;
		this.event = event_name;
		this.attrs = event_attrs;

	}
}
