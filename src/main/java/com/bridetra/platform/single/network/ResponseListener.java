/*
 * Receives a request's outcome, either the answer or an error, with its tag and task id.
 */
package com.bridetra.platform.single.network;

import com.bridetra.platform.single.network.model.ResponseData;

public interface ResponseListener {
	public void onResult(int tag, ResponseData data, int taskID);

	public void onError(int tag, int taskID, int errorCode, String errorMsg);
}
