package unnamed;

// ========================================================================
// SECTION: RESOURCES (binary resource layout)
// ========================================================================

/**
 * Resource file path and sprite descriptor offsets within it.
 */
public final class ResourceLayout extends LayoutBase {

    public final void loadOffsets() {
        dataFile = "/1.bin";
        sprite14 = 7 * 2;
        sprite28 = 14 * 2;
        sprite42 = 21 * 2;
        sprite56 = 28 * 2;
        sprite70 = 35 * 2;
        sprite84 = 42 * 2;
        sprite112 = 56 * 2;
        sprite140 = 70 * 2;
        sprite154 = 77 * 2;
        sprite168 = 84 * 2;
        sprite182 = 91 * 2;
        sprite210 = 105 * 2;
        sprite252 = 126 * 2;
        sprite266 = 133 * 2;
        sprite280 = 140 * 2;
        sprite322 = 161 * 2;
        sprite336 = 168 * 2;
        sprite364 = 182 * 2;
        sprite378 = 189 * 2;
        sprite392 = 196 * 2;
        sprite406 = 203 * 2;
        sprite420 = 210 * 2;
        sprite434 = 217 * 2;
        sprite448 = 224 * 2;
        sprite462 = 231 * 2;
        sprite490 = 245 * 2;
        sprite504 = 252 * 2;
        sprite518 = 259 * 2;
        sprite532 = 266 * 2;
        sprite546 = 273 * 2;
        sprite560 = 280 * 2;
        sprite574 = 287 * 2;
        sprite588 = 294 * 2;
        sprite602 = 301 * 2;
        sprite644 = 322 * 2;
        sprite658 = 329 * 2;
        sprite672 = 336 * 2;
        sprite686 = 343 * 2;
        sprite700 = 350 * 2;
        sprite714 = 357 * 2;
        sprite728 = 364 * 2;
        sprite742 = 371 * 2;
        sprite756 = 378 * 2;
        sprite770 = 385 * 2;
        sprite784 = 392 * 2;
        sprite812 = 406 * 2;
        sprite840 = 420 * 2;
        sprite854 = 427 * 2;
        sprite868 = 434 * 2;
        sprite882 = 441 * 2;
        sprite896 = 448 * 2;
        sprite924 = 462 * 2;
        sprite938 = 469 * 2;
        sprite952 = 476 * 2;
        sprite966 = 483 * 2;
        sprite980 = 490 * 2;
        sprite1022 = 511 * 2;
        sprite1036 = 518 * 2;
        sprite1050 = 525 * 2;
        sprite1064 = 532 * 2;
        sprite1092 = 546 * 2;
        sprite1106 = 553 * 2;
        sprite1120 = 560 * 2;
        sprite1176 = 588 * 2;
        sprite1218 = 609 * 2;
        sprite1232 = 616 * 2;
        sprite1260 = 630 * 2;
        sprite1274 = 637 * 2;
        sprite1302 = 651 * 2;
        sprite1316 = 658 * 2;
        sprite1344 = 672 * 2;
        sprite1372 = 686 * 2;
        sprite1386 = 693 * 2;
        sprite1400 = 700 * 2;
        sprite1414 = 707 * 2;
        sprite1456 = 728 * 2;
        sprite1470 = 735 * 2;
        sprite1484 = 742 * 2;
        sprite1498 = 749 * 2;
        sprite1512 = 756 * 2;
        sprite1526 = 763 * 2;
        sprite1554 = 777 * 2;
        sprite1568 = 784 * 2;
        sprite1582 = 791 * 2;
        sprite1596 = 798 * 2;
        sprite1652 = 826 * 2;
        sprite1666 = 833 * 2;
        sprite1680 = 840 * 2;
        sprite1694 = 847 * 2;
        sprite1736 = 868 * 2;
        sprite1750 = 875 * 2;
        sprite1764 = 882 * 2;
        sprite1778 = 889 * 2;
        sprite1792 = 896 * 2;
        sprite1820 = 910 * 2;
        sprite1848 = 924 * 2;
        sprite1862 = 931 * 2;
        sprite1890 = 945 * 2;
        sprite1918 = 959 * 2;
        sprite1932 = 966 * 2;
        sprite1946 = 973 * 2;
        sprite1960 = 980 * 2;
        sprite1974 = 987 * 2;
        sprite1988 = 994 * 2;
        sprite2002 = 1001 * 2;
        sprite2030 = 1015 * 2;
        sprite2044 = 1022 * 2;
        sprite2058 = 1029 * 2;
        sprite2072 = 1036 * 2;
        sprite2086 = 1043 * 2;
        sprite2100 = 1050 * 2;
        sprite2114 = 1057 * 2;
        sprite2128 = 1064 * 2;
        sprite2142 = 1071 * 2;
        sprite2156 = 1078 * 2;
        sprite2170 = 1085 * 2;
        sprite2184 = 1092 * 2;
        sprite2198 = 1099 * 2;
        sprite2226 = 1113 * 2;
        sprite2240 = 1120 * 2;
    }
}
