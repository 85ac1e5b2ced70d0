package com.product.component;

/**
 * One index record: the hash of a data block and the block's byte range in the data file, from
 * startIdx up to (not including) endIdx. Stored as JSON by fastjson.
 */
public class IndexBlock {

    private Integer hashCode;
    private long startIdx;
    private long endIdx;

    public Integer getHashCode() {
        return hashCode;
    }

    public void setHashCode(Integer hashCode) {
        this.hashCode = hashCode;
    }

    public long getStartIdx() {
        return startIdx;
    }

    public void setStartIdx(long startIdx) {
        this.startIdx = startIdx;
    }

    public long getEndIdx() {
        return endIdx;
    }

    public void setEndIdx(long endIdx) {
        this.endIdx = endIdx;
    }
}
