/*
 * Maps a downlink channel number to the radio band that contains it, for LTE, UMTS and GSM
 * separately. Each technology has a static table of Band entries keyed by band number, and each
 * lookup method scans its table for the first entry whose inclusive channel range holds the given
 * value. When no entry matches, the lookup returns a fresh Band with number 0, and callers can
 * detect that because no table uses 0 as a key. Band instances only hold values and answer range
 * checks.
 */
package ru.draritix.netmonitor.model;

import java.util.HashMap;

public class RfBand {
    /**
     * Each entry's key equals the Band's own number, and the ranges do not overlap, so HashMap
     * iteration order cannot change a lookup result. Values falling between ranges match nothing:
     * 600 belongs to band 2, but 599.5 lies past band 1's upper bound of 599 and below band 2's
     * lower bound.
     */
    public static HashMap<Integer,Band> LteBands = new HashMap<Integer,Band>(){{
        put(1, new Band(1, 2100, "2100", 0, 599));
        put(2, new Band(2, 1900, "1900 PCS", 600, 1199));
        put(3, new Band(3, 1800, "1800+", 1200, 1949));
        put(4, new Band(4, 2100, "AWS-1", 1950, 2399));
        put(5, new Band(5, 850, "850", 2400, 2649));
        put(6, new Band(6, 850, "UMTS only", 2650, 2749));
        put(7, new Band(7, 2600, "2600", 2750, 3449));
        put(8, new Band(8, 900, "900 GSM", 3450, 3799));
        put(9, new Band(9, 1800, "1800", 3800, 4149));
        put(10, new Band(10, 2100, "AWS-1+", 4150, 4749));
        put(11, new Band(11, 1500, "1500 Lower", 4750, 4949));
        put(12, new Band(12, 700, "700 a", 5010, 5179));
        put(13, new Band(13, 700, "700 c", 5180, 5279));
        put(14, new Band(14, 700, "700 PS", 5280, 5379));
        put(17, new Band(17, 700, "700 b", 5730, 5849));
        put(18, new Band(18, 800, "800 Lower", 5850, 5999));
        put(19, new Band(19, 800, "800 Upper", 6000, 6149));
        put(20, new Band(20, 800, "800 DD", 6150, 6449));
        put(21, new Band(21, 1500, "1500 Upper", 6450, 6599));
        put(22, new Band(22, 3500, "3500", 6600, 7399));
        put(23, new Band(23, 2000, "2000 S-band", 7500, 7699));
        put(24, new Band(24, 1600, "1600 L-band", 7700, 8039));
        put(25, new Band(25, 1900, "1900+", 8040, 8689));
        put(26, new Band(26, 850, "850+", 8690, 9039));
        put(27, new Band(27, 800, "800 SMR", 9040, 9209));
        put(28, new Band(28, 700, "700 APT", 9210, 9659));
        put(29, new Band(29, 700, "700 d", 9660, 9769));
        put(30, new Band(30, 2300, "2300 WCS", 9770, 9869));
        put(31, new Band(31, 450, "450", 9870, 9919));
        put(32, new Band(32, 1500, "1500 L-band", 9920, 10359));
        put(33, new Band(33, 1900, "TD 1900", 36000, 36199));
        put(34, new Band(34, 2000, "TD 2000", 36200, 36349));
        put(35, new Band(35, 1900, "TD PCS Lower", 36350, 36949));
        put(36, new Band(36, 1900, "TD PCS Upper", 36950, 37549));
        put(37, new Band(37, 1900, "TD PCS Center gap", 37550, 37749));
        put(38, new Band(38, 2600, "TD 2600", 37750, 38249));
        put(39, new Band(39, 1900, "TD 1900+", 38250, 38649));
        put(40, new Band(40, 2300, "TD 2300", 38650, 39649));
        put(41, new Band(41, 2500, "TD 2500", 39650, 41589));
        put(42, new Band(42, 3500, "TD 3500", 41590, 43589));
        put(43, new Band(43, 3700, "TD 3700", 43590, 45589));
        put(44, new Band(44, 700, "TD 700", 45590, 46589));
        put(45, new Band(45, 1500, "TD 1500", 46590, 46789));
        put(46, new Band(46, 5100, "TD Unlicensed", 46790, 54539));
        put(65, new Band(65, 2100, "2100+", 65536, 66435));
        put(66, new Band(66, 2100, "AWS-3", 66436, 67335));
        put(67, new Band(67, 700, "700 EU", 67336, 67535));
        put(68, new Band(68, 700, "700 ME", 67536, 67835));
        put(69, new Band(69, 2500, "2500", 67836, 68335));
        put(70, new Band(70, 2000, "AWS-4", 68336, 68585));
    }};

    /**
     * The keys skip numbers, and the ranges do not follow key order: band 19 starts at 712 while
     * band 1 starts at 10562. The ranges still do not overlap, so at most one entry can match any
     * value.
     */
    public static HashMap<Integer,Band> UmtsBands = new HashMap<Integer,Band>(){{
        put(1, new Band(1, 2100, "2100", 10562, 10838));
        put(2, new Band(2, 1900, "1900 PCS", 9662, 9938));
        put(3, new Band(3, 1800, "1800 DCS", 1162, 1513));
        put(4, new Band(4, 2100, "AWS-1", 1537, 1738));
        put(5, new Band(5, 850, "850", 4357, 4458));
        put(7, new Band(7, 2600, "2600", 2237, 2563));
        put(8, new Band(8, 900, "900 GSM", 2937, 3088));
        put(9, new Band(9, 1800, "1800 Japan", 9237, 9387));
        put(10, new Band(10, 2100, "AWS-1+", 3112, 3388));
        put(11, new Band(11, 1500, "1500 Lower", 3712, 3787));
        put(12, new Band(12, 700, "700 a", 3842, 3903));
        put(13, new Band(13, 700, "700 c", 4017, 4043));
        put(14, new Band(14, 700, "700 PS", 4117, 4143));
        put(19, new Band(19, 800, "800 Japan", 712, 763));
        put(20, new Band(20, 800, "800 DD", 4512, 4638));
        put(21, new Band(21, 1500, "1500 Upper", 862, 912));
        put(22, new Band(22, 3500, "3500", 4662, 5038));
        put(25, new Band(25, 1900, "1900+", 5112, 5413));
        put(26, new Band(26, 850, "850+", 5762, 5913));
        put(32, new Band(32, 1500, "1500 L-band", 6617, 6813));
        put(34, new Band(34, 2000, "TD 2000", 10050, 10125));
        put(38, new Band(38, 2600, "TD 2600", 12850, 13100));
        put(40, new Band(40, 2300, "TD 2300", 11500, 12000));
    }};

    /**
     * Keys 1 to 7 are this table's own numbering, matched by each Band's number. Entries 4 and 5
     * share the name "900" but cover 1..124 and 955..1023, so the name alone does not identify an
     * entry.
     */
    public static HashMap<Integer,Band> GsmBands = new HashMap<Integer,Band>(){{
        put(1, new Band(1, 450, "450", 259, 293));
        put(2, new Band(2, 480, "480", 306, 340));
        put(3, new Band(3, 850, "850", 128, 251));
        put(4, new Band(4, 900, "900", 1, 124));
        put(5, new Band(5, 900, "900", 955, 1023));
        put(6, new Band(6, 1800, "1800", 811, 885));
        put(7, new Band(7, 1900, "1900", 512, 810));
    }};

    /**
     * Scans every LTE entry with containsDlArfcn and returns the first match. For example, 1300
     * falls in 1200..1949 and yields band 3. The cost grows linearly with the table size, which is
     * fine for this many entries.
     */
    public static Band getLteBandFromArfcn(double arfcn) {
        for(Band band : LteBands.values()) {
            if(band.containsDlArfcn(arfcn)) {
                return band;
            }
        }
        //не нашли - вернем дефолтный
        return new Band(0, 0, "", 0, 0);
    }

    /**
     * Works like the LTE lookup but over the UMTS table. For example, 10700 lies in 10562..10838
     * and yields band 1, whereas the LTE table would treat the same value as band 32.
     */
    public static Band getUmtsBandFromArfcn(double arfcn) {
        for(Band band : UmtsBands.values()) {
            if(band.containsDlArfcn(arfcn)) {
                return band;
            }
        }
        //не нашли - вернем дефолтный
        return new Band(0, 0, "", 0, 0);
    }

    /**
     * Works like the other lookups but over the GSM table. Because the lowest bound is 1, an input
     * of 0 matches nothing and returns the zero-numbered default.
     */
    public static Band getGsmBandFromArfcn(double arfcn) {
        for(Band band : GsmBands.values()) {
            if(band.containsDlArfcn(arfcn)) {
                return band;
            }
        }
        //не нашли - вернем дефолтный
        return new Band(0, 0, "", 0, 0);
    }

    /**
     * Holds one band's number, nominal frequency, display name and channel bounds. Its fields are
     * private and have no setters, so an instance's values do not change after construction.
     */
    public static class Band {
        private int band;
        private int freqBand;
        private String bandName;
        private int dl_arfcn_lower_bound;
        private int dl_arfcn_upper_bound;

        /**
         * The constructor is package-private, so only code in this package can build entries, such
         * as the static tables and the not-found defaults.
         */
        Band(int band, int freqBand, String bandName, int dl_arfcn_lower_bound, int dl_arfcn_upper_bound) {
            this.band = band;
            this.freqBand = freqBand;
            this.bandName = bandName;
            this.dl_arfcn_lower_bound = dl_arfcn_lower_bound;
            this.dl_arfcn_upper_bound = dl_arfcn_upper_bound;
        }

        /**
         * Both bounds are inclusive, and the int bounds widen to double for the comparison. For
         * the range 1200..1949, both 1200 and 1949.0 match, but 1949.5 does not.
         */
        public boolean containsDlArfcn(double arfcn) {
            return arfcn >= dl_arfcn_lower_bound && arfcn <= dl_arfcn_upper_bound;
        }

        public int getBand() {
            return band;
        }

        public int getFreqBand() {
            return freqBand;
        }

        public String getBandName() {
            return bandName;
        }

        public int getDl_arfcn_lower_bound() {
            return dl_arfcn_lower_bound;
        }

        public int getDl_arfcn_upper_bound() {
            return dl_arfcn_upper_bound;
        }
    }
}
