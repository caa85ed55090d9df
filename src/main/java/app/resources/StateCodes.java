/*
 * Holds integer state constants whose values repeat across names, so a switch cannot use two equal
 * ones as separate cases.
 */
package app.resources;

public interface StateCodes
{

	int state1 = 0xB0;
	int state2 = 0xDC;
	int state3 = 0x00;
	int state4 = 0x01;
	int state5 = 0x02;
	/**
	 * state6 is the only negative value here.
	 */
	int state6 = -1;
	int state7 = 0x02;
	int state8 = 0x00;
	/**
	 * state9 through state13 are distinct powers of two, so they combine with | without overlap.
	 */
	int state9 = 0x01;
	int state10 = 0x02;
	int state11 = 0x04;
	int state12 = 0x08;
	int state13 = 0x10;
	int state14 = 0x00;
	int state15 = 0x01;
	int state16 = 0x00;
	int state17 = 0x01;
	int state18 = 0x02;
	int state19 = 0x64;
	int state20 = 0x00;
	int state21 = 0x01;
	int state22 = 0x02;
	int state23 = 0x04;
	int state24 = 0x2C;
	int state25 = 0x37;
	int state26 = 0x08;
	int state27 = 0x05;
	int state28 = 0x06;
}
