/*
 * Holds two integer limit constants; limitA is seven above limitB.
 */
package app.resources;

public interface LimitCodes
{

	int limitA = 42;
	int limitB = 35;
}
