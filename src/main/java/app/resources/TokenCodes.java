/*
 * Holds integer token codes, which repeat across names, and four tag strings.
 */
package app.resources;

public interface TokenCodes
{

	/**
	 * token1 and token2 are both 0x00; token3 through token16 count up by one to 0x0E.
	 */
	int token1 = 0x00;
	int token2 = 0x00;
	int token3 = 0x01;
	int token4 = 0x02;
	int token5 = 0x03;
	int token6 = 0x04;
	int token7 = 0x05;
	int token8 = 0x06;
	int token9 = 0x07;
	int token10 = 0x08;
	int token11 = 0x09;
	int token12 = 0x0A;
	int token13 = 0x0B;
	int token14 = 0x0C;
	int token15 = 0x0D;
	int token16 = 0x0E;
	int token17 = 0x01;
	int token18 = 0x00;
	int token19 = 0x0A;
	int token20 = 0x02;
	int token21 = 0x1B;
	int token22 = 0x1C;
	int token23 = 0x1D;
	int token24 = 0x1E;
	int token25 = 0x1F;
	int token26 = 0x21;
	int token27 = 0x28;
	int token28 = 0x29;
	int token29 = 0x03;
	int token30 = 0x00;
	int token31 = 0x01;
	int token32 = 0x04;
	int token33 = 0x1D;
	int token34 = 0x1E;
	int token35 = 0x37;
	int token36 = 0x38;
	int token37 = 0x4D;
	int token38 = 0x05;
	int token39 = 0x06;

	/**
	 * These three tags hold the same literal "<0>", so they are equal by equals and, as interned
	 * constants, by ==.
	 */
	String tagEmptyText = "<0>";
	String tagClose = "<0>";
	String tagOpen = "<0>";
	String tagPlaceholder = "<1>";
}
