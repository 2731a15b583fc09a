/**
 * Builds mirrored board layouts of pieces in Game.units and keeps a running player performance
 * value that sets how much piece weight each layout receives. generateLayout splits the left 10x8
 * half into even-sized regions and fills each one against an 8x20 weight map, either from a
 * template or cell by cell. It then mirrors each piece onto the right half, appends a level's
 * fixed pieces and records the result with storeTile. update is a state machine that does one
 * small step per call: it picks the level table nearest the current performance, traces clear
 * lines from the bottom edge around that level's pieces, and turns them into a new weight map in
 * profileB or profileC, which difficulty 4 layouts can then use. Performance is tracked by calling
 * resetPerformance, then addPieceWeight and countSample per event, then updatePerformance;
 * getDifficulty turns the result into the budget that generateLayout takes.
 */
public final class LevelGenerator
{
	/**
	 * Cleared by the first generateLayout call; update stays in state 0 until that happens.
	 */
	private boolean firstRun = true;
	/**
	 * Running performance estimate, kept within 30000..3000000 by updatePerformance; getDifficulty
	 * maps it to a budget, and update's state 1 ranks level tables by their distance from it.
	 */
	private int performance = 30000;
	/**
	 * Number of updatePerformance calls so far, used as the weight of the old value in the running
	 * average.
	 */
	private int performanceSamples = 0;
	/**
	 * Sum of piece weights added by addPieceWeight since the last resetPerformance.
	 */
	private int performanceTotal = 0;
	/**
	 * Divisor for performanceTotal in updatePerformance; resetPerformance starts it at 1 and
	 * countSample raises it.
	 */
	private int performanceCount = 0;
	// fill chance thresholds, two per fill ratio
	private final int[] chanceTable =
	{
		100, 100, 100, 100, 50, 100, 20, 90,
		10, 70, 0, 50, 0, 30, 0, 0
	};
	/**
	 * Scratch grid for the region being filled, indexed row * regionWidth + col, so its 64 slots
	 * hold any region up to 8x8. A null slot is an empty cell, and generateLayout clears every
	 * slot before each region.
	 */
	private final Object[][] cells;
	// tile size
	private static final int tileWidth = Game.gridScaleX;
	/**
	 * update, getPixelX and getPixelY scale tile columns by tileWidth and tile rows by tileHeight
	 * to get the pixel points they test.
	 */
	private static final int tileHeight = Game.gridScaleZ;
	// angle lookup table, indexed by (minor << 8) / major
	private final int[] angleTable =
	{
		0, 229, 458, 687, 916, 1145, 1374, 1603,
		1832, 2061, 2290, 2519, 2748, 2976, 3205, 3433,
		3662, 3890, 4118, 4346, 4574, 4802, 5029, 5257,
		5484, 5711, 5938, 6165, 6391, 6618, 6844, 7070,
		7296, 7521, 7746, 7971, 8196, 8421, 8645, 8869,
		9093, 9317, 9540, 9763, 9986, 10208, 10431, 10652,
		10874, 11095, 11316, 11537, 11757, 11977, 12197, 12416,
		12635, 12853, 13071, 13289, 13507, 13724, 13940, 14157,
		14373, 14588, 14803, 15018, 15232, 15446, 15660, 15873,
		16085, 16297, 16509, 16720, 16931, 17142, 17352, 17561,
		17770, 17979, 18187, 18394, 18601, 18808, 19014, 19220,
		19425, 19630, 19834, 20038, 20241, 20444, 20646, 20848,
		21049, 21250, 21450, 21649, 21848, 22047, 22245, 22443,
		22640, 22836, 23032, 23227, 23422, 23616, 23810, 24003,
		24196, 24388, 24580, 24771, 24961, 25151, 25340, 25529,
		25717, 25905, 26092, 26278, 26464, 26649, 26834, 27018,
		27202, 27385, 27568, 27750, 27931, 28112, 28292, 28471,
		28650, 28829, 29007, 29184, 29361, 29537, 29712, 29887,
		30062, 30236, 30409, 30582, 30754, 30925, 31096, 31266,
		31436, 31605, 31774, 31942, 32109, 32276, 32442, 32608,
		32773, 32938, 33101, 33265, 33428, 33590, 33751, 33913,
		34073, 34233, 34392, 34551, 34709, 34867, 35024, 35180,
		35336, 35492, 35646, 35801, 35954, 36107, 36260, 36412,
		36563, 36714, 36864, 37014, 37163, 37312, 37460, 37607,
		37754, 37901, 38047, 38192, 38337, 38481, 38624, 38768,
		38910, 39052, 39194, 39335, 39475, 39615, 39754, 39893,
		40032, 40169, 40307, 40443, 40580, 40715, 40850, 40985,
		41119, 41253, 41386, 41519, 41651, 41782, 41913, 42044,
		42174, 42303, 42432, 42561, 42689, 42817, 42944, 43070,
		43196, 43322, 43447, 43572, 43696, 43819, 43943, 44065,
		44188, 44309, 44431, 44551, 44672, 44792, 44911, 45030,
		45148, 45266, 45384, 45501, 45618, 45734, 45849, 45965
	};
	// lookup tables
	private final int[] neighborDx = { 0, -1, 0, 1, 0, 1, 0, -1};
	/**
	 * Together with neighborDx, indexed by a node's edge code 0..7 in getPixelX and getPixelY;
	 * each pair adds a one-pixel step to the computed point.
	 */
	private final int[] neighborDy = { -1, 0, 1, 0, 1, 0, -1, 0};
	/**
	 * Indexed by a node's type field (bits 24..26) in getPixelX; piece nodes and all border nodes
	 * except the first of each side have type 4, whose entry is 0, so only those four first nodes
	 * get a one-pixel shift.
	 */
	private final int[] offsetDx = { 0, 1, 0, -1, 0 };
	/**
	 * Y part of the same type offset; type 0 adds 1 and type 2 subtracts 1.
	 */
	private final int[] offsetDy = { 1, 0, -1, 0, 0 };
	/**
	 * Shared color or rotation value: fixed at 1 in special mode A, one random 0..3 for the whole
	 * layout in mode B, and redrawn before each region in mode C.
	 */
	private int variantChoice = 0;
	/**
	 * The mode flags come from one 0..99 draw per layout: below 15 selects A, 15..24 selects B,
	 * 25..44 selects C, so 55 of 100 draws select none. A adds variantChoice to the rotation of
	 * mirrored kind 3 pieces.
	 */
	private boolean specialModeA = false;
	/**
	 * In mode B, new kind 3 pieces and template cells take variantChoice as their color, which
	 * stays the same for every region.
	 */
	private boolean specialModeB = false;
	/**
	 * Mode C also uses variantChoice as the color, but it is redrawn per region, so colors match
	 * only within a region.
	 */
	private boolean specialModeC = false;
	/**
	 * Low end of the budget scale for the 2x2 block chances; generateLayout sets it to 30000 on
	 * each call.
	 */
	private int baseScore = 0;
	/**
	 * Twice the sum of the chosen weight map; the high end of that same budget scale.
	 */
	private int maxScore = 0;
	/**
	 * Pieces written to Game.units by the current generateLayout call, counted against
	 * Game.levelCounts; each region's entries start at seed + placedCount.
	 */
	private int placedCount = 0;
	/**
	 * Entries written for the current region; added to placedCount once the region is done.
	 */
	private int addedCount = 0;
	/**
	 * Weight the current region ended with; it is subtracted from the remaining budget.
	 */
	private int addedWeight = 0;
	/**
	 * Set once the first marker is placed in this layout. Until then generateLayout keeps filling
	 * regions even when the budget or piece cap is used up.
	 */
	private boolean firstMarkerPlaced;
	/**
	 * Same as firstMarkerPlaced, for the second marker, which is only needed when generateLayout
	 * is called with needSecondMarker.
	 */
	private boolean secondMarkerPlaced;
	// scratch arrays
	private int[] shuffleOrder;
	/**
	 * The four cells of the 2x2 block under inspection, in the order top-left, top-right,
	 * bottom-left, bottom-right.
	 */
	private Object[][] scratchCells;
	// generation state
	private boolean useFirstTable;
	/**
	 * Level id whose computed scores are in profileB; generateLayout uses that level's fixed
	 * pieces when it picks profile 1, and the catch in update sets it to -1.
	 */
	private int firstTableIndex = 1;
	/**
	 * Level id whose scores are in profileC, -1 when none; generateLayout's difficulty 4 loop
	 * draws again whenever its pick has id -1, so profile 2 is never chosen before update fills
	 * it.
	 */
	private int secondTableIndex = -1;
	// weight maps for each board layout
	private final int[][] profileA =
	{
		{1925, 1931, 1927, 1927, 1927, 1921, 1914, 1914,
			1910, 1904, 1898, 1896, 1890, 1883, 1883, 1877,
			1870, 1862, 1858, 1853},
		{1896, 1892, 1901, 1907, 1916, 1916, 1918, 1923,
			1925, 1932, 1932, 1934, 1942, 1945, 1951, 1953,
			1955, 1955, 1955, 1957},
		{1819, 1814, 1817, 1822, 1826, 1824, 1827, 1821,
			1819, 1821, 1821, 1824, 1824, 1827, 1826, 1827,
			1827, 1822, 1819, 1817},
		{1838, 1828, 1833, 1835, 1835, 1835, 1833, 1827,
			1828, 1832, 1832, 1828, 1832, 1835, 1836, 1839,
			1841, 1838, 1833, 1835},
		{1864, 1858, 1853, 1853, 1852, 1846, 1838, 1834,
			1828, 1822, 1819, 1819, 1819, 1818, 1821, 1821,
			1817, 1814, 1812, 1815},
		{1814, 1903, 1901, 1900, 1896, 1896, 1891, 1891,
			1887, 1889, 1893, 1894, 1904, 1911, 1921, 1928,
			1938, 1947, 1954, 1851},
		{1915, 1892, 1883, 1876, 1867, 1853, 1844, 1842,
			1836, 1837, 1835, 1833, 1842, 1844, 1853, 1863,
			1873, 1881, 1890, 1901},
		{2156, 2124, 2112, 2093, 2076, 2062, 2049, 2040,
			2034, 2026, 2028, 2034, 2039, 2048, 2060, 2076,
			2093, 2108, 2121, 2136}
	};
	/**
	 * Weight map for profile 1, indexed [row][col] over the 8 weight rows that start at board row
	 * 3. A zero entry makes the cell-by-cell fill put a filler piece there. State 4 of update
	 * overwrites the whole map with computed scores.
	 */
	private final int[][] profileB =
	{
		{2151, 1908, 1992, 2065, 2140, 2204, 2153, 1910,
			1822, 0, 0, 1780, 1909, 2153, 2204, 2147,
			2072, 1996, 1914, 2147},
		{1800, 2131, 1890, 1974, 2019, 2062, 2115, 2104,
			2075, 15692, 14485, 2149, 2143, 2125, 2051, 1987,
			1934, 1846, 2073, 1752},
		{1758, 1694, 1722, 1777, 1858, 1821, 1902, 1941,
			1908, 0, 0, 1850, 1930, 1897, 1837, 1882,
			1813, 1763, 1741, 1796},
		{1674, 1662, 1606, 1646, 1713, 1717, 1849, 2000,
			2086, 9323, 9257, 2086, 2001, 1858, 1720, 1711,
			1643, 1604, 1661, 1664},
		{1907, 1784, 1748, 1684, 1661, 1697, 1848, 1939,
			2142, 0, 0, 2147, 1936, 1848, 1701, 1665,
			1687, 1744, 1780, 1893},
		{2092, 2032, 1951, 1900, 1852, 1746, 1783, 2011,
			2436, 7955, 7912, 2560, 2006, 1779, 1739, 1843,
			1891, 1939, 2017, 2064},
		{2748, 2608, 2533, 2467, 2357, 2255, 2163, 2772,
			3842, 0, 0, 3787, 2778, 2172, 2268, 2376,
			2497, 2570, 2651, 2773},
		{6498, 6240, 6016, 5812, 5602, 5346, 5167, 5010,
			4936, 1395, 1395, 4936, 5012, 5165, 5338, 5590,
			5794, 5995, 6210, 6425}
	};
	/**
	 * Weight map for profile 2; all zero until update's state 4 copies scores into it.
	 */
	private final int[][] profileC;
	// fill templates: template count, then per entry its cell count,
	// minimum difficulty, offset of the next entry and the packed cells
	private final int[] templates2x4 =
	{
		6, 4, 1, 8,
		564133920, 564133921, 563085314, 563085315,
		4, 1, 15,
		564133888, 564133889, 564133922, 564133923,
		4, 1, 22,
		564133920, 564133889, 564133922, 564133891,
		4, 1, 29,
		563085312, 563085345, 563085314, 563085347,
		3, 1, 35,
		1099956224, 564133922, 564133891,
		2, 1, 1,
		1099956225, 1099956227
	};
	/**
	 * The last entry's next-offset is 1, so the links form a cycle and following them from any
	 * entry visits every entry once per round. Here the first entry, at index 1, has 2 cells and
	 * minimum difficulty 1, and links to index 6.
	 */
	private final int[] templates4x2 =
	{
		4, 2, 1, 6,
		1101004800, 1101004865,
		2, 1, 11,
		1101004864, 1101004801,
		4, 1, 18,
		563085312, 563085376, 563085345, 563085409,
		2, 1, 1,
		1101004801, 1101004865
	};
	/**
	 * Used for 4x4 regions: 11 entries, each with minimum difficulty 1.
	 */
	private final int[] templates4x4 =
	{
		11, 4, 1, 8,
		563085312, 563085408, 563085315, 563085411,
		4, 1, 15,
		563085313, 564133953, 563085346, 564133986,
		5, 1, 23,
		563085312, 563085408, 1637875745, 563085315, 563085411,
		4, 1, 30,
		1637875712, 1636827200, 1637875714, 1636827202,
		2, 1, 35,
		1636827200, 1636827138,
		2, 1, 40,
		1637875712, 1637875778,
		4, 1, 47,
		1099956288, 1099956225, 1099956290, 1099956227,
		4, 1, 54,
		1101004800, 1101004865, 1101004802, 1101004867,
		4, 1, 61,
		1101004800, 1101004864, 1101004802, 1101004866,
		4, 1, 68,
		1101004800, 564133984, 564133891, 1101004867,
		4, 1, 1,
		564133888, 1101004864, 1101004803, 564133987
	};
	/**
	 * Used for 6x6 regions; entries with minimum difficulty 2 or 3 are skipped at lower
	 * difficulties.
	 */
	private final int[] templates6x6 =
	{
		26, 4, 1, 8,
		1637875776, 1637875714, 1637875842, 1637875780,
		5, 1, 16,
		1637875712, 1637875840, 1637875778, 1637875716, 1637875844,
		7, 1, 26,
		1099956288, 1099956225, 1099956353, 1637875778, 1099956228, 1099956356, 1099956293,
		7, 1, 36,
		1636827200, 1099956225, 1099956353, 1101004804, 1101004932, 564133893, 564134053,
		16, 1, 55,
		1101004800, 1101004864, 1101004928, 564133889, 564134049,
		564133890, 564134050, 564133891, 564133955, 564134051,
		564133892, 564133956, 564134052, 1101004805, 564133957, 564134053,
		10, 1, 68,
		1101004832, 1101004896, 564133921, 564134017,
		1099956227, 1099956355, 563085348, 563085444,
		563085349, 563085445,
		8, 1, 79,
		1101004800, 1101004864, 1637875840,
		564133889, 564133890, 564133891, 1637875716,
		1101004933,
		18, 1, 100,
		564133889, 564133921, 564133953, 564133985, 564134017, 564134049,
		564133891, 564133923, 564133955, 564133987, 564134019, 564134051,
		563085317, 563085349, 563085381, 563085413, 563085445, 563085477,
		12, 1, 115,
		564133888, 563085408, 564133921,
		563085441, 564133954, 563085474,
		563085315, 564133987, 563085348,
		564134020, 563085381, 564134053,
		8, 2, 126,
		1110443008, 1110443072, 1637875840,
		573572097, 573572098, 573572099,
		1637875716, 1101004933,
		18, 2, 147,
		573572128, 573572192, 573572256,
		573572129, 573572193, 573572257,
		573572130, 573572194, 573572258,
		573572131, 573572195, 573572259,
		573572132, 573572196, 573572260,
		573572133, 573572197, 573572261,
		18, 2, 168,
		564133920, 573572192, 564134048,
		573572129, 564133985, 573572257,
		564133922, 573572194, 564134050,
		573572131, 564133987, 573572259,
		564133924, 573572196, 564134052,
		573572133, 564133989, 573572261,
		12, 2, 183,
		573572160, 564134048, 573572129,
		564134017, 573572098, 564133986,
		564133955, 573572259, 564133924,
		573572228, 564133893, 573572197,
		7, 2, 193,
		1110443072, 1110443009, 1110443137,
		1637875778, 1110443012, 1110443140,
		1110443077,
		8, 2, 204,
		1110443008, 1110443136, 1101004865,
		1647313922, 1647314050, 1101004868,
		1110443013, 1110443141,
		16, 2, 223,
		1110443008, 1110443072, 1110443136,
		573572097, 573572257, 573572098,
		573572258, 573572099, 573572163,
		573572259, 573572100, 573572164,
		573572260, 1110443013, 573572165,
		573572261,
		10, 3, 236,
		1119882272, 1119882336, 573572129,
		573572225, 1119882243, 1119882371,
		573572132, 573572228, 573572133,
		573572229,
		8, 3, 247,
		1119882240, 1119882304, 1656753280,
		583011329, 583011330, 583011331,
		1656753156, 1119882373,
		8, 3, 258,
		1110443008, 1110443072, 1656753280,
		573572097, 573572098, 573572099,
		1656753156, 1110443141,
		18, 3, 279,
		564133889, 564133921, 564133953, 564133985, 564134017, 564134049,
		564133891, 573572131, 564133955, 573572195, 564134019, 573572259,
		583011333, 564133925, 583011397, 564133989, 583011461, 564134053,
		18, 3, 300,
		573572096, 573572128, 573572160, 573572192, 573572224, 573572256,
		583011330, 583011362, 583011394, 583011426, 583011458, 583011490,
		573572100, 573572132, 573572164, 573572196, 573572228, 573572260,
		18, 3, 321,
		583011329, 583011361, 583011393, 583011425, 583011457, 583011489,
		573572099, 573572131, 573572163, 573572195, 573572227, 573572259,
		583011333, 583011365, 583011397, 583011429, 583011461, 583011493,
		18, 3, 342,
		583011328, 583011392, 583011456,
		583011329, 583011393, 583011457,
		583011330, 583011394, 583011458,
		583011331, 583011395, 583011459,
		583011332, 583011396, 583011460,
		583011333, 583011397, 583011461,
		12, 3, 357,
		573572096, 583011424, 573572129,
		583011457, 573572162, 583011490,
		583011331, 573572195, 583011364,
		573572228, 583011397, 573572261,
		7, 3, 367,
		1110443072, 1110443009, 1110443137,
		1656753218, 1110443012, 1110443140,
		1110443077,
		16, 3, 1,
		1119882240, 1119882304, 1119882368,
		583011329, 583011489, 583011330,
		583011490,	583011331, 583011395,
		583011491, 583011332, 583011396,
		583011492, 1119882245, 583011397,
		583011493
	};
	/**
	 * Used for 6x2 regions.
	 */
	private final int[] templates6x2 =
	{
		4, 2, 1, 6,
		1637875712, 1637875840,
		6, 1, 15,
		563085344, 563085408, 563085472,
		563085313, 563085377, 563085441,
		3, 1, 21,
		1099956288, 1099956225, 1099956353,
		3, 1, 1,
		1099956224, 1099956352, 1099956289
	};
	/**
	 * Used for 4x6 regions, with entries for minimum difficulties 1 to 3.
	 */
	private final int[] templates4x6 =
	{
		19, 12, 1, 16,
		564133888, 564133984, 564133889, 564133985,
		564133890, 564133986, 564133891, 564133987,
		564133892, 564133988, 564133893, 564133989,
		6, 1, 25,
		1101004800, 1101004801, 1101004802,
		1101004803, 1101004804, 1101004805,
		6, 1, 34,
		1101004800, 1101004801, 1101004865,
		1101004804, 1101004868, 1101004805,
		6, 1, 43,
		1101004864, 1101004801, 1101004865,
		1101004804, 1101004868, 1101004869,
		6, 1, 52,
		1101004864, 1101004865, 1101004866,
		1101004867,	1101004868, 1101004869,
		3, 1, 58,
		1637875712, 1637875714, 1637875716,
		3, 1, 64,
		1637875776, 1637875778, 1637875780,
		12, 2, 79,
		564133888, 573572192, 573572097,
		564133985, 564133890, 573572194,
		573572099, 564133987, 564133892,
		573572196, 573572101, 564133989,
		6, 2, 88,
		1101004800, 1101004801, 1110443010,
		1110443011, 1101004804, 1101004805,
		6, 2, 97,
		1101004864, 1101004865, 1110443074,
		1110443075, 1101004868, 1101004869,
		6, 2, 106,
		1101004800, 1110443009, 1110443073,
		1110443012, 1110443076, 1101004805,
		6, 2, 115,
		1101004864, 1110443009, 1110443073,
		1110443012, 1110443076, 1101004869,
		3, 2, 121,
		1647313920, 1637875714, 1647313924,
		3, 2, 127,
		1647313984, 1637875778, 1647313988,
		12, 3, 142,
		564133888, 583011424, 583011329,
		564133985, 564133890, 583011426,
		583011331, 564133987, 564133892,
		583011428, 583011333, 564133989,
		6, 3, 151,
		1101004800, 1110443009, 1119882242,
		1119882243, 1110443012, 1101004805,
		6, 3, 160,
		1101004864, 1110443073, 1119882306,
		1119882307, 1110443076, 1101004869,
		3, 3, 166,
		1656753152, 1637875714, 1656753156,
		3, 3, 1,
		1656753216, 1637875778, 1656753220
	};
	/**
	 * Used for 4x8 regions, with entries for minimum difficulties 1 to 3.
	 */
	private final int[] templates4x8 =
	{
		19, 16, 1, 20,
		564133888, 564133984, 564133889, 564133985,
		564133890, 564133986, 564133891, 564133987,
		564133892, 564133988, 564133893, 564133989,
		564133894, 564133990, 564133895, 564133991,
		8, 1, 31,
		1101004800, 1101004801, 1101004802,
		1101004803, 1101004804,	1101004805,
		1101004806, 1101004807,
		8, 1, 42,
		1101004800, 1101004801, 1101004802,
		1101004866, 1101004805, 1101004869,
		1101004806, 1101004807,
		8, 1, 53,
		1101004864, 1101004865, 1101004802,
		1101004866,	1101004805, 1101004869,
		1101004870, 1101004871,
		8, 1, 64,
		1101004864, 1101004865, 1101004866,
		1101004867, 1101004868, 1101004869,
		1101004870, 1101004871,
		4, 1, 71,
		1637875712, 1637875714, 1637875716, 1637875718,
		4, 1, 78,
		1637875776, 1637875778, 1637875780, 1637875782,
		16, 2, 97,
		564133888, 573572192, 573572097,
		564133985, 564133890, 573572194,
		573572099, 564133987, 564133892,
		573572196, 573572101, 564133989,
		564133894, 573572198, 573572103,
		564133991,
		8, 2, 108,
		1101004800, 1101004801, 1101004802,
		1110443011, 1110443012, 1101004805,
		1101004806, 1101004807,
		8, 2, 119,
		1101004864, 1101004865, 1101004866,
		1110443075, 1110443076, 1101004869,
		1101004870, 1101004871,
		8, 2, 130,
		1101004800, 1101004801, 1110443010,
		1110443074, 1110443013, 1110443077,
		1101004806, 1101004807,
		8, 2, 141,
		1101004864, 1101004865, 1110443010,
		1110443074, 1110443013, 1110443077,
		1101004870, 1101004871,
		4, 2, 148,
		1647313920, 1637875714, 1637875716, 1647313926,
		4, 2, 155,
		1647313984, 1637875778, 1637875780, 1647313990,
		16, 3, 174,
		564133888, 583011424, 583011329,
		564133985,	564133890, 583011426,
		583011331, 564133987, 564133892,
		583011428,	583011333, 564133989,
		564133894, 583011430, 583011335,
		564133991,
		8, 3, 185,
		1101004800, 1101004801, 1110443010,
		1119882243, 1119882244, 1110443013,
		1101004806, 1101004807,
		8, 3, 196,
		1101004864, 1101004865, 1110443074,
		1119882307, 1119882308, 1110443077,
		1101004870, 1101004871,
		4, 3, 203,
		1656753152, 1637875714, 1637875716, 1656753158,
		4, 3, 1,
		1656753216, 1637875778, 1637875780, 1656753222
	};
	/**
	 * Rotation mode 0..2 for template cells of color 0, drawn once per template placement and
	 * passed to pickRotation; variantB and variantC do the same for colors 1 and 2.
	 */
	private int variantA;
	private int variantB;
	private int variantC;
	/**
	 * Toggled before each color 0 template cell, so pickRotation's mode 1 adds the offset on every
	 * second such cell; flipB and flipC do the same for colors 1 and 2.
	 */
	private boolean flipA;
	private boolean flipB;
	private boolean flipC;
	/**
	 * Step of update: 0 waits, 1 picks a level and builds nodes, 2 spreads reachability between
	 * nodes, 3 scores each board tile, 4 turns the scores into a weight map, and 5 idles until
	 * resetState.
	 */
	private int state = 0;
	/**
	 * Nodes before this position in nodes count as reached; state 2 swaps each newly reached node
	 * up to this position.
	 */
	private int openEnd = 0;
	/**
	 * Completed passes of state 2; the state ends after two.
	 */
	private int passCount = 0;
	/**
	 * Position of the next node that state 2 examines.
	 */
	private int processIndex = 0;
	/**
	 * Together with searchEnd, the slice of nodes reached in the previous pass, which serve as
	 * sources for the current pass.
	 */
	private int searchStart;
	private int searchEnd;
	/**
	 * State 3's cursor over the 8x20 score grid; at column 20, gridCol wraps to 0 and gridRow
	 * advances.
	 */
	private int gridRow = 0;
	private int gridCol = 0;
	/**
	 * Set by isSegmentClear: cost times angular spread, reset to 0 on each call; meanAngle holds
	 * the mean of the two end angles and is only updated when a test passes.
	 */
	private int pathCost;
	private int meanAngle;
	/**
	 * The 74 border nodes plus four per piece of the pending level.
	 */
	private int nodeCount;
	/**
	 * Pixel x,y pairs of one tile's corners in state 3, in tile units (col,row), (col,row+1),
	 * (col+1,row+1), (col+1,row).
	 */
	private int[] cornerCoords;
	/**
	 * Indexed [ySide][xSide], where 2 means the tile lies before the node on that axis, 1 means
	 * level with it and 0 means past it. Each entry names two cornerCoords indexes that form the
	 * target segment. Example: a tile with lower column and lower row than the node uses {2, 6},
	 * the corners (col,row+1) and (col+1,row).
	 */
	private final int[][][] neighborPairs =
	{
		{ {2, 6 }, { 0, 6 }, { 0, 4 } },
		{ {0, 2 }, { 0, 0 }, { 6, 4 } },
		{ { 0, 4 }, { 2, 4 }, { 2, 6 } }
	};
	/**
	 * Packed by packNode; the 218 slots fit the 74 border nodes plus 4 nodes for each of up to 36
	 * pieces.
	 */
	private int[] nodes;
	/**
	 * Indexed by each node's own index (its low 10 bits), so a cost stays with its node after
	 * state 2 reorders nodes.
	 */
	private int[] nodeCosts;
	/**
	 * State 3 stores a packed mean cost and angle per tile; state 4 replaces these with final
	 * weights. The field is static, so every instance shares it.
	 */
	private static int[][] scores;
	/**
	 * Each row holds [0] the number of fixed pieces and [1], [2] a performance range whose
	 * midpoint state 1 ranks by. From index 4 come triples: the first setCell argument, then
	 * column and row. Example: row 3 has three pieces of size 3 at columns 7, 9 and 11 of row 6.
	 * Row 0 has no pieces and is the only table used below difficulty 4.
	 */
	private int[][] levelTables =
	{
		{ 0, 20000, 60000, 0, },
		{ 4, 30000, 80000, 0, 2, 9, 3, 2, 9, 5, 2, 9, 7, 2, 9, 9 },
		{ 8, 40000, 90000, 0, 1, 2, 6, 1, 7, 6, 1, 12, 6, 1, 17, 6, 1, 2, 7, 1, 7, 7, 1, 12, 7, 1, 17, 7 },
		{ 3, 50000, 110000, 0, 3, 7, 6, 3, 9, 6, 3, 11, 6 },
		{ 4, 60000, 120000, 0, 2, 9, 4, 3, 6, 6, 3, 12, 6, 2, 9, 9 },
		{ 10, 80000, 150000, 0, 2, 6, 4, 2, 12, 4, 2, 9, 5, 1, 2, 6, 1, 17, 6, 2, 9, 7, 1, 2, 7, 1, 17, 7,
			2, 6, 9, 2, 12, 9 },
		{ 9, 100000, 200000, 0, 2, 5, 4, 2, 13, 4, 2, 7, 5, 2, 11, 5, 3, 9, 6, 2, 7, 8, 2, 11, 8, 2, 5, 9, 2, 13, 9 },
		{ 6, 150000, 300000, 0, 2, 2, 9, 2, 4, 9, 2, 8, 9, 2, 10, 9, 2, 14, 9, 2, 16, 9 }
	};
	/**
	 * Level table whose fixed pieces the last generateLayout call appended.
	 */
	private int[] currentLevel;
	/**
	 * Level id chosen by state 1 for evaluation; separate from Game.levelIndex.
	 */
	private int levelIndex = 0;
	/**
	 * Level table under evaluation; set in state 1, and rewritten into Game.units at the start of
	 * every update call while state is 1 to 4.
	 */
	private int[] pendingLevel = null;
	/**
	 * Pairs of (distance from performance, level id) for levels 1 to 7, sorted by distance in
	 * state 1.
	 */
	private int[] rankedLevels;
	private static LevelGenerator instance;

	/**
	 * Private, so instances come only from init.
	 */
	private LevelGenerator()
	{
		nodes = new int[218];
		nodeCosts = new int[218];
		cells = new Object[64][];
		currentLevel = levelTables[0];
		shuffleOrder = new int[32];
		scratchCells = new Object[4][];
		scores = new int[8][20];
		cornerCoords = new int[8];
		// One pair for each level table except level 0.
		rankedLevels = new int[2 * (levelTables.length - 1)];
		profileC = new int[8][20];
	}
	/**
	 * Returns the instance made by the last init call, or null before any init.
	 */
	public static LevelGenerator getInstance()
	{
		return instance;
	}
	/**
	 * Replaces the instance, which resets all performance, profile and state machine fields to
	 * their starting values.
	 */
	public static void init()
	{
		instance = new LevelGenerator();
	}
	/**
	 * Starts a new sample period; the count starts at 1, so updatePerformance divides by at least
	 * 1 even when countSample was never called.
	 */
	public final void resetPerformance()
	{
		performanceTotal = 0;
		performanceCount = 1;
	}
	public final void countSample()
	{
		performanceCount++;
	}
	/**
	 * Moves update from its finished state 5 back to 0 so the next calls rank levels again; any
	 * other state is left unchanged.
	 */
	public final void resetState()
	{
		if (state == 5)
		{
			state = 0;
		}
	}
	/**
	 * Adds one piece's weight to performanceTotal, using profile 0, 1 or 2 to pick profileA,
	 * profileB or profileC; any other profile adds nothing.
	 */
	public final void addPieceWeight(int profile, int type, int kind, int col, int row)
	{
		int[][] weightMap = null;
		switch (profile)
		{
			case 0:
				weightMap = profileA;
				break;
			case 1:
				weightMap = profileB;
				break;
			case 2:
				weightMap = profileC;
				break;
			default:
			{
				return;
			}
		}
		// row - 3 converts a board row to a weight map row, the reverse of generateLayout's row +
		// 3. The weight is the kind multiplier times the smallest positive weight under the
		// piece's footprint.
		performanceTotal += regionWeight(weightMap, type, kind, 0, 0, col, row - 3);
	}
	/**
	 * Folds the sample average into performance. For difficulty 1..4 the sample is first clamped
	 * to 50%..150% of the current value; other difficulties leave both limits at 0, so the sample
	 * becomes 0. Example: with performance 40000 on the first update, a sample of 70000 clamps to
	 * 60000, and performance becomes (40000 * 1 + 60000) / 2 = 50000.
	 */
	public final void updatePerformance()
	{
		int minSample = 0;
		int maxSample = 0;
		int sample = 0;
		performanceSamples++;
		switch (Game.difficulty)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			{
				minSample = 50 * performance / 100;
				maxSample = 150 * performance / 100;
				break;
			}
			default:
				break;
		}
		sample = performanceTotal / performanceCount;
		if (sample <= minSample)
		{
			sample = minSample;
		}
		else if (sample >= maxSample)
		{
			sample = maxSample;
		}
		performance = (performance * performanceSamples + sample) / (performanceSamples + 1);
		// The running value always stays within 30000..3000000.
		performance = Math.max(30000, Math.min(3000000, performance));
	}
	/**
	 * Maps performance linearly from the difficulty's range [perfMin, perfMax] onto
	 * [budgetMin, budgetMax], clamped to that output range. Example for difficulty 1: a
	 * performance of 45000 gives 15000 * 15000 / 30000 + 30000 = 37500. Difficulty must be 1..4,
	 * otherwise perfMax - perfMin is 0 and the division throws.
	 */
	public final int getDifficulty()
	{
		int perfMin = 0;
		int perfMax = 0;
		int budgetMin = 0;
		int budgetMax = 0;
		switch (Game.difficulty)
		{
			case 1:
			{
				perfMin = 30000;
				perfMax = 60000;
				budgetMin = 30000;
				budgetMax = 45000;
				break;
			}
			case 2:
			{
				perfMin = 40000;
				perfMax = 80000;
				budgetMin = 40000;
				budgetMax = 60000;
				break;
			}
			case 3:
			{
				perfMin = 50000;
				perfMax = 100000;
				budgetMin = 50000;
				budgetMax = 100000;
				break;
			}
			case 4:
			{
				perfMin = 80000;
				perfMax = 320000;
				budgetMin = 80000;
				budgetMax = 3000000;
				break;
			}
			default:
				break;
		}
		// Example for difficulty 2: performance 60000 gives 20000 * 20000 / 40000 + 40000 = 50000;
		// performance 30000 gives 35000, which is raised to budgetMin, 40000.
		return Math.max(budgetMin, Math.min(budgetMax, (budgetMax - budgetMin) * (performance - perfMin) / (perfMax - perfMin) + budgetMin));
	}
	/**
	 * Fills the left 10 columns region by region, writes a mirrored copy into the right half of
	 * Game.units starting at seed, then appends the fixed pieces of currentLevel. budget is the
	 * weight budget. needSecondMarker asks for a second marker. Returns the number of cells
	 * written and records them in Game.levels[slot].
	 */
	public final int generateLayout(int slot, int seed, int budget, boolean needSecondMarker)
	{
		// Clearing this lets update leave state 0.
		if (firstRun)
		{
			firstRun = false;
		}
		// Marker flags are reset per layout, so each call places its own markers.
		firstMarkerPlaced = false;
		secondMarkerPlaced = false;
		int[][] weightMap = null;
		int fixedCount = 0;
		// Splits the left half (10 columns by 8 rows, column limit 10) into packed regions in
		// shuffleOrder and returns how many there are.
		int regionCount = selectRegion(fixedCount, 0, 0, 10, 8, 10);
		int swap = 0;
		for (int l = 0; l < regionCount; l++)
		{
			// Each step swaps slot l with a random slot among the first regionCount - l slots, so
			// regions are filled in random order.
			int swapIndex = Math.abs(Game.random.nextInt()) % (regionCount - l);
			swap = shuffleOrder[l];
			shuffleOrder[l] = shuffleOrder[swapIndex];
			shuffleOrder[swapIndex] = swap;
		}
		int levelId = -1;
		int preset = 0;

		// On difficulty 4 one of three profiles is drawn at random, and the draw repeats while the
		// matching level id is -1; profile 0 always has id 0, so the loop ends.
		if (Game.difficulty == 4)
		{
			for (; levelId == -1;)
			{
				switch (Math.abs(Game.random.nextInt()) % 3)
				{
					case 0:
						preset = 0;
						levelId = 0;
						weightMap = profileA;
						break;
					case 1:
						preset = 1;
						levelId = firstTableIndex;
						weightMap = profileB;
						break;
					case 2:
						preset = 2;
						levelId = secondTableIndex;
						weightMap = profileC;
						break;
					default:
						break;
				}
			}
			currentLevel = levelTables[levelId];
		}
		else
		{
			// Below difficulty 4, layouts use level 0, which has no fixed pieces, together with
			// profileA.
			currentLevel = levelTables[0];
			preset = 0;
			weightMap = profileA;
		}
		baseScore = 30000;
		int totalScore = 0;

		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 20; col++)
			{
				totalScore += weightMap[row][col];
			}
		}

		// 4 * totalScore / 2 is twice the map's total weight.
		maxScore = 4 * totalScore / 2;
		variantChoice = 0;
		specialModeA = false;
		specialModeB = false;
		specialModeC = false;
		// One draw chooses at most one special mode for the whole layout.
		int s = Math.abs(Game.random.nextInt()) % 100;
		if (s < 15)
		{
			specialModeA = true;
			variantChoice = 1;
		}
		else if (s < 25)
		{
			specialModeB = true;
			variantChoice = Math.abs(Game.random.nextInt()) % 4;
		}
		else if (s < 45)
		{
			specialModeC = true;
		}
		fixedCount = 0;
		// Remaining cell area of the half board, 10*8. budgetPerCell is the budget per cell.
		// Example: budget = 80000 gives 1000 per cell, so a 4x4 region aims for 16000 to 17601.
		int remainingArea = 80;
		int budgetPerCell = budget / 80;
		int remainingBudget = budget;
		placedCount = 0;

		for (int regionIndex = 0; regionIndex < regionCount; regionIndex++)
		{
			// The area is width times height from the packed region, for example 16 for a 4x4
			// region.
			int area = getTileWidth(shuffleOrder[regionIndex]) * (shuffleOrder[regionIndex] & 0xff);
			int minWeight = Math.max(0, area * budgetPerCell);
			// The extra 10% plus 1 makes maxWeight always exceed minWeight, so the modulo below
			// never divides by zero.
			int maxWeight = minWeight + minWeight * 10 / 100 + 1;
			// Per-difficulty cap on generated pieces, read from Game.levelCounts.
			boolean capReached = placedCount >= (Game.levelCounts[Game.difficulty - 1]);
			// A region is filled while budget remains and the cap is not reached, and also
			// whenever a needed marker is still missing, even past the budget.
			if (((remainingBudget > 0 && !capReached) || !firstMarkerPlaced || needSecondMarker && !secondMarkerPlaced))
			{
				if (specialModeC)
				{
					variantChoice = Math.abs(Game.random.nextInt()) % 4;
				}

				// This region's entries go to Game.units from here onward.
				int gridBase = seed + placedCount;

				//choose region to fill
				int regionWidth = getTileWidth(shuffleOrder[regionIndex]);
				// Unpacks the region: column in the top byte, row in the next, width in bits
				// 8..15, height in the low byte.
				int regionHeight = shuffleOrder[regionIndex] & 0xff;
				int regionCol = shuffleOrder[regionIndex] >>> 24;
				int regionRow = shuffleOrder[regionIndex] >> 16 & 0xff;

				int weight = 0;
				// Target weight drawn from [minWeight, maxWeight).
				int lowerLimit = minWeight + Math.abs(Game.random.nextInt()) % (maxWeight - minWeight);

				int regionTotal = 0;
				int blockCount = 0;

				// clear arrays
				addedCount = 0;
				addedWeight = 0;
				for (int col = 0; col < cells.length; col++)
				{
					cells[col] = null;
				}
				// Regions narrower or shorter than 2 get no pieces, but their area is still taken
				// off remainingArea below.
				if (regionWidth >= 2 && regionHeight >= 2)
				{
					//find the total weight for the region
					for (int row = 0; row < regionHeight; row++)
					{
						for (int col = 0; col < regionWidth; col++)
						{
							regionTotal += weightMap[row + regionRow][col + regionCol];
						}
					}

					// A region with total weight 0 is skipped.
					if (regionTotal != 0)
					{
						// avg is twice the target-to-total ratio, capped at 7, and selects a pair
						// from chanceTable. Example: a target of 30000 over a total of 20000 gives
						// 3, so the thresholds become 10 and 70.
						int avg = Math.min(2 * lowerLimit / regionTotal, 7);
						int thresholdLow = chanceTable[2 * avg];
						int thresholdHigh = chanceTable[2 * avg + 1];

						// Chance in percent that each cell gets a piece in the cell-by-cell fill;
						// for example, 16000 over 30000 gives 53.
						int percentage = Math.min(lowerLimit * 100 / regionTotal, 100);
						// pick the template set for this region size
						boolean regionFilled = true;
						// Only the region sizes listed below have a template set; other sizes keep
						// null and go straight to the cell-by-cell fill.
						int[] chosenTemplate = null;
						// Index of the first template entry; the walk advances through each
						// entry's next-offset link.
						int tb = 1;
						if (regionWidth == 2 && regionHeight == 4)
						{
							chosenTemplate = templates2x4;
						}
						else
						{
							if (regionWidth == 4 && regionHeight == 2)
							{
								chosenTemplate = templates4x2;
							}
							else
							{
								if (regionWidth == 4 && regionHeight == 4)
								{
									chosenTemplate = templates4x4;
								}
								else
								{
									if (regionWidth == 4 && regionHeight == 6)
									{
										chosenTemplate = templates4x6;
									}
									else
									{
										if (regionWidth == 6 && regionHeight == 2)
										{
											chosenTemplate = templates6x2;
										}
										else
										{
											if (regionWidth == 6 && regionHeight == 6)
											{
												chosenTemplate = templates6x6;
											}
											else
											{
												if (regionWidth == 4 && regionHeight == 8)
												{
													chosenTemplate = templates4x8;
												}
											}
										}
									}
								}
							}
						}
						// Templates are tried only below difficulty 4 and on 41 of 100 draws
						// (0..40).
						if (Game.difficulty != 4 && Math.abs(Game.random.nextInt()) % 100 <= 40 && chosenTemplate != null)
						{
							// look for a template that's within the weight range
							int chosenPath = -1;
							// The search starts at a random entry by following that many links.
							int randomStart = Math.abs(Game.random.nextInt()) % chosenTemplate[0];
							for (int g = 0; g < randomStart; g++)
							{
								tb = chosenTemplate[tb + 2];
							}
							// The loop tries each entry once around the cycle and takes the first
							// whose weight falls within [minWeight, maxWeight].
							for (int v = 0; v < chosenTemplate[0]; v++)
							{
								// Entries whose minimum difficulty exceeds Game.difficulty are
								// skipped.
								if (Game.difficulty >= chosenTemplate[tb + 1])
								{
									int templateWeight = 0;
									for (int g = 0; g < chosenTemplate[tb]; g++)
									{
										Object[] cell = new Object[2];
										Game.fillCell(cell, chosenTemplate[tb + 3 + g]);
										// Cell coordinates in a template are relative to the
										// region, so regionCol and regionRow offset the weight
										// lookup.
										templateWeight += regionWeight(weightMap, Game.unitSize(cell), Game.unitKind(cell), regionCol, regionRow, Game.unitColumn(cell), Game.unitRow(cell));
									}
									if (templateWeight >= minWeight && templateWeight <= maxWeight)
									{
										weight = templateWeight;
										chosenPath = tb;
										break;
									}
								}
								tb = chosenTemplate[tb + 2];
							}
							// A template was found, so the cell-by-cell fill is skipped and weight
							// already holds the template's weight.
							if (chosenPath != -1)
							{
								regionFilled = false;
								// angleB is one rotation offset shared by the whole placement,
								// while variantA..C choose how each color group uses it.
								int angleB = Math.abs(Game.random.nextInt()) % 4;
								variantA = Math.abs(Game.random.nextInt()) % 3;
								variantB = Math.abs(Game.random.nextInt()) % 3;
								variantC = Math.abs(Game.random.nextInt()) % 3;
								for (int v = 0; v < chosenTemplate[chosenPath]; v++)
								{
									Object[] cell = new Object[2];
									Game.fillCell(cell, chosenTemplate[chosenPath + 3 + v]);
									int celltype = Game.unitSize(cell);
									int cellX = Game.unitColumn(cell);
									int cellY = Game.unitRow(cell);
									// Moves the template cell to board coordinates; the +3 turns a
									// weight map row into a board row.
									Game.setCellX(cell, regionCol + cellX);
									Game.setCellY(cell, regionRow + 3 + cellY);
									// Template 2x2 pieces count as blocks, and a block stops a
									// marker from being placed in this region.
									if (celltype == 3)
									{
										blockCount++;
									}
									// The template's color 0..2 picks one of three rotation
									// groups; modes B and C replace it with variantChoice.
									int rotation = Game.unitColor(cell);
									if (specialModeB || specialModeC)
									{
										rotation = variantChoice;
									}
									else
									{
										switch (rotation)
										{
											case 0:
												// The assignment toggles flipA and passes the new
												// value, so mode 1 adds the offset on every second
												// color 0 cell.
												rotation = pickRotation(variantA, 0, flipA = !flipA, angleB);
												break;
											case 1:
												rotation = pickRotation(variantB, 1, flipB = !flipB, angleB);
												break;
											case 2:
												rotation = pickRotation(variantC, 2, flipC = !flipC, angleB);
												break;
											default:
												break;
										}
									}
									Game.setCellRotation(cell, rotation);
									// Template cells are stored by their top-left position.
									cells[cellY * regionWidth + cellX] = cell;
								}
							}
						}
						if (regionFilled)
						{
							for (int row = 0; row < regionHeight; row++)
							{
								for (int col = 0; col < regionWidth; col++)
								{
									int cellWeight = 0;
									// A zero weight marks a cell that always gets a 1x1 filler
									// piece (kind 2, color 6).
									if ((cellWeight = weightMap[row + regionRow][col + regionCol]) == 0)
									{
										cells[row * regionWidth + col] = new Object[2];
										Game.initCell(cells[row * regionWidth + col]);
										Game.setCell(cells[row * regionWidth + col], 1, 2, 6, 0, col + regionCol, row + regionRow + 3);
									}
									else
									{
										// A piece is placed only while the weight is below the
										// target, if adding it stays under maxWeight, and with
										// chance percentage.
										if (weight < lowerLimit && weight + cellWeight < maxWeight && Math.abs(Game.random.nextInt()) % 100 <= percentage)
										{
											int emptyFlag = 0;
											int fruitType = 0;
											int mode = 0;
											int weightFactor = 0;
											emptyFlag = Math.abs(Game.random.nextInt()) % 100;
											// Higher draws give heavier kinds 4 and 5, worth 2 and
											// 4 times the cell weight, when that weight stays
											// under the upper target. Difficulty 1 never gets
											// them, and difficulty 2 never gets kind 5.
											if (emptyFlag > thresholdLow && Game.difficulty != 1 && weight + 2 * cellWeight < maxWeight)
											{
												if (emptyFlag > thresholdHigh && Game.difficulty != 2 && weight + 4 * cellWeight < maxWeight)
												{
													fruitType = 5;
													mode = 5;
													weightFactor = 4;
												}
												else
												{
													fruitType = 4;
													mode = 4;
													weightFactor = 2;
												}
											}
											else
											{
												// Light pieces are kind 3 with a random color 0..3,
												// or variantChoice in modes B and C.
												fruitType = 3;
												if (specialModeB || specialModeC)
												{
													mode = variantChoice;
												}
												else
												{
													mode = Math.abs(Game.random.nextInt()) % 4;
												}
												weightFactor = 1;
											}
											cells[row * regionWidth + col] = new Object[2];
											Game.initCell(cells[row * regionWidth + col]);
											Game.setCell(cells[row * regionWidth + col], 1, fruitType, mode, 0, col + regionCol, row + regionRow + 3);
											// The weight grows by the kind's factor, for example 2
											// * 1900 for a kind 4 piece on a 1900 cell.
											weight += weightFactor * cellWeight;
										}
									}
								}
							}
							// Chance thresholds fall linearly as the budget rises from baseScore
							// toward maxScore. When budget equals baseScore both are 50.
							int blockLower = -50 * (budget - baseScore) / (maxScore - baseScore) + 50;
							// Example: with the budget halfway between baseScore and maxScore,
							// blockLower is -25 + 50 = 25 and blockUpper is -12 + 50 = 38.
							int blockUpper = -50 * (budget - baseScore) / (2 * (maxScore - baseScore)) + 50;
							// Walks 2x2 blocks, with bottomRow the row just below topRow. This needs even
							// region sizes, which selectRegion produces.
							for (int topRow = 0, bottomRow = topRow + 1; topRow < regionHeight; bottomRow += 2)
							{
								// m walks the left column of each 2x2 block.
								for (int m = 0; m < regionWidth; m += 2)
								{
									scratchCells[0] = cells[topRow * regionWidth + m];
									scratchCells[1] = cells[topRow * regionWidth + m + 1];
									scratchCells[2] = cells[bottomRow * regionWidth + m];
									scratchCells[3] = cells[bottomRow * regionWidth + m + 1];
									// Blocks with no pieces are left as they are.
									if (scratchCells[0] == null && scratchCells[1] == null && scratchCells[2] == null && scratchCells[3] == null)
									{
										continue;
									}
									// obs is set when the top row holds filler, and create when
									// the bottom row does.
									boolean obs = (scratchCells[0] != null && Game.unitKind(scratchCells[0]) == 2) || (scratchCells[1] != null && Game.unitKind(scratchCells[1]) == 2);
									boolean create = (scratchCells[2] != null && Game.unitKind(scratchCells[2]) == 2) || (scratchCells[3] != null && Game.unitKind(scratchCells[3]) == 2);
									boolean createOrObs = obs || create;
									// Blocks are left alone when filler is in both rows, or when
									// the only occupied row holds filler.
									if (obs && create || (obs && scratchCells[2] == null && scratchCells[3] == null) || (create && scratchCells[0] == null && scratchCells[1] == null))
									{
										continue;
									}
									// choose cell type
									int emptyFlag = Math.abs(Game.random.nextInt()) % 100;
									// Draws in (blockLower, blockLower + blockUpper] merge a
									// filler-free block into one 2x2 piece. Lower draws, or any
									// draw up to blockLower + blockUpper when filler is present,
									// build 2x1 pieces instead. With both thresholds at 50, draws
									// 0..50 give rows and 51..99 give a 2x2 piece.
									if (emptyFlag > blockLower && (!createOrObs || emptyFlag > blockLower + blockUpper))
									{
										if (!createOrObs && emptyFlag <= blockLower + blockUpper)
										{
											int mode = Math.abs(Game.random.nextInt()) % 2;
											if (mode == 1)
											{
												mode = 1;
											}
											else
											{
												mode = 0;
											}
											int angle = Math.abs(Game.random.nextInt()) % 4;
											// occupied sums the weights under the block's non-null
											// cells; replacementScore is the smallest positive
											// weight in the block.
											int occupied = countOccupied(weightMap, regionCol, regionRow, m, topRow, 2, 2, scratchCells, 0);
											int replacementScore = minPositive(weightMap, regionCol, regionRow, m, topRow, 2, 2);
											// replacements counts how many base weights the
											// removed pieces were worth. Example: cells of 1900,
											// 1910 and 1920 give 5730 / 1900 = 3.
											int replacements = occupied / replacementScore;
											// ensure number of replacements doesn't exceed difficulty
											switch (Game.difficulty)
											{
												case 1:
													replacements = Math.min(replacements, 1);
													break;
												case 2:
													replacements = Math.min(replacements, 2);
													break;
												case 3:
												case 4:
													replacements = Math.min(replacements, 4);
													break;
												default:
													break;
											}
											// 1 makes a kind 3 2x2 piece, 2 makes kind 4, 3 makes
											// kind 4 or 5 by the mode coin, and 4 makes kind 5.
											switch (replacements)
											{
												case 1:
													placeBlock(regionCol, regionRow, regionWidth, m, topRow, 2, 2, 3, 3, (specialModeB || specialModeC) ? variantChoice : angle);
													break;
												case 2:
													placeBlock(regionCol, regionRow, regionWidth, m, topRow, 2, 2, 3, 4, 4);
													break;
												case 3:
													int heavyKind = 3;
													if (mode == 1)
													{
														heavyKind = 4;
													}
													else
													{
														heavyKind = 5;
													}
													placeBlock(regionCol, regionRow, regionWidth, m, topRow, 2, 2, 3, heavyKind, heavyKind);
													break;
												case 4:
													placeBlock(regionCol, regionRow, regionWidth, m, topRow, 2, 2, 3, 5, 5);
													break;
												default:
													break;
											}
											// The merged piece's weight replaces the sum of the
											// cells it covers; for the example above, 3 * 1900 -
											// 5730 = -30.
											weight += replacements * replacementScore - occupied;
											// A merged block also rules out a marker in this
											// region.
											blockCount++;
										}
									}
									else
									{
										// Either both rows of the block become 2x1 pieces, or only
										// one does, which skips the row holding filler. rowOffset selects
										// which row is used.
										int lineCount = 1;
										int rowOffset;
										// When the top row holds filler, the bottom row is used.
										if (obs)
										{
											rowOffset = 1;
										}
										else
										{
											rowOffset = 0;
										}
										emptyFlag = Math.abs(Game.random.nextInt()) % 100;
										// Both rows are merged only on a low draw when the block
										// has no filler.
										if (emptyFlag <= blockLower && !createOrObs)
										{
											lineCount = 2;
										}
										else
										{
											// An odd draw picks the row without filler, or the
											// bottom row when neither has filler.
											if ((emptyFlag & 1) == 1)
											{
												rowOffset = create ? 0 : 1;
											}
										}
										for (int g = 0; g < lineCount; g++)
										{
											int mode = Math.abs(Game.random.nextInt()) % 2;
											if (mode == 1)
											{
												mode = 1;
											}
											else
											{
												mode = 0;
											}
											int angle = Math.abs(Game.random.nextInt()) % 4;
											// Offset (g + rowOffset) * 2 makes countOccupied read the
											// scratch cells of the row in use.
											int occupied = countOccupied(weightMap, regionCol, regionRow, m, topRow + g + rowOffset, 2, 1, scratchCells, (g + rowOffset) * 2);
											// Weights are read from the single row in use.
											int replacementScore = minPositive(weightMap, regionCol, regionRow, m, topRow + g + rowOffset, 2, 1);
											int replacements = occupied / replacementScore;
											switch (Game.difficulty)
											{
												case 1:
													replacements = Math.min(replacements, 1);
													break;
												case 2:
													replacements = Math.min(replacements, 2);
													break;
												case 3:
												case 4:
													replacements = Math.min(replacements, 4);
													break;
												default:
													break;
											}
											switch (replacements)
											{
												case 1:
													// Size 2 is a 2x1 piece covering both cells of the
													// row.
													placeBlock(regionCol, regionRow, regionWidth, m, topRow + g + rowOffset, 2, 1, 2, 3, (specialModeB || specialModeC) ? variantChoice : angle);
													break;
												case 2:
													placeBlock(regionCol, regionRow, regionWidth, m, topRow + g + rowOffset, 2, 1, 2, 4, 4);
													break;
												case 3:
													// The coin picks kind 4 or kind 5 for a piece worth
													// three base weights.
													int heavyKind = 4;
													if (mode == 1)
													{
														heavyKind = 4;
													}
													else
													{
														heavyKind = 5;
													}
													placeBlock(regionCol, regionRow, regionWidth, m, topRow + g + rowOffset, 2, 1, 2, heavyKind, heavyKind);
													break;
												case 4:
													placeBlock(regionCol, regionRow, regionWidth, m, topRow + g + rowOffset, 2, 1, 2, 5, 5);
													break;
												default:
													break;
											}
											// Same weight correction as for 2x2 blocks, applied
											// per row.
											weight += replacements * replacementScore - occupied;
										}
									}
								}
								// topRow steps by 2 here, and bottomRow by 2 in the loop header,
								// so they stay one row apart.
								topRow += 2;
							}
						}

						// The second marker is placed only after the first.
						boolean wantSecond = needSecondMarker && firstMarkerPlaced && !secondMarkerPlaced;
						// the marker goes into the second-to-last region, the second marker into the last
						boolean placeFirst = blockCount == 0 && !firstMarkerPlaced && regionIndex == regionCount - 2;
						// A region holding a 2x2 block gets no marker.
						boolean placeSecond = blockCount == 0 && wantSecond && regionIndex == regionCount - 1;
						for (int row = 0; row < regionHeight; row++)
						{
							for (int col = 0; col < regionWidth; col++)
							{
								// The marker branch runs on the first cell (row 0, col 0) and then
								// clears both flags, so every later cell of the region takes the
								// normal path.
								if (!placeFirst && !placeSecond)
								{
									Object[] cell = null;
									int fruitType = 0;
									if ((cell = cells[row * regionWidth + col]) != null)
									{
										fruitType = Game.unitKind(cell);
									}
									// Filler pieces and empty cells are not written to Game.units.
									if ((cell == null) || (fruitType == 2))
									{
										continue;
									}
									int celltype = Game.unitSize(cell);
									// Mirrors across the 20 columns. Example: a 2-wide piece at
									// column 3 covers 3 and 4, and its copy at 15 covers 15 and
									// 16.
									int mirrorX = 20 - Game.unitColumn(cell) - (celltype == 1 ? 1 : 2);
									// Only kind 3 pieces change rotation, and only in mode A; for
									// example, rotation 3 plus variantChoice 1 gives 0.
									int mirrorRotation = fruitType != 3 ? Game.unitColor(cell) : (Game.unitColor(cell) + (specialModeA ? variantChoice : 0)) % 4;
									// mirrored copy of the cell
									Object[] cell2 = new Object[2];
									// The copy keeps every field of the original except its column
									// and rotation.
									Game.copyCell(cell2, cell);
									Game.setCellX(cell2, mirrorX);
									Game.setCellRotation(cell2, mirrorRotation);
									// A pair is written when markers are no longer needed or the
									// piece is not 2x2; otherwise this 2x2 piece becomes a marker.
									if (firstMarkerPlaced && (!wantSecond || secondMarkerPlaced) || celltype != 3)
									{
										// Once the cap is reached, remaining cells are dropped.
										if (placedCount + addedCount >= Game.levelCounts[Game.difficulty - 1])
										{
											continue;
										}
										// Each piece is stored as two consecutive entries: the
										// mirrored copy, then the original.
										Game.units[gridBase + addedCount++] = cell2;
										Game.units[gridBase + addedCount++] = cell;
									}
									else
									{
										Object[] dup = new Object[2];
										Game.copyCell(dup, cell);
										// The first marker's duplicate gets type 1 with rotation
										// 7, and the second marker's gets type 6 with rotation 8.
										int dupType = firstMarkerPlaced ? 6 : 1;
										int dupRotation = firstMarkerPlaced ? 8 : 7;
										Game.setCellType(dup, dupType);
										Game.setCellFlag(dup, 0);
										Game.setCellRotation(dup, dupRotation);

										// A coin decides whether the marker replaces the original
										// on the left or the copy on the right.
										if (Math.abs(Game.random.nextInt()) % 2 == 0)
										{
											Game.units[gridBase + addedCount++] = cell2;
											Game.units[gridBase + addedCount++] = dup;
										}
										else
										{
											// The marker is moved to the mirrored column, and the
											// original stays on the left.
											Game.units[gridBase + addedCount] = dup;
											Game.setCellX(Game.units[gridBase + addedCount++], mirrorX);
											Game.units[gridBase + addedCount++] = cell;
										}
										if (!firstMarkerPlaced)
										{
											firstMarkerPlaced = true;
										}
										else
										{
											secondMarkerPlaced = true;
										}
									}
								}
								else
								{
									// replace the region's top left corner by a marker block
									for (int dy = 0; dy < 2; dy++)
									{
										// Cells of the top-left 2x2 that are neither empty nor
										// filler are written once, without a mirrored copy, and
										// then cleared.
										for (int dx = 0; dx < 2; dx++)
										{
											Object[] cell = null;
											if ((cell = cells[dy * regionWidth + dx]) != null && Game.unitKind(cell) != 2)
											{
												Game.units[gridBase + addedCount++] = cell;
											}
											cells[dy * regionWidth + dx] = null;
										}
									}
									// The first marker uses type 1 with rotation 7, and the second
									// uses type 6 with rotation 8, matching the duplicate path
									// above.
									int dupType = placeFirst ? 1 : 6;
									int dupRotation = placeFirst ? 7 : 8;
									// A 2-wide piece at this column mirrors the region's left two
									// columns.
									int markerX = 20 - regionCol - 2;

									Game.units[gridBase + addedCount] = new Object[2];
									Game.initCell(Game.units[gridBase + addedCount]);
									Game.setCell(Game.units[gridBase + addedCount++], 3, dupType, dupRotation, 0, markerX, regionRow + 3);

									firstMarkerPlaced = (placeFirst) ? true : firstMarkerPlaced;
									secondMarkerPlaced = (placeSecond) ? true : secondMarkerPlaced;

									// Cleared so that the rest of the region takes the normal
									// path.
									placeFirst = false;
									placeSecond = false;
								}
							}
						}
						addedWeight = weight;
					}
				}
				// Only regions that wrote entries reduce the budget.
				if (addedCount > 0)
				{
					placedCount += addedCount;
					// The budget drops by the weight actually used. remainingArea then spreads
					// what is left over the remaining area.
					remainingBudget -= addedWeight;
				}
			}
			// Area shrinks for every region, whether or not it was filled. Example: a budget of
			// 80000 with a first 4x4 region that used 16500 leaves 63500 over 64 cells, or 992 per
			// cell.
			remainingArea -= area;
			if (remainingArea > 0)
			{
				budgetPerCell = remainingBudget / remainingArea;
			}
		}
		// Fixed pieces come from the level triples at index 4 onward and are appended after the
		// generated pieces as kind 2, color 6.
		for (int entry = 4; entry < 4 + 3 * currentLevel[0]; entry += 3)
		{
			Object[] cell = new Object[2];
			Game.initCell(cell);
			Game.setCell(cell, currentLevel[entry], 2, 6, 0, currentLevel[entry + 1], currentLevel[entry + 2]);
			Game.units[seed + fixedCount + placedCount] = cell;
			fixedCount++;
		}
		// Records the slot with 3 and 8 packed into field 3, the chosen profile, and the budget
		// used, which is never negative.
		storeTile(slot, seed, fixedCount + placedCount, placedCount, 3, 8, preset, Math.max(0, budget - remainingBudget));
		return (fixedCount + placedCount);
	}
	/**
	 * Game.levels row layout: [1] total cells, [2] generated cells, [3] packed scale and rotation
	 * counts with 0x1400, [5] profile, [6] budget used, [7] first Game.units slot.
	 */
	private static void storeTile(int i, int firstSlot, int length, int generatedCount, int scaleCount, int rotationCount, int profile, int budgetUsed)
	{
		Game.levels[i][0] = 0;
		Game.levels[i][1] = length;
		Game.levels[i][2] = generatedCount;
		Game.levels[i][3] = 0x0;
		Game.levels[i][3] |= 0x1400;
		// Example: scaleCount 3 and rotationCount 8 give 0x31408.
		Game.levels[i][3] |= (scaleCount & 0xff) << 16;
		Game.levels[i][3] |= (rotationCount & 0xff);
		Game.levels[i][4] = 0x0;
		Game.levels[i][5] = profile;
		Game.levels[i][6] = budgetUsed;
		Game.levels[i][7] = firstSlot;
	}
	// splits the area recursively into regions with even sizes
	private int selectRegion(int count, int regionCol, int regionRow, int regionWidth, int regionHeight, int colLimit)
	{
		// Regions 2 or less wide or tall are leaves, kept only if they start left of colLimit and
		// are not empty; the width is cut off at colLimit.
		if (regionWidth <= 2 || regionHeight <= 2)
		{
			if (regionCol < colLimit && regionWidth > 0 && regionHeight > 0)
			{
				shuffleOrder[count++] = packTile(regionCol, regionRow, Math.min(regionWidth, colLimit - regionCol), regionHeight);
			}
		}
		else
		{
			// Regions up to 8x8 stop splitting on 49 of 100 draws (51..99).
			if (regionWidth <= 8 && regionHeight <= 8 && (Math.abs(Game.random.nextInt() % 100) > 50))
			{
				if (regionCol < colLimit)
				{
					shuffleOrder[count++] = packTile(regionCol, regionRow, Math.min(regionWidth, colLimit - regionCol), regionHeight);
				}
			}
			else
			{
				// Split points are even offsets from 0 to size - 2, so every part keeps even
				// sizes. An offset of 0 gives zero-width or zero-height quadrants, which the leaf
				// test then drops.
				int splitCol = 2 * (Math.abs(Game.random.nextInt()) % (regionWidth / 2));
				int splitRow = 2 * (Math.abs(Game.random.nextInt()) % (regionHeight / 2));
				for (int quadrant = 0; quadrant < 4; quadrant++)
				{
					// Quadrant 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Example:
					// 10x8 split at column 4 and row 2 gives 4x2, 6x2, 4x6 and 6x6.
					count = selectRegion(count, regionCol + (quadrant == 1 || quadrant == 3 ? splitCol : 0), regionRow + (quadrant == 2 || quadrant == 3 ? splitRow : 0), quadrant == 0 || quadrant == 2 ? splitCol : regionWidth - splitCol, quadrant == 0 || quadrant == 1 ? splitRow : regionHeight - splitRow, colLimit);
				}
			}
		}
		// Returns the next free slot in shuffleOrder, so recursive calls append in turn.
		return count;
	}
	/**
	 * Clears a 2-wide area, rows high, and puts one piece of the given type at its top-left cell.
	 */
	private void placeBlock(int regionCol, int regionRow, int regionWidth, int lowCol, int lowRow, int cols, int rows, int size, int kind, int color)
	{
		for (int row = lowRow; row < lowRow + rows; row++)
		{
			for (int col = lowCol; col < lowCol + 2; col++)
			{
				cells[row * regionWidth + col] = null;
			}
		}
		// Only the top-left cell holds the new piece; the other cleared cells stay null.
		cells[lowRow * regionWidth + lowCol] = new Object[2];
		Game.initCell(cells[lowRow * regionWidth + lowCol]);
		Game.setCell(cells[lowRow * regionWidth + lowCol], size, kind, color, 0, regionCol + lowCol, regionRow + 3 + lowRow);
	}
	/**
	 * Returns the kind multiplier (1, 2 or 4 for kinds 3, 4, 5; otherwise 1) times the smallest
	 * positive weight under the footprint (1x1, 2x1 or 2x2 for sizes 1, 2, 3). lowCol and lowRow
	 * are relative to highCol and highRow. Example: a kind 4 2x1 piece over 1900 and 1920 gives
	 * 3800.
	 */
	private static int regionWeight(int[][] weightMap, int type, int kind, int highCol, int highRow, int lowCol, int lowRow)
	{
		int cols = 1;
		int rows = 1;
		int mult = 1;
		switch (type)
		{
			case 1:
				cols = 1;
				rows = 1;
				break;
			case 2:
				cols = 2;
				rows = 1;
				break;
			case 3:
				cols = 2;
				rows = 2;
				break;
			default:
				break;
		}
		switch (kind)
		{
			case 3:
				mult = 1;
				break;
			case 4:
				mult = 2;
				break;
			case 5:
				mult = 4;
				break;
			default:
				break;
		}
		return mult * minPositive(weightMap, highCol, highRow, lowCol, lowRow, cols, rows);
	}
	/**
	 * Sums weights under the occupied tiles. The tiles are read linearly from offset, two per
	 * row.
	 */
	private static int countOccupied(int[][] weightMap, int regionCol, int regionRow, int lowCol, int lowRow, int cols, int rows, Object[][] tiles, int offset)
	{
		int weight = 0;
		int tileIndex = 0;
		for (int row = lowRow; row < lowRow + rows; row++)
		{
			for (int col = lowCol; col < lowCol + 2; col++)
			{
				// Each occupied cell adds its full weight; empty cells add nothing.
				if (tiles[tileIndex + offset] != null)
				{
					weight += weightMap[row + regionRow][col + regionCol];
				}
				tileIndex++;
			}
		}
		return weight;
	}
	/**
	 * Returns the smallest positive weight in the rectangle, or 1 when none is positive, so
	 * callers that divide by it never divide by zero.
	 */
	private static int minPositive(int[][] weightMap, int regionCol, int regionRow, int lowCol, int lowRow, int cols, int rows)
	{
		// The starting value 1 also means that no weight has been found yet.
		int replacementScore = 1;
		for (int row = lowRow; row < lowRow + rows; row++)
		{
			for (int col = lowCol; col < lowCol + cols; col++)
			{
				int value;
				if ((value = weightMap[row + regionRow][col + regionCol]) > 0 && (replacementScore == 1 || value < replacementScore))
				{
					replacementScore = value;
				}
			}
		}
		return replacementScore;
	}
	/**
	 * Mode 0 always adds alt, mode 1 adds it only when phase is true, mode 2 draws a random value,
	 * and other modes keep current; the result is taken mod 4. Example: current 2 with alt 3 in
	 * mode 0 gives 1.
	 */
	private static int pickRotation(int mode, int current, boolean phase, int alt)
	{
		switch (mode)
		{
			case 0:
				current += alt;
				break;
			case 1:
				if (phase)
				{
					current += alt;
				}
				break;
			case 2:
				current = Math.abs(Game.random.nextInt());
				break;
		}
		return (current % 4);
	}
	/**
	 * Reads the width byte, bits 8..15, from a packTile value.
	 */
	private static int getTileWidth(int width)
	{
		return ((width >> 8) & 0xff);
	}
	// packs column, row, width and height into one byte each
	private static int packTile(int regionCol, int regionRow, int regionWidth, int regionHeight)
	{
		// Example: column 4, row 2, 6 wide and 6 high pack to 0x04020606.
		return ((regionCol & 0xff) << 24 | (regionRow & 0xff) << 16 | (regionWidth & 0xff) << 8 | (regionHeight & 0xff));
	}
	/**
	 * Does one step of the evaluation state machine per call and leaves Game.levelIndex set to
	 * frame afterward. Calls must come in a sequence: each state keeps its cursor in fields, so
	 * evaluating one level spreads over many calls.
	 */
	public final void update(int frame)
	{
		// put the pending level's pieces into frame slot 8 while it is evaluated
		if (pendingLevel != null)
		{
			// While evaluating, the pending level is written to Game.units from slot 664 and
			// levelIndex points at slot 8, because the free-space tests in isSegmentClear read
			// Game.levels[levelIndex]. The caller's frame is restored at the end.
			if (state != 0 && state != 5)
			{
				// Each piece becomes a kind 2, color 6 cell at its triple's size, column and row.
				int[] map = pendingLevel;
				int length = 0;
				int xOffset = 664;
				for (int i = 4; i < (4 + (3 * map[0])); i += 3)
				{
					Game.units[length++ + xOffset] = new Object[2];
					int k2 = 2;
					int l2 = 6;
					int i3 = 0;
					int j3 = map[i + 2];
					int k3 = map[i + 1];
					Game.initCell(Game.units[length - 1 + xOffset]);
					Game.setCell(Game.units[length - 1 + xOffset], map[i], k2, l2, i3, k3, j3);
				}
				// Slot 8 points at these entries, so tests against Game.levels[8] see the pending
				// level.
				storeTile(8, xOffset, map[0], 0, 0, 17, 0, 0);
				Game.levelIndex = 8;
			}
		}
		// Any exception during a step is caught below.
		try
		{
			switch (state)
			{
				case 0:
					// wait until the first layout has been generated
					if (!firstRun)
					{
						state = 1;
					}
					break;
				// Distances are taken from the midpoint of each level's performance range.
				// Example: performance 60000 against level 1's (30000 + 80000) / 2 = 55000 gives
				// 5000.
				case 1:
				{
					// rank levels by distance from the current performance;
					// the array stores pairs of distance followed by level id
					int limit = rankedLevels.length;
					// Level ids start at 1, so level 0 is never ranked.
					for (int i2 = 0, k = 1; i2 < limit; k++)
					{
						rankedLevels[i2] = Math.abs((levelTables[k][2] + levelTables[k][1]) / 2 - performance);
						rankedLevels[i2 + 1] = k;
						i2 += 2;
					}
					//bubble-sort the distances
					int l4 = 0;
					int l5 = 0;
					// Sorts the pairs by distance in ascending order, moving each id with its
					// distance.
					for (int j6 = rankedLevels.length - 2; j6 >= 0; j6 -= 2)
					{
						for (int i2 = 2; i2 <= j6; i2 += 2)
						{
							if (rankedLevels[i2 - 2] > rankedLevels[i2])
							{
								l4 = rankedLevels[i2 - 2];
								l5 = rankedLevels[i2 - 2 + 1];
								rankedLevels[i2 - 2] = rankedLevels[i2];
								rankedLevels[i2 - 2 + 1] = rankedLevels[i2 + 1];
								rankedLevels[i2] = l4;
								rankedLevels[i2 + 1] = l5;
							}
						}
					}
					// Rank 0 is the closest level; -1 means the table's id, such as -1, is not
					// ranked.
					int firstRank = indexOfLevel(firstTableIndex);
					int secondRank = indexOfLevel(secondTableIndex);
					// both stored tables already belong to the two closest levels
					if (firstRank > -1 && firstRank < 2 && secondRank > -1 && secondRank < 2)
					{
						state = 0;
						break;
					}
					// The table with the worse rank, or the missing one, is the one rebuilt.
					int betterRank = Math.min(firstRank, secondRank);
					int worseRank = Math.max(firstRank, secondRank);
					if (betterRank == -1)
					{
						betterRank = worseRank;
						worseRank = -1;
					}
					// The closest level is evaluated unless the better stored table already holds
					// it; in that case the second closest is evaluated.
					if (betterRank != 0)
					{
						levelIndex = rankedLevels[1];
					}
					else
					{
						levelIndex = rankedLevels[3];
					}
					pendingLevel = levelTables[levelIndex];
					// When both ranks are -1, worseRank equals firstRank, so profileB is rebuilt
					// first.
					if (worseRank == firstRank)
					{
						useFirstTable = true;
					}
					else
					{
						useFirstTable = false;
					}
					for (int l = 0; l < 8; l++)
					{
						for (int l1 = 0; l1 < 20; l1++)
						{
							scores[l][l1] = 0;
						}
					}
					// nodes along the four board edges
					for (int n = 0; n < 74; n++)
					{
						// The bottom edge gets 20 nodes (row 17, columns 0..19, edge 6), the right
						// edge 17 (column 20, rows 17..1, edge 7), the top edge 20 (row 0, columns
						// 20..1, edge 4), and the left edge 17 (column 0, rows 0..16, edge 5).
						int type = 0;
						int edge = 0;
						int col = 0;
						int row = 0;
						if (n < 20)
						{
							// Only the first node of each side has a type other than 4, which
							// gives it a one-pixel offset.
							type = (n != 0) ? 4 : 1;
							edge = 6;
							col = n;
							row = 17;
						}
						else if (n < 37)
						{
							type = (n != 20) ? 4 : 2;
							edge = 7;
							col = 20;
							row = 37 - n;
						}
						else if (n < 57)
						{
							type = (n != 37) ? 4 : 3;
							edge = 4;
							col = 57 - n;
							row = 0;
						}
						else
						{
							type = (n != 57) ? 4 : 0;
							edge = 5;
							col = 0;
							row = n - 57;
						}
						nodes[n] = packNode(type, edge, col, row, n);
					}
					// four nodes per piece of the pending level
					for (int n = 0; n < 4 * pendingLevel[0]; n++)
					{
						// Each piece gets one node per edge code 0..3 at its column and row, with
						// indexes from 74 upward.
						nodes[n + 74] = packNode(4, n % 4, pendingLevel[3 * (n / 4) + 1 + 4], pendingLevel[3 * (n / 4) + 2 + 4], n + 74);
					}
					nodeCount = 74 + 4 * pendingLevel[0];
					// The 20 bottom nodes are the sources of the first pass.
					searchStart = 0;
					searchEnd = 20;
					// The sources start with cost 1024 and every other node with 1; state 2
					// overwrites a node's cost when that node is reached.
					for (int n = 0; n < nodeCount; n++)
					{
						nodeCosts[n] = (n < 20) ? 1024 : 1;
					}
					// Nodes before 20 count as reached, and the pass examines everything after
					// them.
					openEnd = searchEnd;
					processIndex = openEnd;
					passCount = 0;
					state = 2;
					break;
				}
				case 2:
				{
					// score nodes reachable from the nodes found in the previous pass
					boolean done = false;
					// Each call examines one node r, or moves on to the next pass.
					int r = processIndex;
					if (passCount == 2)
					{
						done = true;
					}
					else if (r == nodeCount)
					{
						// The nodes found in this pass become the next pass's sources, and
						// examination restarts just after them.
						searchStart = searchEnd;
						searchEnd = processIndex = openEnd;
						passCount++;
					}
					else
					{
						int costSum = 0;
						int hitCount = 0;
						int segX0 = getPixelX(nodes[r], true);
						int segY0 = getPixelY(nodes[r], true);
						int segX1 = getPixelX(nodes[r], false);
						int segY1 = getPixelY(nodes[r], false);
						if ((nodes[r] >> 27 & 0x1f) == 0)
						{
							// Each source in the previous pass's slice tests a line to node r's
							// segment.
							for (int prev = searchStart; prev < searchEnd; prev++)
							{
								if ((nodes[prev] >> 27 & 0x1f) != 0)
								{
									continue;
								}
								int x1 = getPixelX(nodes[prev], true);
								int y1 = getPixelY(nodes[prev], true);
								int fromX = getPixelX(nodes[prev], false);
								int fromY = getPixelY(nodes[prev], false);
								// The source point is the start of the source's segment when it
								// lies before the target in x, and its end otherwise.
								fromX = selectMin(x1, fromX, segX0);
								fromY = selectMin(y1, fromY, segY0);
								if (isSegmentClear(nodeCosts[nodes[prev] & 0x3ff], fromX, fromY, segX0, segY0, segX1, segY1))
								{
									costSum += pathCost;
									hitCount++;
								}
							}
							if (costSum > 0)
							{
								// The new cost is the mean pathCost divided by 90. Example: two
								// hits summing 184320 give 184320 / 180 = 1024.
								nodeCosts[nodes[r] & 0x3ff] = costSum / (hitCount * 90);
								// Swaps the node into the reached part. The node moved to position
								// r was already examined in this pass, so none is skipped.
								if (openEnd != r)
								{
									int swap = nodes[openEnd];
									nodes[openEnd] = nodes[r];
									nodes[r] = swap;
								}
								openEnd++;
							}
						}
						processIndex++;
					}
					if (done)
					{
						gridRow = 0;
						gridCol = 0;
						state = 3;
					}
					break;
				}
				case 3:
				{
					//run checks on grid
					boolean done = false;
					// One tile is scored per call; rows 0..7 of the grid are board rows 3..10.
					int mapRow = gridRow;
					int col = gridCol;
					if (mapRow == 8)
					{
						done = true;
					}
					else if (col == 20)
					{
						gridRow++;
						gridCol = 0;
					}
					else
					{
						int costSum = 0;
						int angleSum = 0;
						int hits = 0;
						int row = mapRow + 3;
						// Blocked tiles score 0.
						if (Game.isBlocked(Game.cellAt(col, row)) != 0)
						{
							scores[mapRow][col] = 0;
						}
						else
						{
							cornerCoords[0] = tileWidth * col;
							cornerCoords[1] = tileHeight * row;
							cornerCoords[2] = tileWidth * col;
							cornerCoords[3] = tileHeight * row + tileHeight;
							cornerCoords[4] = tileWidth * col + tileWidth;
							cornerCoords[5] = tileHeight * row + tileHeight;
							cornerCoords[6] = tileWidth * col + tileWidth;
							cornerCoords[7] = tileHeight * row;
							// Each node's segment is tested against the tile edge that faces it.
							for (int n = 0; n < nodeCount; n++)
							{
								if ((nodes[n] >> 27 & 0x1f) != 0)
								{
									continue;
								}
								int nodeCol = nodes[n] >> 15 & 0x1f;
								int nodeRow = nodes[n] >> 10 & 0x1f;
								// Edge 4 nodes compare one column left, and edge 7 nodes one row
								// up.
								int colShift = (nodes[n] >> 20 & 0xf) == 4 ? -1 : 0;
								int rowShift = (nodes[n] >> 20 & 0xf) == 7 ? -1 : 0;
								// Tiles at a node's own column and row are skipped for that node.
								if ((col == nodeCol) && (row == nodeRow))
								{
									continue;
								}
								// Classifies the tile against the node on each axis (2 before, 1
								// level, 0 past) to pick a corner pair.
								int xSide = (col < (nodeCol + colShift)) ? 2 : (col == (nodeCol + colShift) ? 1 : 0);
								int ySide = (row < (nodeRow + rowShift)) ? 2 : (row == (nodeRow + rowShift) ? 1 : 0);
								int segX0 = cornerCoords[(neighborPairs[ySide][xSide])[0]];
								int segY0 = cornerCoords[(neighborPairs[ySide][xSide])[0] + 1];
								int segX1 = cornerCoords[(neighborPairs[ySide][xSide])[1]];
								int segY1 = cornerCoords[(neighborPairs[ySide][xSide])[1] + 1];
								int x1 = getPixelX(nodes[n], true);
								int y1 = getPixelY(nodes[n], true);
								int x2 = getPixelX(nodes[n], false);
								int y2 = getPixelY(nodes[n], false);
								int startX = selectMin(x1, x2, segX0);
								int startY = selectMin(y1, y2, segY0);
								// The node's cost weights the angular spread of lines that reach
								// the tile.
								if (isSegmentClear(nodeCosts[nodes[n] & 0x3ff], startX, startY, segX0, segY0, segX1, segY1))
								{
									costSum += pathCost;
									angleSum += meanAngle;
									hits++;
								}
							}
						}
						// Tiles that no node reached score 0 and are left unchanged by state 4.
						if (hits != 0)
						{
							// Low 16 bits hold the mean cost and high 16 bits hold the mean angle
							// halved, since angles up to 90 degrees (92160) need 17 bits.
							scores[mapRow][col] = (costSum / hits) & 0xffff;
							// Example: a mean angle of 92160 is stored as 46080.
							scores[mapRow][col] |= ((angleSum / hits) >> 1 << 16) & 0xffff0000;
						}
						else
						{
							scores[mapRow][col] = 0;
						}
						gridCol++;
					}
					if (done)
					{
						state = 4;
					}
					break;
				}
				case 4:
					for (int row = 0; row < 8; row++)
					{
						for (int col = 0; col < 20; col++)
						{
							//compute score
							if (scores[row][col] != 0)
							{
								// Unpacks the mean cost and restores the mean angle to degrees <<
								// 10.
								int cost = scores[row][col] & 0xffff;
								int angle = ((scores[row][col] >> 16) & 0xffff) << 1;
								int minRange = 40320;
								int maxRange = 326880;
								// (angle << 8) / 368640 converts degrees << 10 into 256 steps per
								// turn, for example 92160 into 64. The divisor 17 - (row + 4) is
								// 13 for the top grid row and 6 for the bottom one.
								int r = (Game.shotSpeed / Game.speedScale * Game.cos((angle << 8) / 368640) >> 16 << 10)
										/ (1024 - (Game.shotSpeed / Game.speedScale * Game.sin((angle << 8) / 368640) >> 16 << 9) / (17 - (row + 3 + 1)));
								// The final weight grows with r and shrinks with the mean cost.
								scores[row][col] = (maxRange - minRange) * r / cost;
							}
						}
					}
					// Records which level the rebuilt profile belongs to, so generateLayout can
					// use its fixed pieces with it.
					if (useFirstTable)
					{
						firstTableIndex = levelIndex;
						copyScores(profileB);
					}
					else
					{
						secondTableIndex = levelIndex;
						copyScores(profileC);
					}
					// State 5 holds until resetState.
					state = 5;
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			// After an exception, the table being rebuilt is marked as missing, so generateLayout
			// will not pick it.
			state = 0;
			if (useFirstTable)
			{
				firstTableIndex = -1;
			}
			else
			{
				secondTableIndex = -1;
			}
		}
		// Undoes the switch to slot 8 made at the top.
		Game.levelIndex = frame;
	}
	/**
	 * Returns the rank (pair position) of levelId in rankedLevels, or -1 when it is absent.
	 */
	private int indexOfLevel(int levelId)
	{
		int rank = -1;
		for (int i = 0; i < rankedLevels.length; i += 2)
		{
			if (levelId == rankedLevels[i + 1])
			{
				rank = i / 2;
			}
		}
		return rank;
	}
	// moves the end points toward each other until both are free, then stores the angle spread and mean
	private boolean isSegmentClear(int cost, int fromX, int fromY, int segX0, int segY0, int segX1, int segY1)
	{
		boolean clear = false;
		// step is in 1/1024 units; each retry moves a tested end point step/1024 of the way toward
		// the other original end point.
		int step = 256;
		int x0 = segX0;
		int y0 = segY0;
		int x1 = segX1;
		int y1 = segY1;
		// pathCost is reset on every call, so a failed test leaves it at 0.
		pathCost = 0;
		// At most two tests are made: one at the original end points, and one after blocked points
		// have moved a quarter of the way.
		while (step <= 512)
		{
			// A true result from Game.isFree marks that end point as needing a move; both points
			// get the vertical offset in field 4 of the current level slot.
			boolean blocked0 = Game.isFree(null, fromX, fromY + Game.levels[Game.levelIndex][4], x0, y0 + Game.levels[Game.levelIndex][4], false);
			boolean blocked1 = Game.isFree(null, fromX, fromY + Game.levels[Game.levelIndex][4], x1, y1 + Game.levels[Game.levelIndex][4], false);
			if (blocked0 || blocked1)
			{
				if (blocked0)
				{
					x0 = ((1024 - step) * segX0 + step * segX1) >> 10;
					y0 = ((1024 - step) * segY0 + step * segY1) >> 10;
				}
				if (blocked1)
				{
					x1 = ((1024 - step) * segX1 + step * segX0) >> 10;
					y1 = ((1024 - step) * segY1 + step * segY0) >> 10;
				}
				step += 256;
				continue;
			}
			// Angles are measured from the source point to each end point.
			int angle0 = lineAngle(fromX, fromY, x0, y0);
			int angle1 = lineAngle(fromX, fromY, x1, y1);
			// The spread between the two end angles, scaled by cost / 1024. Example: cost 1024 and
			// a spread of 4608 give 4608.
			pathCost = (cost * Math.abs((angle1 - angle0))) >> 10;
			meanAngle = (angle0 + angle1) / 2;
			clear = true;
			break;
		}
		return clear;
	}
	/**
	 * Returns first when it lies left of or above limit, otherwise second.
	 */
	private static int selectMin(int first, int second, int limit)
	{
		// Used to pick which end of a source segment to cast from.
		return (first < limit ? first : second);
	}
	/**
	 * Pixel x of a node's edge segment. start selects the start or end point. Edge codes 0..7
	 * select the side and the inward nudge.
	 */
	private int getPixelX(int node, boolean start)
	{
		int x = 0;
		int k2 = 0;
		// Edge code in bits 20..23 and column in bits 15..19, as packed by packNode.
		int edge = node >> 20 & 0xf;
		int col = node >> 15 & 0x1f;
		switch (edge)
		{
			default:
				break;
			case 0:
			case 2:
				x = col * tileWidth + (start ? 0 : tileWidth - 1);
				break;
			case 1:
			case 5:
			case 7:
				x = col * tileWidth;
				break;
			case 3:
				x = (col + 1) * tileWidth;
				break;
			case 4:
				x = col * tileWidth + (start ? (-tileWidth + 1) : 0);
				break;
			case 6:
				x = col * tileWidth + (start ? 0 : tileWidth - 1);
				break;
		}
		// Adds the per-edge one-pixel step and the per-type offset.
		return (x + neighborDx[edge] + offsetDx[node >> 24 & 0x7]);
	}
	/**
	 * Pixel y of a node's edge segment, mirroring getPixelX: the row is read from bits 10..14, and
	 * the edge code picks the side and nudge.
	 */
	private int getPixelY(int node, boolean start)
	{
		int y = 0;
		int k2 = 0;
		int edge = node >> 20 & 0xf;
		int row = node >> 10 & 0x1f;
		switch (edge)
		{
			default:
				break;
			case 0:
			case 4:
			case 6:
				y = row * tileHeight;
				break;
			case 1:
			case 3:
				y = row * tileHeight + (start ? 0 : tileHeight - 1);
				break;
			case 2:
				y = (row + 1) * tileHeight;
				break;
			case 5:
				y = row * tileHeight + (start ? 0 : tileHeight - 1);
				break;
			case 7:
				y = row * tileHeight + (start ? (-tileHeight + 1) : 0);
				break;
		}
		// Adds the per-edge one-pixel step and the per-type offset, as in getPixelX.
		return (y + neighborDy[edge] + offsetDy[node >> 24 & 0x7]);
	}
	// angle of the line between the two points, in degrees << 10
	private int lineAngle(int x0, int y0, int x1, int y1)
	{
		int angle = 0;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		if (dx > dy)
		{
			// For shallow lines, the table index (dy << 8) / dx lies in 0..255. Example: dx 100
			// and dy 50 give index 128, which reads 27202.
			angle = angleTable[(dy << 8) / dx];
		}
		else if (dy > dx)
		{
			// Steep lines use the same table with the axes swapped, subtracted from 92160, which
			// is 90 degrees.
			angle = 92160 - angleTable[(dx << 8) / dy];
		}
		else
		{
			// Equal deltas give 46080, including two equal points, so no division by zero happens.
			angle = 46080;
		}
		return angle;

	}
	// packs type, edge, column, row and node index
	private static int packNode(int type, int edge, int col, int row, int index)
	{
		// Bit layout: type in 24..26, edge in 20..23, column in 15..19, row in 10..14, index in
		// 0..9; five bits hold columns up to 20.
		return ((type & 0x7) << 24 | (edge & 0xf) << 20 | (col & 0x1f) << 15 | (row & 0x1f) << 10 | index & 0x3ff);
	}
	/**
	 * Copies the 8x20 scores into a profile that generateLayout then uses as a weight map.
	 */
	private static void copyScores(int[][] profile)
	{
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 20; j++)
			{
				profile[i][j] = scores[i][j];
			}
		}
	}
}
