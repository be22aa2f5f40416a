/*
 * Computes, for a non-negative long below 2^32, the integer whose square lies nearest it, using a
 * 256-entry table of scaled roots and a correction step. isqrt shifts y down until it indexes the
 * table and rescales the entry into a guess. Below 2^16 that guess goes straight to nearestRoot;
 * from 2^16 one Newton step refines it, and from 2^24 two steps do. nearestRoot then moves the
 * guess by at most one, and negative input returns -1.
 */
package com.cylazo.game;

// 整数开根

public final class IntSqrt {

    /**
     * Entry i is 16 times the square root of i, rounded down: entry 2 is 22, entry 4 is 32 and
     * entry 16 is 64; entry 0 keeps Java's default of 0.
     */
    private static final int[] sqrtTable = new int[256];

    static {
        // The table is filled once when the class loads; isqrt only reads it.
        sqrtTable[1] = 16;
        sqrtTable[2] = 22;
        sqrtTable[3] = 27;
        sqrtTable[4] = 32;
        sqrtTable[5] = 35;
        sqrtTable[6] = 39;
        sqrtTable[7] = 42;
        sqrtTable[8] = 45;
        sqrtTable[9] = 48;
        sqrtTable[10] = 50;
        sqrtTable[11] = 53;
        sqrtTable[12] = 55;
        sqrtTable[13] = 57;
        sqrtTable[14] = 59;
        sqrtTable[15] = 61;
        sqrtTable[16] = 64;
        sqrtTable[17] = 65;
        sqrtTable[18] = 67;
        sqrtTable[19] = 69;
        sqrtTable[20] = 71;
        sqrtTable[21] = 73;
        sqrtTable[22] = 75;
        sqrtTable[23] = 76;
        sqrtTable[24] = 78;
        sqrtTable[25] = 80;
        sqrtTable[26] = 81;
        sqrtTable[27] = 83;
        sqrtTable[28] = 84;
        sqrtTable[29] = 86;
        sqrtTable[30] = 87;
        sqrtTable[31] = 89;
        sqrtTable[32] = 90;
        sqrtTable[33] = 91;
        sqrtTable[34] = 93;
        sqrtTable[35] = 94;
        sqrtTable[36] = 96;
        sqrtTable[37] = 97;
        sqrtTable[38] = 98;
        sqrtTable[39] = 99;
        sqrtTable[40] = 101;
        sqrtTable[41] = 102;
        sqrtTable[42] = 103;
        sqrtTable[43] = 104;
        sqrtTable[44] = 106;
        sqrtTable[45] = 107;
        sqrtTable[46] = 108;
        sqrtTable[47] = 109;
        sqrtTable[48] = 110;
        sqrtTable[49] = 112;
        sqrtTable[50] = 113;
        sqrtTable[51] = 114;
        sqrtTable[52] = 115;
        sqrtTable[53] = 116;
        sqrtTable[54] = 117;
        sqrtTable[55] = 118;
        sqrtTable[56] = 119;
        sqrtTable[57] = 120;
        sqrtTable[58] = 121;
        sqrtTable[59] = 122;
        sqrtTable[60] = 123;
        sqrtTable[61] = 124;
        sqrtTable[62] = 125;
        sqrtTable[63] = 126;
        sqrtTable[64] = 128;
        sqrtTable[65] = 128;
        sqrtTable[66] = 129;
        sqrtTable[67] = 130;
        sqrtTable[68] = 131;
        sqrtTable[69] = 132;
        sqrtTable[70] = 133;
        sqrtTable[71] = 134;
        sqrtTable[72] = 135;
        sqrtTable[73] = 136;
        sqrtTable[74] = 137;
        sqrtTable[75] = 138;
        sqrtTable[76] = 139;
        sqrtTable[77] = 140;
        sqrtTable[78] = 141;
        sqrtTable[79] = 142;
        sqrtTable[80] = 143;
        sqrtTable[81] = 144;
        sqrtTable[82] = 144;
        sqrtTable[83] = 145;
        sqrtTable[84] = 146;
        sqrtTable[85] = 147;
        sqrtTable[86] = 148;
        sqrtTable[87] = 149;
        sqrtTable[88] = 150;
        sqrtTable[89] = 150;
        sqrtTable[90] = 151;
        sqrtTable[91] = 152;
        sqrtTable[92] = 153;
        sqrtTable[93] = 154;
        sqrtTable[94] = 155;
        sqrtTable[95] = 155;
        sqrtTable[96] = 156;
        sqrtTable[97] = 157;
        sqrtTable[98] = 158;
        sqrtTable[99] = 159;
        sqrtTable[100] = 160;
        sqrtTable[101] = 160;
        sqrtTable[102] = 161;
        sqrtTable[103] = 162;
        sqrtTable[104] = 163;
        sqrtTable[105] = 163;
        sqrtTable[106] = 164;
        sqrtTable[107] = 165;
        sqrtTable[108] = 166;
        sqrtTable[109] = 167;
        sqrtTable[110] = 167;
        sqrtTable[111] = 168;
        sqrtTable[112] = 169;
        sqrtTable[113] = 170;
        sqrtTable[114] = 170;
        sqrtTable[115] = 171;
        sqrtTable[116] = 172;
        sqrtTable[117] = 173;
        sqrtTable[118] = 173;
        sqrtTable[119] = 174;
        sqrtTable[120] = 175;
        sqrtTable[121] = 176;
        sqrtTable[122] = 176;
        sqrtTable[123] = 177;
        sqrtTable[124] = 178;
        sqrtTable[125] = 178;
        sqrtTable[126] = 179;
        sqrtTable[127] = 180;
        sqrtTable[128] = 181;
        sqrtTable[129] = 181;
        sqrtTable[130] = 182;
        sqrtTable[131] = 183;
        sqrtTable[132] = 183;
        sqrtTable[133] = 184;
        sqrtTable[134] = 185;
        sqrtTable[135] = 185;
        sqrtTable[136] = 186;
        sqrtTable[137] = 187;
        sqrtTable[138] = 187;
        sqrtTable[139] = 188;
        sqrtTable[140] = 189;
        sqrtTable[141] = 189;
        sqrtTable[142] = 190;
        sqrtTable[143] = 191;
        sqrtTable[144] = 192;
        sqrtTable[145] = 192;
        sqrtTable[146] = 193;
        sqrtTable[147] = 193;
        sqrtTable[148] = 194;
        sqrtTable[149] = 195;
        sqrtTable[150] = 195;
        sqrtTable[151] = 196;
        sqrtTable[152] = 197;
        sqrtTable[153] = 197;
        sqrtTable[154] = 198;
        sqrtTable[155] = 199;
        sqrtTable[156] = 199;
        sqrtTable[157] = 200;
        sqrtTable[158] = 201;
        sqrtTable[159] = 201;
        sqrtTable[160] = 202;
        sqrtTable[161] = 203;
        sqrtTable[162] = 203;
        sqrtTable[163] = 204;
        sqrtTable[164] = 204;
        sqrtTable[165] = 205;
        sqrtTable[166] = 206;
        sqrtTable[167] = 206;
        sqrtTable[168] = 207;
        sqrtTable[169] = 208;
        sqrtTable[170] = 208;
        sqrtTable[171] = 209;
        sqrtTable[172] = 209;
        sqrtTable[173] = 210;
        sqrtTable[174] = 211;
        sqrtTable[175] = 211;
        sqrtTable[176] = 212;
        sqrtTable[177] = 212;
        sqrtTable[178] = 213;
        sqrtTable[179] = 214;
        sqrtTable[180] = 214;
        sqrtTable[181] = 215;
        sqrtTable[182] = 215;
        sqrtTable[183] = 216;
        sqrtTable[184] = 217;
        sqrtTable[185] = 217;
        sqrtTable[186] = 218;
        sqrtTable[187] = 218;
        sqrtTable[188] = 219;
        sqrtTable[189] = 219;
        sqrtTable[190] = 220;
        sqrtTable[191] = 221;
        sqrtTable[192] = 221;
        sqrtTable[193] = 222;
        sqrtTable[194] = 222;
        sqrtTable[195] = 223;
        sqrtTable[196] = 224;
        sqrtTable[197] = 224;
        sqrtTable[198] = 225;
        sqrtTable[199] = 225;
        sqrtTable[200] = 226;
        sqrtTable[201] = 226;
        sqrtTable[202] = 227;
        sqrtTable[203] = 227;
        sqrtTable[204] = 228;
        sqrtTable[205] = 229;
        sqrtTable[206] = 229;
        sqrtTable[207] = 230;
        sqrtTable[208] = 230;
        sqrtTable[209] = 231;
        sqrtTable[210] = 231;
        sqrtTable[211] = 232;
        sqrtTable[212] = 232;
        sqrtTable[213] = 233;
        sqrtTable[214] = 234;
        sqrtTable[215] = 234;
        sqrtTable[216] = 235;
        sqrtTable[217] = 235;
        sqrtTable[218] = 236;
        sqrtTable[219] = 236;
        sqrtTable[220] = 237;
        sqrtTable[221] = 237;
        sqrtTable[222] = 238;
        sqrtTable[223] = 238;
        sqrtTable[224] = 239;
        sqrtTable[225] = 240;
        sqrtTable[226] = 240;
        sqrtTable[227] = 241;
        sqrtTable[228] = 241;
        sqrtTable[229] = 242;
        sqrtTable[230] = 242;
        sqrtTable[231] = 243;
        sqrtTable[232] = 243;
        sqrtTable[233] = 244;
        sqrtTable[234] = 244;
        sqrtTable[235] = 245;
        sqrtTable[236] = 245;
        sqrtTable[237] = 246;
        sqrtTable[238] = 246;
        sqrtTable[239] = 247;
        sqrtTable[240] = 247;
        sqrtTable[241] = 248;
        sqrtTable[242] = 248;
        sqrtTable[243] = 249;
        sqrtTable[244] = 249;
        sqrtTable[245] = 250;
        sqrtTable[246] = 250;
        sqrtTable[247] = 251;
        sqrtTable[248] = 251;
        sqrtTable[249] = 252;
        sqrtTable[250] = 252;
        sqrtTable[251] = 253;
        sqrtTable[252] = 253;
        sqrtTable[253] = 254;
        sqrtTable[254] = 254;
        sqrtTable[255] = 255;
    }

    static long isqrt(long y) {
        long v;
        // Each branch shifts y right by an even count 2k so the index falls within 0 to 255, then
        // shifts the entry by k - 4, which removes the table's factor of 16. For example, y >> 24
        // pairs with << 8, and y >> 2 pairs with >> 3.
        if (y >= 65536L) {
            if (y >= 16777216L) {
                if (y >= 268435456L) {
                    // The top branch reads index y >> 24, so y must stay below 2^32 for the index
                    // to fit the table.
                    if (y >= 1073741824L) {
                        // Example: y = 2,000,000,000 reads index 119 and entry 174, so v = 44544;
                        // the two steps give 44722 and then 44721, which nearestRoot keeps.
                        v = sqrtTable[(int) (y >> 24)] << 8;
                        // One Newton step: + binds tighter than >>, so this is (y / v + v + 1) >>
                        // 1, the midpoint of v and y / v rounded up.
                        v = y / v + (v + 1L) >> 1;
                        return nearestRoot(y, y / v + (v + 1L) >> 1);
                    } else {
                        v = sqrtTable[(int) (y >> 22)] << 7;
                    }
                } else if (y >= 67108864L) {
                    v = sqrtTable[(int) (y >> 20)] << 6;
                } else {
                    v = sqrtTable[(int) (y >> 18)] << 5;
                }
                // Inputs from 2^24 up to 2^30 also get two steps; inputs from 2^16 below 2^24 get
                // the single step at the return below.
                v = y / v + (v + 1L) >> 1;
                return nearestRoot(y, y / v + (v + 1L) >> 1);
            } else if (y >= 1048576L) {
                if (y >= 4194304L) {
                    // Example: y = 5,000,000 reads index 76 and entry 139, so v = 2224; one step
                    // gives (2248 + 2224 + 1) >> 1 = 2236, which nearestRoot keeps.
                    v = (long) sqrtTable[(int) (y >> 16)] << 4;
                } else {
                    v = (long) sqrtTable[(int) (y >> 14)] << 3;
                }
            } else if (y >= 262144L) {
                v = (long) sqrtTable[(int) (y >> 12)] << 2;
            } else {
                v = (long) sqrtTable[(int) (y >> 10)] << 1;
            }
            // Example: y = 1,000,000 reads index 244 and entry 249, so v = 996; y / v is 1004, and
            // (1004 + 996 + 1) >> 1 = 1000, the exact root.
            return nearestRoot(y, y / v + (v + 1L) >> 1);
        }
        if (y >= 256L) {
            if (y >= 4096L) {
                if (y >= 16384L) {
                    // Below 2^16 no division is done; the table entry scaled to the range goes
                    // straight to nearestRoot. Here sqrt(y) is 16 * sqrt(y >> 8), which is the
                    // entry itself.
                    v = sqrtTable[(int) (y >> 8)] + 1;
                } else {
                    // Example: y = 10000 reads index 156, and (199 >> 1) + 1 = 100, which
                    // nearestRoot keeps.
                    v = (sqrtTable[(int) (y >> 6)] >> 1) + 1;
                }
            } else if (y >= 1024L) {
                // Example: y = 2000 reads index 125, and (178 >> 2) + 1 = 45; 45² = 2025 is 25
                // away while 44² = 1936 is 64 away, so nearestRoot keeps 45.
                v = (sqrtTable[(int) (y >> 4)] >> 2) + 1;
            } else {
                // Example: y = 300 reads index 75, and (138 >> 3) + 1 = 18; 17² = 289 is nearer
                // than 18² = 324, so nearestRoot steps down to 17.
                v = (sqrtTable[(int) (y >> 2)] >> 3) + 1;
            }
            // nearestRoot brings a guess that is one above the answer back down, as in the y = 300
            // case.
            return nearestRoot(y, v);
        } else if (y >= 0L) {
            // y = 0 gives v = 0, and nearestRoot keeps 0 because neither neighbour is closer.
            return nearestRoot(y, sqrtTable[(int) y] >> 4);
        } else {
            // No other path returns a negative value, so -1 marks input without a real root.
            return -1L;
        }
    }

    /**
     * Moves v by at most one toward the integer whose square is nearest y, so v must already be
     * within one of the answer. dist, distBelow and distAbove are the distances of v², (v-1)² and
     * (v+1)² from y; (v-1)² expands to v² - 2v + 1. On a tie v is kept. Example: y = 8, v = 2 gives
     * dist = 4, distBelow = 7, distAbove = 1, so 3 is returned.
     */
    private static long nearestRoot(long y, long v) {
        // For y below 2^32, v stays near 2^16 or less, so v * v and the sums below fit in a long.
        long vSquared = v * v;
        long dist = vSquared - y;
        if (dist < 0L) {
            dist = -dist;
        }

        long twoV = v << 1;

        long distBelow = y - vSquared + twoV - 1L;
        // Taken as an absolute value because (v-1)² can fall on either side of y.
        if (distBelow < 0L) {
            distBelow = -distBelow;
        }

        // Left signed: if (v+1)² is still below y it goes negative, which is below dist and still
        // moves v up.
        long distAbove = vSquared + twoV + 1L - y;

        // If v-1 is nearer than v, the answer is v-1 unless v+1 is strictly nearer still;
        // otherwise v+1 is taken only when it is strictly nearer than v.
        if (dist > distBelow) {
            if (distBelow > distAbove) {
                return ++v;
            }
            return --v;
        } else if (dist > distAbove) {
            return ++v;
        }
        return v;
    }
}
