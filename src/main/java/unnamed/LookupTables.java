package unnamed;

public final class LookupTables {
    public static int[] indexOrder = new int[] {0,1,2,4,3,5,6,7,8};
    public static int[] typeCodes = new int[] {1,1,2,3,0,0,0,0,0};
    /** The same preference values, as guidance reads them; RecordCache.loadPrefConfig keeps it on typeCodes. */
    public static int[] values = typeCodes;
}
