/*
 * Defines three consecutive mode codes, running 0 to 2.
 */
package app.resources;

public interface ModeCodes
{

	int modeA = 0x00;
	int modeB = 0x01;
	int modeC = 0x02;
}
