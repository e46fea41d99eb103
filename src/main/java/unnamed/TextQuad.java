/*
 * Plain holder of four public, mutable strings, each initially null.
 */
package unnamed;

final class TextQuad
{
	public String primary;

	public String secondary;

	public String tertiary;

	public String quaternary;
}
