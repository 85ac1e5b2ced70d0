/*
 * Validates required request fields. checkRequiredField walks the names in order and fails with
 * code "50003", naming the first field that is null or only whitespace. Otherwise it succeeds with
 * null data. One shared instance serves every caller and holds no state.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

/**
 * Checks that the required fields of a request are present and not blank.
 */
public class QueryBlankValuePreFilter {

    private static final QueryBlankValuePreFilter instance = new QueryBlankValuePreFilter();

    public static QueryBlankValuePreFilter getInstance() {
        return instance;
    }

    public ServiceResponse checkRequiredField(ServiceSession session, JSONObject params, String... fields) {
        for (String field : fields) {
            Object value = params.get(field);
            // The value's toString is trimmed, so a number passes and "  " fails.
            if (value == null || value.toString().trim().isEmpty()) {
                return ServiceResponse.buildFailure(session, "50003", String.format("required field %1$s is missing", field));
            }
        }
        return ServiceResponse.buildSuccess(null);
    }
}
