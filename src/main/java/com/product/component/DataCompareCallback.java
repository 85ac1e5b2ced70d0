package com.product.component;

import java.util.List;
import java.util.Map;

/**
 * Receives the rows DataReader.onMinus finds: rows changed against the other reader, and rows
 * the other reader lacks.
 */
public interface DataCompareCallback {

    void onUpdate(List<Map<String, Object>> dataList);

    void onInsert(List<Map<String, Object>> dataList);
}
