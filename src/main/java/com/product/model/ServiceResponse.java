/*
 * Carries a service result as a string return code and a data payload, built through the two
 * static factories.
 */
package com.product.model;

/**
 * The answer of a service call: returncode "0" on success, otherwise an error code with the message
 * as data.
 */
public class ServiceResponse {

    private String returncode;

    private Object data;

    public static ServiceResponse buildSuccess(Object data) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode("0");
        response.setData(data);
        return response;
    }

    /**
     * The session is not read. The message becomes the data, so only a returncode other than "0"
     * tells a failure apart from a success.
     */
    public static ServiceResponse buildFailure(ServiceSession session, String returncode, String message) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode(returncode);
        response.setData(message);
        return response;
    }

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
