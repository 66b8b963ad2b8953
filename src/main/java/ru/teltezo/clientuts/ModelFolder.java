/*
 * Pairs a folder's numeric id with its display title.
 */
package ru.teltezo.clientuts;

public final class ModelFolder
{
	public int    ident;
	public String title;

	public ModelFolder(int ident, String title)
	{
		this.ident = ident;
		this.title = title;
	}
}
