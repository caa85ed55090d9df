/*
 * Holds two slot codes; slotB sits ten above slotA, which is zero.
 */
package app.resources;

public interface SlotCodes
{

	int slotA = 0x00;
	int slotB = 0x0A;
}
