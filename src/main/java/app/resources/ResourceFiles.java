/*
 * Collects four resource file names as bare names with no directory part.
 */
package app.resources;

public interface ResourceFiles
{

	String langFile      = "lang.dat";
	String imagesFile    = "images.dat";
	String dataFile      = "data.dat";
	String missionsFile  = "missions.dat";
}
