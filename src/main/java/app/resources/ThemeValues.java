/*
 * Holds many integer constants and two string schemes as implicitly public static final fields. As
 * compile-time constants, their values are copied into each class that uses them, so a change
 * needs those classes recompiled. Values repeat freely across names.
 */
package app.resources;

public interface ThemeValues
{

	int theme1 = -1;
	int theme2 = 1;
	int theme3 = 2;
	int theme4 = 3;
	int theme5 = 4;
	int theme6 = 5;
	int theme7 = 6;
	int theme8 = 7;
	int theme9 = 8;
	int theme10 = 9;
	int theme11 = 10;
	int theme12 = 11;
	int theme13 = 21;
	/**
	 * spynetScheme is a bare word with no separator, unlike smsScheme further down, which already
	 * ends in "://".
	 */
	String spynetScheme = "spynet";
	int theme14 = 12;
	/**
	 * theme15 through theme38 are mostly large negative ints; theme19, theme21 and theme24 share
	 * one value, so they compare equal.
	 */
	int theme15 = -870346201;
	int theme16 = -867911129;
	int theme17 = -872398078;
	int theme18 = -855638017;
	int theme19 = -860291154;
	int theme20 = -16711774;
	int theme21 = -860291154;
	int theme22 = -871280362;
	int theme23 = -872361215;
	int theme24 = -860291154;
	int theme25 = -855703662;
	int theme26 = -855679137;
	int theme27 = -855703552;
	int theme28 = -872379576;
	int theme29 = -861274112;
	int theme30 = -872415232;
	int theme31 = 1174470418;
	int theme32 = -15438051;
	int theme33 = -16732433;
	int theme34 = -16764160;
	int theme35 = -3240138;
	int theme36 = -5984;
	int theme37 = -15575529;
	int theme38 = -9605633;
	/**
	 * Hex literals above Integer.MAX_VALUE wrap to negative ints, so theme39 equals -65536 and
	 * theme41 is also negative; theme40 equals theme1.
	 */
	int theme39 = 0xFFFF0000;
	int theme40 = -1;
	int theme41 = 0xFFEE0000;
	int theme42 = 1234;
	String smsScheme = "sms://";
	/**
	 * theme45 through theme60 run consecutively from 0 to 15, and theme61 then repeats 13, the
	 * value of theme58.
	 */
	int theme43 = 0;
	int theme44 = 2;
	int theme45 = 0;
	int theme46 = 1;
	int theme47 = 2;
	int theme48 = 3;
	int theme49 = 4;
	int theme50 = 5;
	int theme51 = 6;
	int theme52 = 7;
	int theme53 = 8;
	int theme54 = 9;
	int theme55 = 10;
	int theme56 = 11;
	int theme57 = 12;
	int theme58 = 13;
	int theme59 = 14;
	int theme60 = 15;
	int theme61 = 13;
	int theme62 = 3;
	int theme63 = 2;
	int theme64 = 3;
	int theme65 = 100;
	int theme66 = 2;
	int theme67 = 40;
	int theme68 = 3000;
	int theme69 = 6;
	int theme70 = 4;
	int theme71 = 3;
	int theme72 = 8;
	int theme73 = 12;
	int theme74 = 6;
	int theme75 = 2;
	int theme76 = 44;
	int theme77 = 20;
	int theme78 = 12;
	int theme79 = 0;
	int theme80 = 3;
	int theme81 = 6;
	int theme82 = 170;
	int theme83 = 5;
	int theme84 = 100;
	int theme85 = 3;
	int theme86 = 7;
	int theme87 = 75;
	int theme88 = 5;
	int theme89 = 7;
	int theme90 = 9;
	int theme91 = 55;
	int theme92 = 20;
	int theme93 = 9;
	int theme94 = 6;
	int theme95 = 4;
	int theme96 = 33;
	int theme97 = 66;
	int theme98 = 100;
	int theme99 = 5;
	int theme100 = 10;
	int theme101 = -1;
	int theme102 = 5;
	int theme103 = 20;
	int theme104 = 1;
	int theme105 = 30;
	int theme106 = 50;
	int theme107 = 1;
	int theme108 = 40;
	int theme109 = 60;
	int theme110 = 4;
	int theme111 = 6;
	int theme112 = 10;
	int theme113 = 20;
	int theme114 = 10;
	int theme115 = 20;
	int theme116 = 4;
	int theme117 = 3;
	int theme118 = 20;
	int theme119 = 8;
	int theme120 = 4;
	int theme121 = 0;
	int theme122 = 1;
	int theme123 = 2;
	int theme124 = 3;
	int theme125 = 6;
	int theme126 = 20;
	int theme127 = 5;
	int theme128 = 5;
	int theme129 = 0;
	int theme130 = 1;
	int theme131 = 3;
	int theme132 = 4;
	int theme133 = 6;
	/**
	 * theme134 is 999, far above its neighbours, which stay between 0 and 23.
	 */
	int theme134 = 999;
	int theme135 = 8;
	int theme136 = 9;
	int theme137 = 20;
	int theme138 = 21;
	int theme139 = 11;
	int theme140 = 22;
	int theme141 = 23;
	/**
	 * theme142 through theme152 count 0 to 10 in order, after which theme153 drops back to 3.
	 */
	int theme142 = 0;
	int theme143 = 1;
	int theme144 = 2;
	int theme145 = 3;
	int theme146 = 4;
	int theme147 = 5;
	int theme148 = 6;
	int theme149 = 7;
	int theme150 = 8;
	int theme151 = 9;
	int theme152 = 10;
	int theme153 = 3;
	int theme154 = 7;
	int theme155 = 8;
	int theme156 = 9;
	int theme157 = 11;
	int theme158 = 12;
}
