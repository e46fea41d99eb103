/*
 * Immutable view of one GuidancePoint, with its string indexes resolved against a string table and
 * its type code, flags and size copied; the raw point stays reachable through getRaw.
 */
package unnamed;

public final class ParsedEntry {

    private GuidancePoint raw;

    private String name;

    private String description;

    private String label;

    private int typeCode;

    private int flags;

    private int size;

    private String extra1;

    private String extra2;

  
    /**
     * Each index other than the marker is used directly as a position in strings, so the table
     * must cover every index the point holds. The numeric fields are copied once here, so the
     * getters keep returning these values even if rawEntry changes later.
     */
    ParsedEntry(GuidancePoint rawEntry, String[] strings) {
       // 65535 marks a missing string index
       this.name = rawEntry.getNameIndex() == 65535 ? null : strings[rawEntry.getNameIndex()];
       this.description = rawEntry.getDescriptionIndex() == 65535 ? null : strings[rawEntry.getDescriptionIndex()];
       this.label = rawEntry.getLabelIndex() == 65535 ? null : strings[rawEntry.getLabelIndex()];
       this.extra1 = rawEntry.getExtra1Index() == 65535 ? null : strings[rawEntry.getExtra1Index()];
       this.extra2 = rawEntry.getExtra2Index() == 65535 ? null : strings[rawEntry.getExtra2Index()];
       this.typeCode = rawEntry.getTypeCode();
       this.flags = rawEntry.getFlags();
       this.size = rawEntry.getSize();
       this.raw = rawEntry;
     }

  
    public final GuidancePoint getRaw() {
        return this.raw;
    }

    public final String getName() {
        return this.name;
    }

    public final int getTypeCode() {
        return this.typeCode;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final String getDescription() {
        return this.description;
    }


    public final int getSize() {
        return this.size;
    }


    public final String getExtra1() {
        return this.extra1;
    }

    public final String getExtra2() {
        return this.extra2;
    }
 }
