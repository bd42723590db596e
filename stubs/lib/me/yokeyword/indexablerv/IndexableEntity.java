/*
 * Stand-in for the IndexableRecyclerView library (me.yokeyword.indexablerv), which no package
 * registry serves. This is its IndexableEntity: an entry of an indexed list.
 */
package me.yokeyword.indexablerv;

public interface IndexableEntity {

    /**
     * The field the entry is sorted and grouped by (a name, for example).
     */
    String getFieldIndexBy();

    /**
     * Sets the field the entry is indexed by. The stand-in itself does not change the field, so
     * it never calls this.
     */
    void setFieldIndexBy(String indexField);

    /**
     * Told the reading of the field each time the list is sorted: Chinese characters are given
     * by their pinyin (toneless, lower case), every other character is kept.
     */
    void setFieldPinyinIndexBy(String pinyin);
}
