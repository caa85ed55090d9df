/*
 * Holds integer action codes as interface constants, rising from 0x00 to 0x1E but skipping 0x02
 * and 0x11 to 0x18.
 */
package app.resources;

public interface ActionCodes
{

	/**
	 * action1 and action2 share 0x00, so one switch cannot list both as cases.
	 */
	int action1 = 0x00;
	int action2 = 0x00;
	int action3 = 0x01;
	int action4 = 0x03;
	int action5 = 0x04;
	int action6 = 0x05;
	int action7 = 0x06;
	int action8 = 0x07;
	int action9 = 0x08;
	int action10 = 0x09;
	int action11 = 0x0A;
	int action12 = 0x0B;
	int action13 = 0x0C;
	int action14 = 0x0D;
	int action15 = 0x0E;
	int action16 = 0x0F;
	int action17 = 0x10;
	int action18 = 0x19;
	int action19 = 0x1A;
	int action20 = 0x1B;
	int action21 = 0x1C;
	int action22 = 0x1D;
	int action23 = 0x1E;
}
