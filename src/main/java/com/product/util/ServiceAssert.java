package com.product.util;

import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;

/**
 * 服务调用的断言
 * 
 */
public class ServiceAssert {

	
	
	/**
	 * 判断对象是否为null。<br>
	 * 如果是null，直接抛出异常,否则继续执行后续逻辑
	 * @param object     要检查的对象
	 * @param message    不为null，且报错时候输出的信息
	 */
	public static void notNull(Object object,String message) {
		if(object==null){
			throw new ServiceRuntimeException(message);
		}
	}
	
		
	
	/**
	 * 判断 。<br>
	 * 如果是false，直接抛出异常,否则继续执行后续逻辑
	 * <pre class="code">
	 * Date startDate = ...;
	 * Date endDate = ...;
	 * Assert.isTrue(startDate.before(endDate), "startDate must before endDate");
	 * </pre>
	 * @param expression boolean表达式
	 * @param message    不为null，且报错时候输出的信息
	 */
	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new ServiceRuntimeException(message);
		}
	}
	
	
	/**
	 * 判断 调用服务是否成功,如果是失败，直接抛出异常,否则继续执行后续逻辑
	 * @param resp 服务响应
	 */
	public static void isSuccess(ServiceResponse resp) {
		// resp must not be null. The failure message is the data's text, or "RESP_DATA_NULL" when
		// there is no data.
		isSuccess(resp, resp.getData()==null?"RESP_DATA_NULL":resp.getData().toString());
	}
	
	
	
	/**
	 * 判断 调用服务是否成功,如果是失败，直接抛出异常,否则继续执行后续逻辑 <br/>
	 * 
	 * @param resp
	 *            服务响应
	 * @param message
	 *            报错时的消息
	 */
	public static void isSuccess(ServiceResponse resp, String message) {
		// Code "10003" throws NotDataRuntimeException before the general check, so message is not
		// used for it. Only "0" counts as success, and a null code fails.
		if("10003".equals(resp.getReturncode())){
		    throw new NotDataRuntimeException();
		}
		isTrue("0".equals(resp.getReturncode()), message);
	}

}
