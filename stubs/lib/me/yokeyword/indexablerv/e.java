/*
 * Stand-in for the IndexableRecyclerView library (me.yokeyword.indexablerv), which no package
 * registry serves. It keeps the names the app calls the library by; this is its IndexableEntity:
 * an entry of an indexed list.
 */
package me.yokeyword.indexablerv;

public interface e {

    /**
     * The field the entry is sorted and grouped by (a name, for example).
     */
    String a();

    /**
     * Sets the field the entry is indexed by. The stand-in itself does not change the field, so
     * it never calls this.
     */
    void a(String indexField);

    /**
     * Told the reading of the field each time the list is sorted: Chinese characters are given
     * by their pinyin (toneless, lower case), every other character is kept.
     */
    void b(String pinyin);
}
