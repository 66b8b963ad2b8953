/*
 * Holds one tracked unit as a set of public fields, with a few values normalised in the
 * constructor. Units sort by title, ignoring case.
 */
package ru.teltezo.clientuts;

public final class ModelUnit  implements Comparable<ModelUnit>
{
	public int    ident;
	public String title;
    public String device_type;
	public String comment;
	public String icon_type;
    public int    timestamp;
    public String position;
    public String footprint;
    public String online;
    public String lock;
    public String ignition;
    public String speed;

    private final static String LOCK      = Character.toString('\u26d4');
    private final static String IGNITION  = Character.toString('\u23e9');

	public ModelUnit(int ident, String title, String device_type, String comment, String icon_type, int timestamp, String position, String footprint, String online, String lock, String ignition, String speed)
	{
		this.ident     = ident;
		this.title     = title;
        this.device_type = device_type;
		this.comment   = comment;
        this.icon_type = icon_type;
        // The icon type is cut at its first underscore, e.g. "car_red" becomes "car"; a leading
        // underscore (index 0) leaves it unchanged, and icon_type must be non-null.
        int index = this.icon_type.indexOf('_');
        if(index > 0)
            this.icon_type = this.icon_type.substring(0, index);
        this.timestamp = timestamp;
        this.position  = position;
        this.footprint = footprint;
        this.online    = online;
        this.lock      = lock;
        this.ignition  = ignition;
        this.speed     = speed;

        // Only the local parameter is replaced; the speed field keeps the value that was passed,
        // null included.
        if(speed == null)
            speed = "";
        // The stored comment ends up as the speed text, not the comment argument.
        this.comment = speed;

        // With no speed text and a non-null ignition, the comment reads "0 km/h"; with both null
        // it is "".
        if(speed.equals("") && this.ignition != null)
            this.comment = "0 km/h";
    }

	@Override
	public final int compareTo(ModelUnit obj)
	{
		// The test fails only for a null argument, which then compares as equal.
		if(obj instanceof ModelUnit)
		{
			// Titles are compared in lower case, so "bus" sorts before "Car"; both titles must be
			// non-null.
			final String o_title = obj.title.toLowerCase();
			final String t_title = this.title.toLowerCase();
			return (t_title.compareTo(o_title));
		}
		return (0);
	}
}
