// Stand-in for a class of the native model runtime binding (obfuscated name kept as the callers
// use it), which is not part of this build: the reader of a display-info (cdi3) file. Without the
// native runtime no file is read; {@link #a(byte[])} reports a format failure.
package com.telvifen.sdk.cubism.a;

/** Reader of the parameter entries of a display-info file. */
public final class a_2 {

    private final String[] ids;
    private final String[] names;

    private a_2(String[] ids, String[] names) {
        this.ids = ids;
        this.names = names;
    }

    /**
     * Reads [bytes].
     *
     * @throws b.a_2 always: there is no native runtime to read the file with
     */
    public static a_2 a(byte[] bytes) throws b.a_2 {
        throw new b.a_2("display-info file not read: no native model runtime");
    }

    /** Number of parameter entries. */
    public int a() {
        return ids.length;
    }

    /** Id of parameter entry [i]. */
    public String a(int i) {
        return ids[i];
    }

    /** Name of parameter entry [i]. */
    public String b(int i) {
        return names[i];
    }
}
